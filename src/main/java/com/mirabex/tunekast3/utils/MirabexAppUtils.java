/*
 * Collects the app's static helpers: version text built from the package versionName, version
 * comparison and an update prompt driven by a station profile, tracking of the radio going to and
 * from background, screen-matched background assets, bitmap decoding, URL and ad-parameter
 * parsing, and a tab-separated device report. Background state lives in static fields mirrored
 * into the default SharedPreferences, and restore reloads them from there. A true call to
 * setRadioInBackground arms a ten-second Timer, and a later false call cancels it; both read and
 * write the same fields. Work that must leave the timer thread is posted through the
 * HandlerWrapper.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.ImageUtils;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class with utils method.
 * 
 */
public class MirabexAppUtils {

	/**
	 * Delay before the app counts as in background: 1*10*1000 ms = 10 000 ms.
	 */
	private final static int BG_TIMEOUT = 1*10*1000; // 10 seconds
	/**
	 * Preference key for the flag read by getRunningInstance and written by setRunningInstance.
	 */
	public static final String RUNNING_INSTANCE = "com.mirabex.KFNZAM.IsRunningApp";
	
	/**
	 * True from a setRadioInBackground(true, ...) call until the matching false call; volatile
	 * because the Timer thread reads it inside its task.
	 */
	private volatile static boolean _internalIsRadioInBackground = false;
	/**
	 * Becomes 1 once the background timer has fired while the flag was still true, and 0 after any
	 * foreground transition; a value of 1 tells the foreground path to undo the background steps.
	 */
	private static int _radioInBackground = 0;
	
	/**
	 * Preference keys under which the three state fields are persisted so restore can load them
	 * back.
	 */
	private static final String SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND = "AppUtils.SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND"; 
	private static final String SHARED_RADIO_IN_BACKGROUND = "AppUtils.RADIO_IN_BACKGROUND"; 
	private static final String SHARED_IS_SHOWING_AD = "AppUtils.SHARED_IS_SHOWING_AD";
	public static final String SHARED_LAST_CALL_SIGN = "SHARED_LAST_CALL_SIGN";

	/**
	 * The one pending background timer; it is replaced or cancelled only through
	 * destroyRadioInBackgroundTimer, so this class keeps at most one scheduled task.
	 */
	private static Timer radioInBackgroundTimer;

