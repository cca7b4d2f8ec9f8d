/*
 * Test activity that shows a seconds countdown and finishes itself when it reaches zero. The
 * intent's stop type chooses among three modes: a 30-second default, a timeout in milliseconds
 * taken from EXTRA_STOP_TIMEOUT, or waiting for BROADCAST_ACTION_STOP and then finishing. A
 * java.util.Timer thread lowers the shared timeout field by 1000 each second. Label updates and
 * finish() are passed to the UI thread.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Test screen that finishes itself after a countdown or, for STOP_TYPE_BY_BROADCAST, on the
 * broadcast BROADCAST_ACTION_STOP.
 */
public class BlankActivityForBackgroundTests extends Activity
{
    public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
    public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";
    public static final int DEFAULT_STOP_TIMEOUT = 30 * 1000; //30 sec
    public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
    public static final int STOP_TYPE_BY_TIMEOUT = 1;
    public static final String BROADCAST_ACTION_STOP = "com.mirabex.KFNZAM.BROADCAST_ACTION_STOP";
    public static final int STOP_TYPE_BY_BROADCAST = 2;

    private TextView additionalTextView;
    private TextView callTypeTextView;
    private TextView titleTextView;
    private Timer timer;
    private long timeout;
    private BroadcastReceiver stopReceiver;
    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        setContentView( R.layout.blank_for_background_tests );

        titleTextView = (TextView)findViewById( R.id.title_text );
        callTypeTextView = (TextView)findViewById( R.id.call_type_text );
        additionalTextView = (TextView)findViewById( R.id.additional_text_view );

        // A missing extra selects the default 30-second timer.
        int stopCallType = getIntent().getIntExtra( EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT );

        switch (stopCallType) {
            // Putting default before the first case sends any unknown stop type to the 30-second
            // path.
            default:
            case STOP_TYPE_BY_DEFAULT_TIMEOUT:
                callTypeTextView.setText( "Called for default timer (30)" );
                additionalTextView.setText( "Activity will stop after : " + 30 + " sec" );
                createStopTimer( DEFAULT_STOP_TIMEOUT );
                break;
            case STOP_TYPE_BY_TIMEOUT:
                // A missing extra gives -1, and the activity then finishes on the first tick,
                // after one second.
                int timeoutByIntentExtra = getIntent().getIntExtra( EXTRA_STOP_TIMEOUT, -1 );
                callTypeTextView.setText( "Called for timer (" + timeoutByIntentExtra + ")" );
                // Integer division: an extra of 45000 shows "45 sec".
                additionalTextView.setText( "Activity will stop after : " + timeoutByIntentExtra/1000 + " sec" );
                createStopTimer( timeoutByIntentExtra );
                break;
            case STOP_TYPE_BY_BROADCAST:
                callTypeTextView.setText( "Called for broadcast stop" );
                stopReceiver = new BroadcastReceiver()
                {
                    @Override public void onReceive( Context context, Intent intent )
                    {
                        // A zero timeout ends on the first tick: 0 − 1000 is at most 500, so the
                        // activity finishes about one second after the broadcast.
                        createStopTimer( 0 );
                    }
                };
                // This receiver exists only in broadcast mode, and onDestroy unregisters it only
                // in that case.
                registerReceiver( stopReceiver, new IntentFilter( BROADCAST_ACTION_STOP ) );
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks, so no finish() or label update runs after destruction.
        cancelTimer();
        if (stopReceiver != null){
            unregisterReceiver( stopReceiver );
        }
    }

    private void cancelTimer(){
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    private void createStopTimer(long timeBeforeStop) {
        // Cancelling first keeps just one countdown running, since every call replaces the timer.
        cancelTimer();
        timeout = timeBeforeStop;
        timer = new Timer( "BlankActivityForBackgroundTimer" );
        timer.schedule( new TimerTask() {
            @Override public void run()
            {
                timeout = timeout - 1000;
                // Trace for 2500: the first tick leaves 1500 and shows "1 sec", and the second
                // tick leaves 500, so it finishes after 2 s. For 30000, the 30th tick reaches 0.
                if (timeout <= 500)
                {
                    // Cancels only this task. The Timer object itself is released by cancelTimer.
                    cancel();
                    runOnUiThread( new Runnable()
                    {
                        @Override public void run()
                        {
                            CustomToast.showToast( getApplicationContext(), "Stop blank activity -> go foraground" );
                            finish();
                        }
                    } );
                }
                else
                {
                    runOnUiThread( new Runnable()
                    {
                        @Override public void run()
                        {
                            // Reads the timeout field that the timer thread writes, truncating it
                            // to whole seconds.
                            additionalTextView.setText( "Activity will stop after : " + timeout/1000 + " sec" );
                        }
                    } );
                }
            }
        }, 1000, 1000 );
    }
}
