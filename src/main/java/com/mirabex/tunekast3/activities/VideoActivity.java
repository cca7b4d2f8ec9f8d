/*
 * Plays a video full screen from a URI passed in the intent, after an optional interstitial ad.
 * onCreate broadcasts a start action, shows a progress bar and loads stored ad data. If ad data
 * exists, an interstitial is requested, and the video starts when the ad fails to arrive, fails to
 * show, or is closed; without ad data the video starts at once. startVideo sets isStarted, which
 * gates the back key and the seek on resume. Each pause saves the position and stops playback, and
 * a finishing pause broadcasts a stop action.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class VideoActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    public static final String URI_PARAMETER = "uri";
    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

    /**
     * Sent through the local broadcast manager: the start action in onCreate, the stop action when
     * the screen is finishing.
     */
    public static final String VIDEO_START_ACTION="com.mirabex.KFNZAM.VideoActivity.StartAction";
    public static final String VIDEO_STOP_ACTION="com.mirabex.KFNZAM.VideoActivity.StopAction";

    @InjectView(R.id.video_view)
    private VideoView videoView;

    @InjectView(R.id.video_progressbar)
    private View progressBar;

    @InjectView(R.id.video_close)
    private View closeButton;

    @InjectView(R.id.video_textview)
    private TextView progressTextView;

    private Uri mUri;

    /**
     * Read from the intent in startVideo and defaults to false; onCompletion closes the screen
     * only when it is true.
     */
    private boolean finishOnCompletion;

    /**
     * Stays false during the ad phase. While false, the back key does nothing and onResume does
     * not seek or start the video.
     */
    private boolean isStarted;

    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume.
     */
    private int position;

    public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();

        // Window features are requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.video_activity);

        isStarted=false;

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));

        // The close button stays hidden until startVideo shows it.
        closeButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        LogFactory.get().i(VideoActivity.class, "show ad video");
        AdInterstitialData adInputData = interstitialController.prefs().loadPageMasterAdVideoData();

        if(adInputData != null) {
            HashMap<String, Object> extras = adInputData.mapParameters();
            String siteId = adInputData.getSiteId();
            String partnerId = adInputData.getPartnerId();

            AdStatusListener listener = new AdStatusListener() {

                @Override
                public int onStatusChanged(int status, Object... data) {
                    String statusString = Status.print(status);
                    int nextStatus = Status.ANSWER_DEFAULT;

                    switch (status) {
                        case Status.RECEIVED:
                            LogFactory.get().i(InterstitialController.class, statusString + ": Video Interstitial "+ getMyName() +" received, display");
                            nextStatus = Status.ANSWER_DISPLAY;
                            break;
                        case Status.FAIL_TO_RECEIVE:
                            LogFactory.get().i(InterstitialController.class,"Fail to receive Video Interstitial ("+ getMyName() +")");
                            // Each failure path falls back to playing the video, so a failed ad
                            // never blocks it.
                            startVideo();
                            break;
                        case Status.FAIL_TO_SHOW:
                            LogFactory.get().i(InterstitialController.class, statusString + ": Fail to show Video Interstitial at "+getMyName());
                            startVideo();
                            break;
                        case Status.STARTED:
                            LogFactory.get().i(InterstitialController.class, statusString + ": Ad Video Interstitial started at "+getMyName());
                            break;
                        case Status.CLOSED:
                            // After the ad is dismissed, the requested video starts.
                            startVideo();
                            break;
                        default:
                            LogFactory.get().i(InterstitialController.class, statusString + ": Video Interstitial "+getMyName()+", status does not processed");
                            break;
                    }
                    return nextStatus;
                }
            };

            interstitialController.createInterstitial(VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG, this, extras, partnerId, siteId, listener);

        }
        else{
            LogFactory.get().w(VideoActivity.class, "There is no page master ad properties.");
            startVideo();
        }
    }

    private void startVideo(){

        String uriPath = "";

        isStarted=true;

        closeButton.setVisibility(View.VISIBLE);

        // Without extras, the URI stays empty and finishOnCompletion keeps its previous value.
        if (getIntent().getExtras() != null) {
            uriPath = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
        }

        LogFactory.get().i(VideoActivity.class, "video url=" + uriPath);

        // Keeps the screen awake while any of these views is shown.
        videoView.setKeepScreenOn(true);
        progressBar.setKeepScreenOn(true);
        closeButton.setKeepScreenOn(true);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoActivity.this.finish();
            }
        });

        mUri = Uri.parse(uriPath);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setVideoURI(mUri);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        // Playback is requested before the stream is prepared; onPrepared hides the loading views
        // once it is ready.
        videoView.start();
    }



    @Override
    protected String getMyName() {
        return "VideoActivity";
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored until the video has been started.
        if(isStarted) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isPlayerStopped() {
        // Reports stopped only when the raw audio state is 0 or 3 and the video view is not
        // playing.
        boolean audioIsStopped = false;
        boolean videoIsStopped = false;

        int rawState = audioServiceController.getRawAudioServiceState();
        if(rawState == 0 || rawState == 3){
            audioIsStopped=true;
        }

        if(!videoView.isPlaying()){
            videoIsStopped=true;
        }

        return audioIsStopped && videoIsStopped;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops on every pause and its position is kept for onResume; the second
        // stopPlayback inside the finishing branch runs alongside the stop broadcast.
        position = videoView.getCurrentPosition();
        videoView.stopPlayback();

        if(isFinishing()){
            videoView.stopPlayback();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the ad phase, playback restarts from the position saved in onPause.
        videoView.resume();
        if(isStarted){
            videoView.seekTo(position);
            videoView.start();
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogFactory.get().i(VideoActivity.class, "Error");
        // Only logs and returns false.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The result is OK on every completion; the screen closes only when finishOnCompletion was
        // requested.
        setResult(Activity.RESULT_OK);
        if(finishOnCompletion) {
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogFactory.get().i(VideoActivity.class, "Prepared");
        // Loading views are hidden once the stream is ready.
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
    }

}