	/**
	 * Sets the field and persists it with commit, which writes synchronously, so the stored value
	 * matches the field before the method returns.
	 */
	private static void setInternalIsRadioInBackground(boolean isRadioInBackground, Context context) {
		_internalIsRadioInBackground = isRadioInBackground;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND, _internalIsRadioInBackground).commit();
	}
	
	private static void setRadioInBackground(int mode, Context context) {
		_radioInBackground = mode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt(SHARED_RADIO_IN_BACKGROUND, _radioInBackground).commit();
	}

	/**
	 * In-memory ad flag, written through setIsShowingAd and reloaded by restore.
	 */
	private static boolean _isShowingAd = false;
	public static boolean isShowingAd(){
		return _isShowingAd;
	}
	private static void setIsShowingAd(boolean isShowingAd, Context context) {
		_isShowingAd = isShowingAd;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(SHARED_IS_SHOWING_AD, _isShowingAd).commit();
	}

	/**
	 * Each default is the current in-memory value, so a key that was never stored leaves its field
	 * unchanged.
	 */
	public static void restore(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		_internalIsRadioInBackground = prefs.getBoolean(SHARED_INTERNAL_IS_RADIO_IN_BACKGROUND, _internalIsRadioInBackground);
		_radioInBackground = prefs.getInt(SHARED_RADIO_IN_BACKGROUND, _radioInBackground);
		_isShowingAd = prefs.getBoolean(SHARED_IS_SHOWING_AD, _isShowingAd);
	}
	
	
	public static final String PLAYLIST_BACKGROUND_NAME = "playlist";
	public static final String DEFAULT_BACKGROUND_NAME = "default";
	/**
	 * Loads the asset name + size + ".jpg", where size comes from the nearest supported aspect
	 * ratio. Example: "default" on a 1080x1920 screen has a ratio of 1.777, nearest to 1.77, so it
	 * loads "default720x1280.jpg". A missing asset returns null.
	 */
	public static Drawable  getBackground(Context context, String name) {
		
		int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
		int deviceHeight = context.getResources().getDisplayMetrics().heightPixels;
		
		
		SupportSreenSize supportSize = convertToSupportSize(deviceWidth, deviceHeight);
		Drawable result = ImageUtils.loadDrawableFromAssets(context, name + supportSize.size + ".jpg");
		
		if ( result != null ){
			// Scales down only when the device is smaller than the asset on both sides; larger or
			// mixed screens keep the asset at its own size. The cast assumes the loaded drawable
			// is a BitmapDrawable.
			if ( deviceWidth < supportSize.width && deviceHeight < supportSize.height ){
				// resize backgound 
				BitmapDrawable bd = (BitmapDrawable) result; 
				Bitmap resizeBitmap = ImageUtils.getResizedBitmap(bd.getBitmap(), deviceWidth, deviceHeight);
				result = new BitmapDrawable( resizeBitmap );
			};
		}
		return result;
	}
	
	/**
	 * Sends a local broadcast naming the activity class about to open, then starts the intent.
	 * activityClass only fills the broadcast extra, while the intent decides what launches.
	 * Class.toString() yields "class " followed by the full class name.
	 */
	public static void openActivity(Context context, Class<?> activityClass, Intent intent ){
		Bundle bundle = new Bundle();
		bundle.putString("activity", activityClass.toString());
		
		Intent notifyIntent = new Intent("com.mirabex.KFNZAM.CLOSE_ANOTHER_COPY_ACTIVITIES");
		notifyIntent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
		
		context.startActivity(intent);
	}

	/**
	 * Sends the same broadcast as openActivity; the context must be an Activity, because it is
	 * cast in order to start for a result.
	 */
	public static void openActivityForResult(Context context, Class<?> activityClass, Intent intent, int requestCode ){
		Bundle bundle = new Bundle();
		bundle.putString("activity", activityClass.toString());
		
		Intent notifyIntent = new Intent("com.mirabex.KFNZAM.CLOSE_ANOTHER_COPY_ACTIVITIES");
		notifyIntent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
		
		((Activity)context).startActivityForResult(intent, requestCode);
	}

	/**
	 * Opens url with ACTION_VIEW. If no installed app can handle it, the error is logged and a
	 * cancelable dialog with one OK button tells the user, so the context must be able to show
	 * dialogs.
	 */
	public static void openBrowser(final Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			LogFactory.get().e(MirabexAppUtils.class, "can't open browser",
					anfe);
			AlertDialog.Builder msg_dialog = new AlertDialog.Builder(context);
			msg_dialog
					.setMessage(context.getString(R.string.cant_open_web_browser));
			msg_dialog.setCancelable(true);
			msg_dialog.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			msg_dialog.show();
		}
	}
	
	/**
	 * The getVersionFor methods choose a format for each caller. Those that check isDebugVersion
	 * return the raw versionName for debug builds and a formatted or trimmed version otherwise.
	 */
	public static String getVersionForSplash(Context context){
		return getTextAppVersion(context);
	}

	public static String getVersionForAbout(Context context){
		return getFullTextAppVersion(context);
	}

	/**
	 * For a release versionName "3.4.17" this returns "3.4"; for "3.4.17-d" it returns "3.4.17-d".
	 */
	public static String getVersionForHttpUtils(Context context){
		return 	isDebugVersion(context) ? getVersionAsIs(context): getAppVersion(context); 
	}
	
	public static String getVersionForEmailBodyFooter(Context context){
		return 	isDebugVersion(context) ? getVersionAsIs(context): getTextAppVersion(context); 
	}
	
	public static String getVersionForEmailProblem(Context context){
		return 	isDebugVersion(context) ? getVersionAsIs(context): getTextAppVersion(context); 
	}

	
	public static String getVersionForEmailQuestionFeedback(Context context){
		return 	isDebugVersion(context) ? getVersionAsIs(context): getTextAppVersion(context); 
	}

	
	/**
	 * Always uses the trimmed version, so a debug and a release build with the same numbers
	 * compare alike in checkAppVersion.
	 */
	public static String getVersionForCheckVersion( Context context) {
		return 	getAppVersion(context);
	}
	
	public static String getVersionForMessageBoxCheckVersion(Context context){
		return 	isDebugVersion(context) ? getVersionAsIs(context): getTextAppVersion(context); 
	}

	/**
	 * A versionName ending in "-d" marks a debug build, for example "3.4.17-d".
	 */
	private static boolean isDebugVersion(Context context){
		return getVersionAsIs(context).endsWith("-d");
	}
	
	/**
	 * Returns the raw versionName, or "" when the package lookup throws.
	 */
	private static String getVersionAsIs(Context context) {
		String result = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			result =  pInfo.versionName;
		} catch (Exception ex) {
			LogFactory.get().e(MirabexAppUtils.class,
					"can't retrieve package version", ex);
		}
		return result;
	}
	
	/**
	 * Returns the version prefix followed by the debug or release version template
	 * filled with the app version and build number.
	 * */
	private static String getFullTextAppVersion(Context context) {
		String result = "";
		
		// The two branches differ only in the template resource; both fill it with the trimmed
		// version and the build number.
		if  ( isDebugVersion(context) ){
			result = context.getString( R.string.version_prefix ) + context.getString(
					R.string.debug_version_template, 
					getAppVersion(context), 
					getAppBuildNumber(context)
					);
		}else{
			result = context.getString( R.string.version_prefix ) + context.getString(
					R.string.release_version_template, 
					getAppVersion(context), 
					getAppBuildNumber(context)
					);
			
		}
		
		return result;
	}
	
	/**
	 * Returns the debug or release version template filled with the app version
	 * and build number.
	 * */
	private static String getTextAppVersion( Context context ) {
		String result = "";
		
		if  ( isDebugVersion(context) ){
			result = context.getString(
					R.string.debug_version_template, 
					getAppVersion(context), 
					getAppBuildNumber(context)
					);
		}else{
			result = context.getString(
					R.string.release_version_template, 
					getAppVersion(context), 
					getAppBuildNumber(context)
					);
			
		}
		
		return result;
	}

	/**
	 * Returns the version name without the "-d" suffix and without the part
	 * after the last dot (the build number).
	 * */
	private static String getAppVersion(Context context) {
		// Example: "3.4.17-d" becomes "3.4.17" after the suffix is stripped, then everything
		// before the last dot gives "3.4". A failed lookup returns "".
		String result = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String temp = pInfo.versionName;
			if ( temp.endsWith("-d") ){
				temp = temp.substring(0, temp.length()-2); // "-d".length()==2
			}
			// The loop leaves i at the index of the last '.', or at -1 if there is none; for
			// "3.4.17" it stops with i=3.
			int i = -1;
			int tmp;
			do {
				tmp = temp.indexOf('.', i+1);
				i = tmp > -1 ? tmp : i;
			}while ( tmp>-1 );
			if ( i>-1 ){
				result = temp.substring(0, i);
			}else{
				// With no dot, the versionName is returned as stored in the package.
				result = pInfo.versionName;
			}
		} catch (Exception ex) {
			LogFactory.get().e(MirabexAppUtils.class,
					"can't retrieve package version", ex);
		}
		return result;
	}
	
	/**
	 * Returns the versionName with only the "-d" suffix removed: "3.4.17-d" gives "3.4.17".
	 */
	private static String getPlainVersion(Context context) {
		String result = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String temp = pInfo.versionName;
			if ( temp.endsWith("-d") ){
				temp = temp.substring(0, temp.length()-2); // "-d".length()==2
			}
			result =  temp;
		} catch (Exception ex) {
			LogFactory.get().e(MirabexAppUtils.class,
					"can't retrieve package version", ex);
		}
		return result;
		
	}
	
	/**
	 * Returns the text after the last dot once "-d" is removed: "3.4.17-d" gives "17". A name
	 * without a dot, or a failed lookup, gives "".
	 */
	public static String getAppBuildNumber(Context context) {
		String result = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String temp = pInfo.versionName;
			if ( temp.endsWith("-d") ){
				temp = temp.substring(0, temp.length()-2); // "-d".length()==2
			}
			int i = -1;
			int tmp;
			do {
				tmp = temp.indexOf('.', i+1);
				i = tmp > -1 ? tmp : i;
			}while ( tmp>-1 );
			if ( i>=0 ){
				result = temp.substring(i + 1);
			}
		} catch (Exception ex) {
			LogFactory.get().e(MirabexAppUtils.class,
					"can't retrieve package version", ex);
		}
		return result;
	}
	
	/**
	 * Get values as map with parameters, where each parameter has format KEY=>VALUE||KEY=>VALUE||...
	 * @param adParameters must have format KEY=>VALUE||KEY=>VALUE||...
	 * @return map of keys to values; pairs without "=>" are skipped
	 */
	public static HashMap<String, Object> createMapFromAdParameters(String adParameters) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		if ( StringUtils.isNotEmpty(adParameters) ){
			// Splits on the literal "||". For example, "a=>1||b=>2||c" yields a→1 and b→2 and
			// drops "c", which has no "=>". Empty or null input returns an empty map.
			String packPattern = "\\|\\|";
			String[] org = adParameters.split(packPattern);
			for ( int i = 0; i < org.length; i++){
				String[] keyAndValue = org[i].split("=>");
				// Only the first two parts are used, so "k=>v=>w" stores k→v. "k=>" splits into a
				// single part and is skipped. A repeated key keeps its last value.
				if ( keyAndValue.length > 1 ) {
					 String key = keyAndValue[ 0 ];
					 String value = keyAndValue[ 1 ];
					 result.put(key , value);
				};
			}
		};  
		return result;
	}
	

	/**
	 * Returns false when the flag has never been written.
	 */
	public static boolean getRunningInstance(Context ctx){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(RUNNING_INSTANCE,false);
	}

	public static void setRunningInstance(Context ctx, boolean isRunning){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(RUNNING_INSTANCE, isRunning);
		editor.commit();
	}
	
	/**
	 * Supported asset sizes, each mapped to its long side divided by its short side:
	 * 1024/768≈1.33, 960/640=1.5, 1280/800=1.6, 1280/720≈1.77.
	 */
	public static final HashMap<SupportSreenSize, Double> suportScreenSizes = new HashMap<SupportSreenSize, Double>();
		static {
			suportScreenSizes.put(new SupportSreenSize(768,1024), 1.33);  
			suportScreenSizes.put(new SupportSreenSize(640,960), 1.5); 
			suportScreenSizes.put(new SupportSreenSize(800,1280), 1.6);
			suportScreenSizes.put(new SupportSreenSize(720, 1280), 1.77); 
		}; 
		
	/**
	 * Chooses the entry whose ratio is closest to the long side over the short side, so
	 * orientation does not matter. Example: 600x1024 has a ratio of 1.707, a distance of 0.063 to
	 * 1.77 and 0.107 to 1.6, so 720x1280 wins. A zero side gives an infinite or NaN ratio; then no
	 * distance is below the start value, and null is logged and returned.
	 */
	public static SupportSreenSize convertToSupportSize(double width, double height ){	
		double localRatio;
		if (width > height) localRatio = width/height;
		else localRatio = height/width;
		// Integer.MAX_VALUE serves only as a start value larger than any real distance.
		double minDistance = Integer.MAX_VALUE;
		SupportSreenSize result = null; 
		for ( SupportSreenSize testSize : suportScreenSizes.keySet() ){
			double internalRation = suportScreenSizes.get(testSize);
			double distance = Math.abs(internalRation - localRatio);
			if ( distance < minDistance ){
				minDistance = distance;
				result = testSize; 
			} 
		}
		if ( result == null ){
			LogFactory.get().e( MirabexAppUtils.class, "Unknown resolution = " + width + "x" + height + "!");
		}
		return result;
	};
	
	/**
	 * size is the "WIDTHxHEIGHT" suffix used in asset names, for example "720x1280", built once in
	 * the constructor.
	 */
	public static class SupportSreenSize{
		public int width;
		public int height;
		public String size;
		
		public SupportSreenSize(int width, int height) {
			this.width = width;
			this.height = height;
			this.size = width + "x" + height;
		};
	};
	
	/**
	 * After a process restart, this reflects the stored mode only once restore has run.
	 */
	public static int getRadioInBackground() {
		return _radioInBackground;
	}
	
	
	/**
	 * Tracks background transitions. A true call while not yet flagged replaces any pending timer
	 * with one that fires after BG_TIMEOUT; a repeated true call only persists the flag again. A
	 * false call cancels the timer and clears the flag. If the timer had already fired (mode 1),
	 * the false call reports the return, reloads the station profile after 2 s and posts
	 * onGoForeground. The mode ends at 0 after any false call.
	 */
	public static void setRadioInBackground(final boolean isRadioInBackground, final LocationProvider locationProvider, final HandlerWrapper handlerWrapper, final MirabexHttpUtils mirabexHttpUtils, final Context context, final Collapsible collapsible, final OmnitureHelper omnitureHelper ){
		
		if ( isRadioInBackground ){
			if ( !_internalIsRadioInBackground ){
				
				destroyRadioInBackgroundTimer();
				
				// Timer runs its task on its own thread, which is why the location and Collapsible
				// calls below are posted through handlerWrapper.
				radioInBackgroundTimer = new Timer("RadioInBackgroundTimer");
				radioInBackgroundTimer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// Checks the flag again at fire time; true means no false call
								// arrived during the whole delay.
								if ( _internalIsRadioInBackground ){
									setRadioInBackground(1, context);
									
									LogFactory.get().i(MirabexAppUtils.class, "Radio In background #1");

									GoogleAnalytics.sendEvent(context, "appInBackground_android");
									
									// Stopping location updates and collapsing run on the
									// handler's thread rather than the timer thread.
									handlerWrapper.post(
											new Runnable() {
												
												@Override
												public void run() {
													locationProvider.stopUpdate();
													collapsible.onGoBackground();
												}
											}
											);
								}else{
									// Reached when the flag is false at fire time; mode 1 means
									// the background steps already ran, so the foreground steps
									// below mirror them.
									if ( _radioInBackground == 1 ){
										
										LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #1 was in background");
										
										GoogleAnalytics.sendEvent(context, "appInForeground_android");
										
										// reload the last station profile and report the app start
										handlerWrapper.postDelayed(new Runnable() {
											@Override
											public void run() {
													{

														String url = mirabexHttpUtils.getLastStationProfileUrl();
														mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, new DataCallback<StationProfile>(){

															@Override
															public void onError(Exception ex) {
																LogFactory.get().e(MirabexAppUtils.class, "fail to get getStationProfileNoInitMaster", ex);
															}

															@Override
															public void onReady(StationProfile data) {
																if (data != null && data.getCallSign() != null) {
																	omnitureHelper.onAppStart(context, data.getCallSign());																																	
																}
															}

															@Override
															public void onTimeout(SocketTimeoutException ex) {
																LogFactory.get().e(MirabexAppUtils.class, "fail to get getStationProfileNoInitMaster", ex);
															}													
														});														
														
													}
											}
										}, 2000);
										
										handlerWrapper.post(new Runnable() {
											
											@Override
											public void run() {
												collapsible.onGoForeground();
												
											}
										});
										
									}
									// The mode returns to 0 whichever way this branch went.
									setRadioInBackground(0, context);
									LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #1");
								}
							};
						},
						BG_TIMEOUT
				);
				
			};
			// Set after the timer is scheduled; the 10 s delay means the task sees true unless a
			// false call comes first.
			setInternalIsRadioInBackground(true, context);
		}else{
			// The timer is cancelled before the flag is cleared, so a pending task no longer runs
			// the background steps.
			destroyRadioInBackgroundTimer();
			setInternalIsRadioInBackground(false, context);

			// Mode 1 means the timer fired and the background steps ran. The steps below mirror
			// them: an analytics event, a profile reload after 2 s, then onGoForeground.
			if ( _radioInBackground == 1 ){
				LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #2 was in background");
				
				GoogleAnalytics.sendEvent(context, "appInForeground_android");
				
				// reload the last station profile and report the app start
				handlerWrapper.postDelayed(new Runnable() {
					@Override
					public void run() {
							{

								String url = mirabexHttpUtils.getLastStationProfileUrl();
								mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, new DataCallback<StationProfile>(){

									@Override
									public void onError(Exception ex) {
										LogFactory.get().e(MirabexAppUtils.class, "fail to get getStationProfileNoInitMaster", ex);
									}

									@Override
									public void onReady(StationProfile data) {
										if (data != null && data.getCallSign() != null) {
											omnitureHelper.onAppStart(context, data.getCallSign());																																	
										}
									}

									@Override
									public void onTimeout(SocketTimeoutException ex) {
										LogFactory.get().e(MirabexAppUtils.class, "fail to get getStationProfileNoInitMaster", ex);
									}													
								});														
								
							}
					}
				}, 2000);
				
				handlerWrapper.post(new Runnable() {
					
					@Override
					public void run() {
						collapsible.onGoForeground();
					}
				});
			}
			// The mode is reset to 0 even when the timer never fired.
			setRadioInBackground(0, context);
			LogFactory.get().i(MirabexAppUtils.class, "Radio In foreground #2");
		}
	};
	
	/**
	 * Cancels and drops the timer; repeated calls are harmless because a null timer is skipped.
	 */
	public static void destroyRadioInBackgroundTimer(){
		if ( radioInBackgroundTimer != null ){
			
			radioInBackgroundTimer.cancel();
			radioInBackgroundTimer = null;
		}
	};
	
	/**
	 * Compares the profile's app version with the local trimmed version. Only a strictly newer
	 * server version leads to a dialog; otherwise continueRunnable runs at once on the calling
	 * thread. Example: a server "3.5" against a local "3.4" gives a positive result, so the prompt
	 * is built.
	 */
	public static void checkAppVersion( final Context context, final StationProfile stationProfile, final Runnable continueRunnable, final Runnable openStoreRunnable, final HandlerWrapper handlerWrapper ){

		String localVersion =  getVersionForCheckVersion(context);
		LogFactory.get().i(MirabexAppUtils.class, localVersion);

		String serviceVersion = stationProfile.getAppVersion();
		

		if (serviceVersion != null ){

			if ( compareVersions( serviceVersion, localVersion ) > 0 ) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name);
				String serviceVersionCtrl = stationProfile.getAppVersionCtrl();
					// An empty control value counts as 0, and a non-numeric one is logged and also
					// treated as 0.
					if (TextUtils.isEmpty(serviceVersionCtrl)) {
						serviceVersionCtrl = "0";
					}
				boolean ctrlVersionCorrect = false;
				int intCtrlVersion = 0;
				try {
					intCtrlVersion = Integer.valueOf(serviceVersionCtrl);
				} catch (Exception e) {
					LogFactory.get().e(MirabexAppUtils.class, "serviceVersionCtrl is not Integer =" + serviceVersionCtrl + ", use value = 0");
				}

				//version is valid
				if (intCtrlVersion == 0) {
					ctrlVersionCorrect = true;
				} 

				if (ctrlVersionCorrect) {
					builder.setMessage(stationProfile.getAppVersionText())
					.setCancelable(false);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							// On success, openStoreRunnable runs right after the store intent
							// starts. If starting it throws, the failure is logged and a message
							// box is posted with openStoreRunnable passed to it.
							String updateUrl = stationProfile.getAppVersionUrl();

							Uri marketUri = Uri.parse(updateUrl);
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
							try{
								context.startActivity(marketIntent);
								openStoreRunnable.run();
							}catch(Exception e){
								LogFactory.get().e(MirabexAppUtils.class, "Fail to open store", e);
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										DialogUtils.showMessageBox(context, context
												.getString(R.string.fail_to_open_app_store), openStoreRunnable);
									}
								});
							}

						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Declining runs continueRunnable on a new thread, unlike the
							// no-update path, which runs it on the caller's thread.
							new Thread( continueRunnable ).start();
						}
					});
				} else {
					StringBuilder message = new StringBuilder(stationProfile.getAppVersionText());
					// Replaces the first space of the first double space with the version text: a
					// message "A  B" with version text "V" becomes "AV B". A double space at index
					// 0, or none at all, leaves the message unchanged.
					int index = message.indexOf("  ");
					if (index > 0) {
						message.replace(index, index + 1, getVersionForMessageBoxCheckVersion(context));
					}
					builder.setMessage( message.toString() )
					.setCancelable(false);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							String updateUrl = stationProfile.getAppVersionUrl();

							Uri marketUri = Uri.parse(updateUrl);
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

							try{
								context.startActivity(marketIntent);
								openStoreRunnable.run();
							}catch(Exception e){
								LogFactory.get().e(MirabexAppUtils.class, "Fail to open store", e);
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										DialogUtils.showMessageBox(context, context
												.getString(R.string.fail_to_open_app_store), openStoreRunnable);
									}
								});
							}

						}
					});
				}

				// The builder is filled here, but creating and showing the dialog is posted, so
				// both happen on the handler's thread.
				handlerWrapper.post(
						new Runnable() {

							@Override
							public void run() {
								AlertDialog alert = builder.create();
								alert.show();

							}
						}
				);
			} else {
				continueRunnable.run();
			}
		}else{
			continueRunnable.run();
		}

	};
	
	/**
	 * Returns a negative, zero or positive value like a comparator. The first differing numeric
	 * chunk decides by its difference; otherwise the version with more chunks is larger. Examples:
	 * "1.2.10" against "1.2.9" gives 1, and "1.2" against "1.2.0" gives -1. Empty or non-numeric
	 * chunks count as 0.
	 */
	public static int compareVersions( String v1, String v2 ) {
		
		String temp1 = prepareVersionString(v1);
		String temp2 = prepareVersionString(v2);
			
		// prepareVersionString turns a "-d" suffix into ".d", which is dropped here: "3.4-d"
		// becomes "3.4.d" and then "3.4", comparing equal to the release number.
		temp1 =  temp1.endsWith(".d") ? temp1.substring(0, temp1.length()-2) : temp1;
		temp2 =  temp2.endsWith(".d") ? temp2.substring(0, temp2.length()-2) : temp2;
		
		String[] v1Chunks = temp1.split("\\.");
		String[] v2Chunks = temp2.split("\\.");

		int[] a1 = new int[ v1Chunks.length ];
		int[] a2 = new int[ v2Chunks.length ];
		
		for ( int i = 0; i < v1Chunks.length; i++ ) {
			try{
				if (!TextUtils.isEmpty(v1Chunks[i])){
					a1[ i ] = Integer.parseInt(v1Chunks[ i ]);
				}
				else{
					LogFactory.get().e(MirabexAppUtils.class, "can't parse version item: is empty or null");
					a1[i]=0;
				}
			}
			catch(Exception e){
				LogFactory.get().e(MirabexAppUtils.class, "can't parse version item", e);
				a1[i]=0;
			}
		}
		for ( int i = 0; i < v2Chunks.length; i++ ) {
			try{
				if (!TextUtils.isEmpty(v2Chunks[i])){
					a2[ i ] = Integer.parseInt( v2Chunks[ i ] );
				}
				else{
					LogFactory.get().e(MirabexAppUtils.class, "can't parse version item: is empty or null");
					a2[i]=0;
				}
			}
			catch(Exception e){
				LogFactory.get().e(MirabexAppUtils.class, "can't parse version item", e);
				a2[i]=0;
			}
		}
	
		// Only the chunks both versions have are compared one by one; the remaining length
		// difference decides ties.
		for ( int i = 0; i < Math.min( v1Chunks.length, v2Chunks.length ); i++ ) {
			
			if ( a1[ i ] != a2[ i ] ) {
				return  ( a1[ i ] - a2[ i ] );
			}	
		}
		
		return ( v1Chunks.length - v2Chunks.length );
	};
	
	// maps "beta"/"build" markers to negative chunks and normalizes separators to single dots
	private static String prepareVersionString(String v) {
		String res = v;
		res = res.replace("beta", ".-2.");
		res = res.replace("build", ".-1.");;
		res = res.replace(" ", ".");
		res = res.replace("-", ".");		
		int i = 1;
		// Each pass turns a run of n dots into ceil(n/2), so 999 passes reduce any run of
		// realistic length to a single dot.
		while (i<1000) {
			res = res.replace("..", ".");;
			i++;
		};
		return res;
	}
	
	/**
	 * Form-encodes p as UTF-8, so spaces become "+". A null input returns null, and an encoding
	 * failure leaves "".
	 */
	public static String encodeParameter( String p ){
		String value = "";
		if (p == null) {
			value = null;
		} else {
			try {
				value = URLEncoder.encode(p, "utf-8");
			} catch (UnsupportedEncodingException e) {					
				LogFactory.get().e(MirabexAppUtils.class, "Can't encode " + p, e);
			}
		}
		return value;
	};
	
	/**
	 * The loader is called with true as its last argument, and only its raw bytes are decoded. No
	 * raw image, or bytes that cannot be decoded, give null.
	 */
	public static Bitmap loadPurgeableBitmap(String urlLarge, String fileName, String fileSizeMD5, ImageLoader imageLoader){
		
		Bitmap map = null;
		
		ImageLoader.ImageLoaderResult loadResult = imageLoader.loadImage(urlLarge, fileName, fileSizeMD5, true); 
		if (loadResult.hasRawImage()) {
			// inPurgeable lets the decoder drop pixel memory and decode again from the input when
			// needed; inInputShareable false makes it keep its own copy of that input.
			BitmapFactory.Options options =  new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = true;			

			map = BitmapFactory.decodeByteArray(
					loadResult.getRawImage(), 
					0, 
						loadResult.getRawImage().length, 
						options
					);
		}
		
		return map;
	
	};

	/**
	 * Null or empty input returns null without decoding.
	 */
	public static Bitmap loadPurgeableBitmap(byte[] bytes){
		
		Bitmap map = null;
		
		if ( bytes != null && bytes.length > 0){
			BitmapFactory.Options options =  new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = true;			

			map = BitmapFactory.decodeByteArray(
					bytes, 
					0, 
					bytes.length, 
						options
					);
		};
		return map;
	}

	/**
	 * Same decoding as loadPurgeableBitmap(byte[]), but the bitmap keeps its pixel memory.
	 */
	public static Bitmap loadNonPurgeableBitmap(byte[] bytes){
		
		Bitmap map = null;
		
		if ( bytes != null && bytes.length > 0){
			BitmapFactory.Options options =  new BitmapFactory.Options();
			options.inInputShareable = false;
			options.inPurgeable = false;			

			map = BitmapFactory.decodeByteArray(
					bytes, 
					0, 
					bytes.length, 
						options
					);
		};
		return map;
	}
	
	

	/**
	 * Persists mode 0 and the ad flag as false; the internal background flag and any pending timer
	 * are left as they are.
	 */
	public static void resetRadioInBackground(Context context) {
		MirabexAppUtils.setRadioInBackground(0, context);
		MirabexAppUtils.setIsShowingAd(false, context);
	}
	
	public static void setShowingAd( boolean isShowingAd, Context context ){
		MirabexAppUtils.setIsShowingAd( isShowingAd, context );
	}
	

    /**
     * Returns the operator name of the current network from TelephonyManager, or "" when it
     * reports null.
     */
    public static String getCarValue(Context context) {
        TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = tel.getNetworkOperatorName();
        if (networkOperatorName == null) {
        	networkOperatorName = "";
        }
        return networkOperatorName;
    }
    
    /**
     * Returns the text after the first "key=" up to the next "&" or the end of the string:
     * "a=1&b=2" with key "b" gives "2". An empty resource, an empty key or an absent key gives "".
     */
    public static String getUrlParam( String resource, String key ) {
    	String result = "";
    	if ( StringUtils.isNotEmpty(resource) && StringUtils.isNotEmpty(key) ){
    		int index = -1;
    		String testKey = key + "=";
    		if ( (index = resource.indexOf(testKey)) > -1 ){
    			int endIndex = resource.indexOf("&", index);
    			if ( endIndex == -1 ){
    				result = resource.substring(index + key.length() + 1);
    			}else{
    				result = resource.substring(index + key.length() + 1, endIndex);
    			}
    		}
    	}
    	return result;
    };
    
    /**
     * Collect system information 
     * 
     * @param context
     * @param applicationModuleFactory
     * @return String
     * 	On failure the collected part is returned with an error description.
     */
    public static String collectSystemInformation(Activity context, ApplicationModuleFactory applicationModuleFactory ) {
		// Builds a single line of "NAME=value;" fields separated by tabs. Any Throwable stops
		// collection; the partial text then gets a notice prefixed and the error appended, so a
		// string is returned either way.
		StringBuilder result = new StringBuilder();

		try {
			result.append("NOW=" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss SSSZ").format(Calendar.getInstance().getTime()) + ";\t");
			result.append("ID=" + Build.ID + ";\t");
			result.append("SDK=" + Build.VERSION.RELEASE + ";\t");
			result.append("Api level=" + Build.VERSION.SDK_INT + ";\t");
			result.append("SDK INCREMENTAL=" + Build.VERSION.INCREMENTAL + ";\t");
	
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			result.append("App Version=" + pInfo.versionName + ";\t");
			result.append("App name=" + pInfo.applicationInfo.name + ";\t");
			result.append("App package=" + pInfo.applicationInfo.packageName + ";\t");
			result.append("Model=" + Build.MODEL + ";\t");
			result.append("Device=" + Build.DEVICE + ";\t");
			result.append("Product=" + Build.PRODUCT + ";\t");
			result.append("User=" + Build.USER + ";\t");

			if (Build.VERSION.SDK_INT >= 21) {
				result.append("Abis : " + Arrays.toString(Build.SUPPORTED_ABIS) + ";\t");
			} else {
				@SuppressWarnings("deprecation")
				String CPU_ABI = Build.CPU_ABI;
				@SuppressWarnings("deprecation")
				String CPU_ABI2 = Build.CPU_ABI2;
				result.append("CPU: " + CPU_ABI + ";\t");
				result.append("CPU-2: " + CPU_ABI2 + ";\t");
			}
			
			int devideDencity = context.getResources().getDisplayMetrics().densityDpi;
			// Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits that
			// getDeviceScreenSizeName expects.
			int screen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			
			result.append(getDeviceDensityName(devideDencity)).append("(").append(devideDencity).append(")-");
			result.append(getDeviceScreenSizeName(screen)).append("(").append(screen).append(");\t");
			
			// Units differ: total and max memory are in megabytes, free memory in kilobytes.
			result.append("Total Memory=" + Runtime.getRuntime().totalMemory()/(1024*1024) + "mb;\t");
			result.append("Free Memory=" + Runtime.getRuntime().freeMemory()/(1024) + "kb;\t");
			result.append("Max Memory=" + Runtime.getRuntime().maxMemory()/(1024*1024) + "mb;\t");
	
			result.append("Context Package = `" + context.getPackageName() + "`" + "\t");
			result.append("Used for Actions Package = `" + "com.mirabex.KFNZAM" + "`" + "\t");
			result.append("Java package = `" + context.getClass().getPackage().getName() + "`" + "\t");
			result.append("Supported modules=" + "[" + applicationModuleFactory.listModuleNames()  + "]" + ";\t");
			
			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				result.append("SD card installed;\t");
				File file = Environment.getExternalStorageDirectory();
				StatFs statFs = new StatFs(file.getPath());
				// Available bytes are availableBlocks*blockSize, divided by 1048576 for MB: 250000
				// blocks of 4096 bytes give 976 MB.
				long blockSize = statFs.getBlockSize();
				long availableBlocks = statFs.getAvailableBlocks();
				// Get the number of bytes that are available on the SD card
				result.append("Avalable on SD Card=" + availableBlocks*blockSize/1048576 + "mb;\t");
			}else{
				result.append("SD card not installed;\t");
			}
			
			{ // test of root
				boolean rooted = false; 
				String how = "";
				// Up to three checks run in order, stopping at the first hit: "test-keys" in the
				// build tags, the Superuser.apk file, then starting "su". An exec that does not
				// throw counts as a hit, and the started process is destroyed at once.
				String buildTags = Build.TAGS;
				if (buildTags != null && buildTags.contains("test-keys")) {
				    rooted = true;
				    how="(by build)";
				}else{
					try {
						File file = new File("/system/app/Superuser.apk");
						if (file.exists()) {
							rooted = true;
							how="(by apk)";
						}
					}
					catch ( Throwable ex){
					}
					if ( !rooted ){
						try{
							Runtime.getRuntime().exec("su").destroy();
							rooted = true;
							how="(by su)";
						}catch(IOException e){
							e.printStackTrace();
						}    	
					}
				}
				if ( rooted ){
					result.append("Device is under ROOT " + how + ";\t");
				}else{
					result.append("Device is not under ROOT;\t");
				}
			}
			
			
			result.append("BOARD="+Build.BOARD + ";\t");
			result.append("BRAND="+Build.BRAND + ";\t");
			result.append("HARDWARE="+Build.HARDWARE + ";\t");
			result.append("TYPE="+Build.TYPE + ";\t");
			result.append("FINGERPRINT="+Build.FINGERPRINT + ";\t");
			result.append("BOOTLOADER="+Build.BOOTLOADER + ";\t");
			result.append("DISPLAY="+Build.DISPLAY + ";\t");
			result.append("HOST="+ Build.HOST + ";\t");
			result.append("TAGS="+Build.TAGS+";\t");
		}catch(Throwable ex){
			result.insert(0, "can`t get full device info, part of info=");
			result.append(" error=" + ex.toString());
		}
    	return result.toString();
    }

	/**
	 * Only the four listed densities get names; any other value, such as 480, returns "unknown".
	 */
	public static String getDeviceDensityName(int devideDencity) {
		String result = "";
		switch (devideDencity) {
		case DisplayMetrics.DENSITY_LOW:
			result = "ldpi";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			result = "mdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			result = "hdpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			result = "xhdpi (probably)";
			break;
		default:
			result = "unknown";
			break;
		}
		return result;
	}

	/**
	 * Values outside the five size constants return "unknown".
	 */
	public static String getDeviceScreenSizeName(int screen) {
		String result = "";
		switch (screen) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE :
			result = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			result = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			result = "small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			result = "xlarge (probably)";
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			result = "undefined";
			break;
		default:
			result = "unknown"; 
			break;
		}
		return result;
	}
	
}
