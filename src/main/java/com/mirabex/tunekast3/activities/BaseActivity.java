/*
 * Base activity for the app's screens that wires injected services into the Android lifecycle and
 * hands subclasses three hooks. onCreate calls onRestore when a saved state bundle is present and
 * onLoad otherwise, and onPause calls onSave first. A per-activity broadcast group is created in
 * onCreate and gets quit and close-copy receivers. The group's receivers are restarted in onResume
 * and stopped in onPause, or the group is removed when the activity is finishing. Runtime
 * permission requests are matched to their callbacks by a generated request code. Unless an ad is
 * showing, the radio is switched between background and foreground mode as the screen pauses and
 * resumes.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.AutoCloseController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.FreckleHelper;
import com.mirabex.tunekast3.modules.HockeyAppHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Collapsible;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.activity.RoboActivity;

@SuppressWarnings("unused") public abstract class BaseActivity extends RoboActivity
													  implements ClosableEntity,
																 Collapsible,
																 ActivityCompat.OnRequestPermissionsResultCallback
{
	/*
		Permissions to show dialogs when there is necessary...
	 */
	public final static String SMS_PERMISSION_REQUESTED = "SMS_PERMISSION_REQUESTED";
	public final static String LOCATION_PERMISSION_REQUESTED = "SMS_PERMISSION_REQUESTED";
	public final static String PHONE_PERMISSION_REQUESTED = "PHONE_PERMISSION_REQUESTED";
	public final static String RECORD_AUDIO_PERMISSION_REQUESTED = "RECORD_AUDIO_PERMISSION_REQUESTED";
	/**
	 * Values for the showDialog argument of permission(). ALWAYS shows the explanation dialog
	 * before requesting. IF_NEED shows it only when the system reports that a rationale should be
	 * shown. DO_NOT_SHOW, or any other value, requests at once.
	 */
	public final static int SHOW_PERMISSION_HINT_ALWAYS = 0;
	public final static int SHOW_PERMISSION_HINT_IF_NEED =1;
	public final static int DO_NOT_SHOW_PERMISSION_HINT = 2;
	public static final String USER_DOES_NOT_WANT_ENABLE_GPS_PARAMETER_NAME = "user_does_not_want_enable_gps";

    /**
     * On QUIT_FROM_ALL_ACTIVITIES, each activity whose receivers are active finishes. On
     * CLOSE_ANOTHER_COPY_ACTIVITIES, an activity finishes only when the intent's "activity" extra
     * equals the class string of the context passed to its receiver.
     */
    public static final String QUIT_FROM_ALL_ACTIVITIES = "com.mirabex.KFNZAM.QUIT_FROM_ALL_ACTIVITIES";
    public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "com.mirabex.KFNZAM.CLOSE_ANOTHER_COPY_ACTIVITIES";
    /**
     * Set false in onCreate, and true in onDestroy or in onPause when the activity is finishing;
     * reported through isClosed().
     */
    protected boolean isClosed;

	@Inject protected HandlerWrapper handlerWrapper;
	@Inject protected BroadcastManager broadcastManager;
	@Inject protected DataManager dataManager;
	@Inject protected FreckleHelper freckleHelper;
	@Inject protected StorageDAO storageDAO;
	@Inject protected AdMarvelFactory adMarvelFactory;
	@Inject protected PodcastDownloader podcastDownloader;
	@Inject protected ObjectManagerHelper objectManager;
    @Inject protected SmartLog sl;
    @Inject protected LocationProvider locationProvider;
    @Inject protected StateController stateController;
    @Inject protected TestingHelper testingHelper;
    @Inject private LogCollectorUI logCollectorUI;
    @Inject protected MirabexHttpUtils mirabexHttpUtils;
	@Inject protected HockeyAppHelper hockeyAppHelper;
	@Inject protected OmnitureHelper omnitureHelper;
	@Inject protected AdIdProviderHelper adIdProviderHelper;
	@Inject protected ComScoreHelper comScoreHelper;
    protected SharedPreferences preferences;

	/**
	 * Created in onCreate; its timer is cancelled on every pause.
	 */
	protected AutoCloseController autoCloseController;
    /**
     * Groups this activity's receivers in broadcastManager so they can be started, stopped or
     * removed together.
     */
    protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter;

	/**
	 * Exactly one of onLoad and onRestore runs per onCreate, after the broadcast group and
	 * autoCloseController exist. onSave runs at the start of every onPause.
	 */
	abstract protected void onLoad();
    abstract protected void onRestore();
    abstract protected void onSave();

    /**
     * Each request gets a new code, starting at 1. The map holds its callback until the matching
     * result arrives and removes it.
     */
    private AtomicInteger permissionRequestCounter = new AtomicInteger();
    private HashMap<Integer, RequestAndType> permissionRequests = new HashMap<Integer, RequestAndType>();

    @Override protected void onStart()
    {
        super.onStart();
        // The flag is static, so only the first activity to reach onStart starts the analytics
        // session.
        if (!GoogleAnalytics.isSessionStarted)
        {
            GoogleAnalytics.isSessionStarted = true;
            GoogleAnalytics.start(this);
        }
    }

	/**
	 * Each request here asks for one permission, so only the first grant result is checked. A
	 * denial becomes NOT_GRANTED if the explanation dialog was shown first, and
	 * NOT_GRANTED_NO_DIALOG otherwise. Codes with no stored entry give no callback. Every result,
	 * matched or not, is still passed to freckleHelper.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		RequestAndType requestListener = permissionRequests.remove(requestCode);
		if(requestListener != null) {
			if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				requestListener.onComplete.setParam(RequestAndType.GRANTED);
			else
				if(requestListener.wasDialog)
					requestListener.onComplete.setParam(RequestAndType.NOT_GRANTED);
				else
					requestListener.onComplete.setParam(RequestAndType.NOT_GRANTED_NO_DIALOG);

			// The callback runs later through handlerWrapper, not inside this system callback.
			handlerWrapper.post(requestListener.onComplete);
		}
		freckleHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * @param permissions
	 * @return true if all permissions granted
	 */
	public boolean isAllowed(String ...permissions) {
		// A null or empty argument counts as allowed. Otherwise the method returns false at the
		// first permission that is not granted.
		if(permissions!= null && permissions.length > 0) {
			for(String permission : permissions)
				if( ContextCompat.checkSelfPermission(this, permission)!= PackageManager.PERMISSION_GRANTED)
					return false;
		}
		return true;
	}

	/**
	 * The result always reaches onComplete through a posted runnable, even when the permission is
	 * already held. Callers therefore receive GRANTED, NOT_GRANTED or NOT_GRANTED_NO_DIALOG
	 * asynchronously.
	 */
	public void permission(int showDialog, final String permission, String title, String message, final RunnableWithParams<Integer> onComplete) {
        if(ActivityCompat.checkSelfPermission( this, permission ) == PackageManager.PERMISSION_GRANTED) {
			onComplete.setParam(RequestAndType.GRANTED);
			handlerWrapper.post( onComplete );
		}
        else
        {
            // Trace: with SHOW_PERMISSION_HINT_IF_NEED and no rationale needed, both parts are
            // true and the system prompt appears at once. With SHOW_PERMISSION_HINT_ALWAYS, the
            // first part is false and the dialog branch runs.
            if(showDialog!=SHOW_PERMISSION_HINT_ALWAYS && (showDialog!=SHOW_PERMISSION_HINT_IF_NEED || !ActivityCompat.shouldShowRequestPermissionRationale(this, permission) )) {
				int requestCode = permissionRequestCounter.incrementAndGet();
				permissionRequests.put(requestCode, new RequestAndType(onComplete, requestCode, false));
				ActivityCompat.requestPermissions( this, new String[]{permission}, requestCode);
            }
            else {
                // The request is made only from the cancel listener. The OK button cancels the
                // dialog, and so do back and an outside touch, so each of these leads to the
                // system prompt with wasDialog set to true.
                AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(true)
                        .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog) {
								int requestCode = permissionRequestCounter.incrementAndGet();
								permissionRequests .put(requestCode, new RequestAndType(onComplete, requestCode, true));
								ActivityCompat.requestPermissions( BaseActivity.this, new String[]{permission}, requestCode);
                            }
                        })
                        .create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        }
	}

    @SuppressWarnings("unchecked")
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        testingHelper.test(100, this, savedInstanceState);

        // App-wide state is restored only when the activity is being recreated from saved state.
        if (savedInstanceState != null){
            MirabexAppUtils.restore(getApplicationContext());
        }

        // Unless an ad is on screen, the radio is put into foreground mode as the activity is
        // created.
        if (!MirabexAppUtils.isShowingAd()){
            MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
        }

        System.gc();
        isClosed = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The group is set up before onLoad or onRestore runs, so those hooks can use it.
        broadcastGroupAdapter = new BroadcastManager.ActivityBroadcastGroupAdapter( this );
        broadcastManager.getOrCreateGroup( broadcastGroupAdapter );

	    autoCloseController = new AutoCloseController(this);

        if (savedInstanceState != null)
        {
            onRestore();
        }
        else
        {
            onLoad();
        }

        BroadcastReceiver quitBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Finishes unconditionally, whatever the intent carries.
                finish();
            }
        };

        BroadcastReceiver closeAnotherCopyBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle b = intent.getExtras();
                if (b != null)
                {
	                String activityName = b.getString("activity");
					if (activityName.equals(context.getClass().toString()))
                	    finish();
                }
            }
        };

		hockeyAppHelper.doOnCreate(this);
		ObjectManagerHelper.Builder.create(this, objectManager, 3).setStorageDAO(storageDAO).prepareAll();

        // Registering through the group lets onResume restart these receivers and onPause stop
        // them or drop them with the group.
        broadcastManager.getAndRegister(broadcastGroupAdapter, quitBroadcastReceiver, new IntentFilter(QUIT_FROM_ALL_ACTIVITIES));
        broadcastManager.getAndRegister(broadcastGroupAdapter, closeAnotherCopyBroadcastReceiver, new IntentFilter(CLOSE_ANOTHER_COPY_ACTIVITIES));
    }

    @Override protected void onDestroy()
	{
		testingHelper.test(105, this);

        isClosed = true;
        System.gc();
	    super.onDestroy();
    }

    @Override protected void onStop()
    {
        super.onStop();
        System.gc();
    }

    /**
     * onSave runs before super.onPause. When the activity is finishing, its broadcast group is
     * removed and the activity is marked closed. Otherwise the receivers are only stopped, and
     * onResume restarts them.
     */
    @Override protected void onPause()
    {
		hockeyAppHelper.doStopUsageTracking(this);
		onSave();

		super.onPause();

        if (isFinishing())
        {
			testingHelper.test(104, this);
            broadcastManager.removeGroup(broadcastGroupAdapter);
            isClosed = true;
        }
        else
        {
	        testingHelper.test(103, this);
            broadcastManager.stopReceivers (broadcastGroupAdapter);
        }

        // Unless an ad is showing, the radio goes into background mode. Location updates and the
        // auto-close timer are also stopped while paused.
        if (!MirabexAppUtils.isShowingAd()){
            MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
        }

		comScoreHelper.onPause(this);
		omnitureHelper.onPause(this);
		hockeyAppHelper.onPause(this);

        locationProvider.stopUpdate();
		autoCloseController.cancelTimer();

        // Subclasses can override this hook. The base version applies the same background rule.
        onPauseCodeForBackgroundDetection();

	    System.gc();
    }

    /**
     * Place code responsible for detect of background status.
     */
    protected void onPauseCodeForBackgroundDetection() {
        if (!MirabexAppUtils.isShowingAd()){
            MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
        }
    }

    /**
     * Marks this instance and MainActivity as running, restarts the receivers, and resumes the
     * tracking and location services that onPause stopped.
     */
    @Override protected void onResume() {

        super.onResume();
        testingHelper.test(101, this);
	    broadcastManager.startReceivers( broadcastGroupAdapter );
        adIdProviderHelper.onResume(this);

        MirabexAppUtils.setRunningInstance(this, true);
        MainActivity.mainActivityRunning = true;

        if (!MirabexAppUtils.isShowingAd()){
            MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
        }
        else
        {
            // When returning from an ad, the flag is cleared instead of switching the radio, so
            // the next resume takes the normal path.
            sl.i("setShowingAd(false, ...)");
            MirabexAppUtils.setShowingAd(false, getApplicationContext());
        }

		hockeyAppHelper.doStartUsageTracking(this);
		comScoreHelper.onResume(this);
		omnitureHelper.onResume(this);
        locationProvider.restart();
	    hockeyAppHelper.onResume(this);
    }

    @Override public boolean isClosed()
    {
        return isClosed;
    }

    /**
     * Returns null when there is no intent, the intent has no extras, or the key is absent.
     */
    protected Serializable getSerializableData(String name)
    {
        Serializable data = null;
        if (getIntent() != null && getIntent().getExtras() != null)
            data = getIntent().getExtras().getSerializable(name);
        return data;
    }

	/**
	 * Runs on the UI thread. The animation start is posted to the view's queue, so it runs after
	 * the drawable has been set as the background.
	 */
	protected void showIndicator(final View view){
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				view.setBackgroundResource(R.drawable.activity_indicator_animation);
				view.setVisibility(View.VISIBLE);
				final AnimationDrawable indicatorAnimation = (AnimationDrawable)view.getBackground();
				view.post(new Runnable()
				{
					@Override public void run()
					{
						indicatorAnimation.start();
					}
				});
			}
		});
	}

	/**
	 * Expects the background set by showIndicator. A null background skips the stop, but another
	 * drawable type would fail the cast.
	 */
	protected void hideIndicator(final View view){
		runOnUiThread(new Runnable()
		{
			@SuppressWarnings("deprecation") @Override public void run()
			{
				AnimationDrawable indicatorAnimation = (AnimationDrawable)view.getBackground();
				if (indicatorAnimation != null)
					indicatorAnimation.stop();
				view.setBackgroundDrawable( null );
				view.setVisibility(View.GONE);
			}
		});
	}

    protected void makeTransparentListOnMotorola(final ListView lv)
    {
	    // Runs only on API 9 and above. Any lookup or call failure is logged as a warning and
	    // ignored.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	    {
		    try
		    {
			    // Clear the overscroll drawables via reflection; the methods may be missing on some devices
			    final Class<?> listViewClass = ListView.class;
			    Method overscrollFooterMethod = listViewClass.getMethod( "setOverscrollFooter", Drawable.class );
			    Method overscrollHeaderMethod = listViewClass.getMethod( "setOverscrollHeader", Drawable.class );
			    try {
				    // Each method is invoked with a single null argument, which removes that
				    // overscroll drawable.
				    overscrollFooterMethod.invoke( lv, new Object[]{ null } );
				    overscrollHeaderMethod.invoke( lv, new Object[]{ null } );
			    } catch (IllegalArgumentException e) {
				    Log.w(getPackageName(), e);
			    } catch (IllegalAccessException e) {
				    Log.w(getPackageName(), e);
			    } catch (InvocationTargetException e) {
				    Log.w(getPackageName(), e);
			    }
		    }
		    catch (SecurityException e)
		    {
			    Log.w(getPackageName(), e);
		    }
		    catch (NoSuchMethodException e)
		    {
			    Log.w(getPackageName(), e);
		    }
	    }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;
        // The debug menu appears only when DEBUG_LOG is on. Returning false shows no menu.
        if(Application.DEBUG_LOG) {
            getMenuInflater().inflate(R.menu.debug_menu, menu);
	        result = true;
        }
        else {
	        result=false;
        }
        return result;
    }

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean result = super.onOptionsItemSelected(item);
        // With DEBUG_LOG on, the log collector's answer replaces the result of super.
        if(Application.DEBUG_LOG) {
	        result = logCollectorUI.onOptionsItemSelected(item);
        }
		return result;
	}

    public HandlerWrapper getHandlerWrapper()
    {
        return handlerWrapper;
    }

	/**
	 * Posted so the sizes are known after layout. Touches anywhere within bigView's bounds are
	 * sent to smallView; for a 200×80 bigView, the rectangle is (0,0)-(200,80).
	 */
	public static void expandTouchArea(final View bigView, final View smallView) {
		bigView.post(new Runnable() {
			public void run() {
				Rect parentRect = new Rect();
				int offset = 0;
				parentRect.set(offset, offset, bigView.getWidth(), bigView.getHeight());
				bigView.setTouchDelegate(new TouchDelegate(parentRect, smallView));
			}
		});
	}

	/**
	 * Empty implementations of the Collapsible callbacks.
	 */
	@Override public void onGoBackground() {

    }

    @Override public void onGoForeground() {

    }

	/**
	 * Holds a pending permission callback together with whether the explanation dialog was shown.
	 * Its constants are the values passed to onComplete.
	 */
	public static class RequestAndType
	{
		public static final int GRANTED = 0;
		public static final int NOT_GRANTED = 1;
		public static final int NOT_GRANTED_NO_DIALOG = 2;

		private RunnableWithParams<Integer> onComplete;
		private int code;
		private boolean wasDialog;

		private RequestAndType(RunnableWithParams<Integer> onComplete, int code, boolean wasDialog) {
			this.onComplete = onComplete;
			this.code = code;
			this.wasDialog = wasDialog;
		}


		/**
		 * True only for GRANTED (0).
		 */
		public static boolean isGranted(int checkResult) {
			return checkResult==GRANTED;
		}
	}
}
