/*
 * Runs the main player screen. It takes saved station, page, navigation and alarm state and builds
 * the vertical list, player, menu and ad banner from it. It then picks how audio starts: right
 * away, after a preroll video ad, or not yet while an alarm is pending. onLoad and onRestore
 * assign the model fields that onCreate and initializeComponents read. resume reloads the alarm
 * state, may open the alarm screen, and schedules one background station-profile download per
 * load. Touches pass first through an active MotionEventListener that forwards gestures to the
 * vertical UI. Finishing in onPause, or a station change from the multistation screen, runs clean,
 * which frees the wake lock, ad view and managers and nulls the fields.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.NotificationUtils;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.InjectView;

/**
 * Extends the base ad activity. It overrides the banner timer and interstitial requests so that
 * both stay quiet while car mode is on, and it supplies the banner view, container and request
 * properties.
 */
public class MainActivity extends BaseAdActivity{

	public static final String EXTRA_START_MAIN_ONE_MINUTE_BEFORE = "EXTRA_START_MAIN_ONE_MINUTE_BEFORE";
	public static final String EXTRA_START_APP_ONE_MINUTE_BEFORE = "EXTRA_START_APP_ONE_MINUTE_BEFORE";

	/**
	 * Used both as a preference key and as an intent extra name. onCreate reads either one as
	 * "alarm started externally" and then removes both.
	 */
	public static final String EXTRA_START_MAIN_AND_PLAY_ALARM = "EXTRA_START_MAIN_AND_PLAY_ALARM";
	public static final String EXTRA_START_APP_AND_PLAY_ALARM = "EXTRA_START_APP_AND_PLAY_ALARM";

	public final static String LINE_NAME = "line1";
	public final static String LINE_DESCRIPTION = "line2";
	public static final String LINE_ADDITONAL_DESCRIPTION = "LINE_ADDITONAL_DESCRIPTION";
	public static final String LINE_ADDITONAL_NAME = "LINE_ADDITONAL_NAME";
	public final static String IMG_URL = "img_url";
	public final static String IMG_MD5 = "img_md5";
	public final static String ITEM_ID = "item_id";
	public final static String ATN_TYPE = "action_type";
	public final static String ATN_URL = "action_url";
	public final static String ATN_GUID = "action_guid";
	public static boolean mainActivityRunning = false;
	public static final String TYPE_CAR_MODE = "CarMode";
	public static final String EXTRA_CAR_MODE_TYPE = "EXTRA_CAR_MODE_TYPE";
	/**
	 * The car-mode-closed receiver reacts only when this action arrives together with
	 * EXTRA_CAR_MODE_TYPE equal to TYPE_CAR_MODE.
	 */
	public static final String ACTION_CAR_MODE_CLOSED = "com.mirabex.KFNZAM.actionCarModeClosed";
	public static final String SHARED_WAS_PLAY_BUT_MANUALY_STOPPED = "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";
	/**
	 * Delay in milliseconds before updateStationProfile starts downloading a fresh station profile
	 * after resume.
	 */
	private static final int GET_NEW_STATION_PROFILE = 5000;
	// Broadcast action sent when a slider or current master item is clicked
	public static final String ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED = "com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked";

	private MenuController menuController;
	private PageMaster pageMaster;
	/**
	 * The profile this activity's UI was built from. It is set in onLoad and onRestore and is not
	 * replaced by the background download.
	 */
	private StationProfile stationProfile;
	/**
	 * The profile that onSave writes to files. It starts equal to stationProfile and is swapped
	 * for the downloaded profile once updateStationProfile succeeds.
	 */
	private StationProfile stationProfileForSave;
	private NavigationControl navigationControl;
	/**
	 * Restored from storage in onLoad, onRestore and on every resume, and backed up after each
	 * change here. It is null after clean.
	 */
	private AlarmSetup alarmSetup;
	private TimerViewSetup timerViewSetup;
	private CurrentMaster startCurrentMaster;

	@Inject
	private VerticalUiController verticalUiController;

	@Inject
	private ChangeMultistationHelper changeMultistationHelper;

	@Inject
	private AudioUiController audioUiController;
	
	@InjectView (R.id.admarvel_view_layout)
	private RelativeLayout adLayout;

	@InjectView (R.id.mainRoot)
	private ViewGroup rootLayout;

	@InjectView (R.id.verticalList)
	private ListView verticalListView;

	@InjectView (R.id.temp_view_holder)
	private ViewGroup verticalUiViewHolder;

	@InjectView (R.id.admarvel_hided_layout)
	private ViewGroup adMarvelHidedLayout;

	@InjectView (R.id.mainLayout)
	private RelativeLayout mainLayout;
	
	@InjectView (R.id.admarvel_view_layout_background)
	private RelativeLayout adViewLayoutBackground;

	@InjectView (R.id.timerLayout)
	public RelativeLayout timerLayout;

	@InjectView (R.id.timerTextViewLabel)
	public TextView timerTextLabel;

	@InjectView (R.id.timerTextViewTimer)
	public TextView timerTextTimer;

	@InjectView (R.id.timerTextViewHint)
	public TextView timerTextHint;

	@InjectView (R.id.admarvel_view)
	private AdMarvelView adView;

	/**
	 * Counts "sms_sent" callbacks for the current message until the expected number of parts has
	 * arrived.
	 */
	private int sentSmsParts = 0;
	/**
	 * Becomes true if any part of the current message reported a non-OK result. It is cleared
	 * together with the counter.
	 */
	private boolean sentSmsWithError = false;
	/**
	 * A partial wake lock that is not reference counted, so one release frees it however often it
	 * was acquired. It is held while an alarm start is being handled.
	 */
	private PowerManager.WakeLock wakeLock = null;

    @Inject
    private TrafficHelper trafficHelper;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private ImageDecoder imageDecoder;

	/**
	 * Set by onLoad and cleared by updateStationProfile, so the profile is downloaded at most once
	 * per load, not on every resume.
	 */
	private boolean needReloadStationProfile = false;

	private ShareController shareController;

	@Inject
	public TestingHelper testingHelper;

	@Inject
	protected NielsenHelper nielsenHelper;

    /**
     * Restarts the banner timer with zero delay two seconds after ad metadata arrives. The
     * override of startAdBannerTimer drops this restart while car mode is shown.
     */
    private AdMetadataReceiver mainActivityAdMetadataReceiver = new AdMetadataReceiver() {
		@Override
		public void onAdMetadata() {
			handlerWrapper.postDelayed(new Runnable() {
				@Override
				public void run() {
					logger.i("Main activity: call Interstitial, restart timer");
					logger.i(getMyName()+", AdSync: for metadata="+ adSyncController.getAdSync());
					startAdBannerTimer(0, "MainActivity: adSync");
				}
			}, 2000);
		}
	};

	public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
		return broadcastGroupAdapter;
	}

	/**
	 * Gates startAdBannerTimer. The car-mode-closed broadcast resets it to false, and
	 * setCarModeShown sets it from outside.
	 */
	private boolean isCarModeShown = false;

	/**
	 * notify for action user time
	 */
	private AtomicLong lastActionTime = new AtomicLong();

	private CurrentPlayingManager currentPlayingManager;


	/**
	 * Set when a station change begins, either from the helper's start callback or from
	 * onActivityResult. The next onSave then skips persisting and resets the flag.
	 */
	private boolean isFinishingFromChangeStation = false;

	/**
	 * The order matters. Alarm flags are settled and backed up before anything reads them, the UI
	 * is sized and built, initializeComponents decides how audio starts, and then the receivers
	 * are registered in the shared broadcast group.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_screen);
		timerViewSetup = new TimerViewSetup(this);
		if (getIntent() != null) {
			// The alarm flag comes from preferences or from the scheduled alarm's intent extra, and
			// is removed from both at once, so an alarm start is seen by only one onCreate.
			alarmSetup.setAlarmSetExternal(preferences.getBoolean(EXTRA_START_MAIN_AND_PLAY_ALARM, false)
					|| getIntent().getBooleanExtra(EXTRA_START_MAIN_AND_PLAY_ALARM, false));
			preferences.edit().remove(EXTRA_START_MAIN_AND_PLAY_ALARM).commit();
			getIntent().removeExtra(EXTRA_START_MAIN_AND_PLAY_ALARM);
			// The radio should play for this start only when an external alarm triggered it, and
			// the alarm counts as not yet played.
			alarmSetup.setNeedPlayRadion(alarmSetup.isAlarmSetExternal());
			alarmSetup.setAlarmPlayed(false);
		}
		// An alarm or pre-alarm start keeps the CPU awake with no timeout. The lock is released
		// later in resume when no alarm is pending, in runAlarm, or in clean. Any lock already
		// held is released first so it is not lost when the field is overwritten.
		if (alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm()) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
		// resume reloads alarmSetup from storage, so the flags set above must be written here to
		// be seen there.
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		broadcastManager.getAndRegister(broadcastGroupAdapter, new MetadataChangedReceiver(), new IntentFilter(
				MediaPlayerService.METADATA_RECEIVED));
		// Initialize draw
		initializeSizesUi();

		showFirstStartOverlay();
		initializeTimerUi();

		initializeAdBanner();

		// A non-null saved state means the activity is being recreated. In that case audio is
		// shown as stopped and does not start playing.
		initializeComponents(savedInstanceState != null);

		broadcastManager.getAndRegister(broadcastGroupAdapter,
				new SliderOrCurrentMasterBroadcastReceiver(MainActivity.this), ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
		broadcastManager.getAndRegister(broadcastGroupAdapter,
				new MenuBroadcastReceiver(this, omnitureHelper, nielsenHelper,testingHelper), "com.mirabex.KFNZAM.menuItemClicked");
		broadcastManager.getAndRegister(broadcastGroupAdapter,
				getSmsBroadcastReceiver(), "sms_sent");
		broadcastManager.getAndRegister(broadcastGroupAdapter,
				getCarModeClosedReceiver(), ACTION_CAR_MODE_CLOSED);
		// Color value 0 is fully transparent, so the ad layout itself paints no background.
		adLayout.setBackgroundColor(0);

		adView.setAdMarvelBackgroundColor(getResources().getColor(R.color.main_player_background));
		adView.setBackgroundColor(getResources().getColor(R.color.main_player_background));

		setLastActionTime();

		GoogleAnalytics.sendScreenName(this, pageMaster.getPageName());
	}

	/**
	 * Creates and attaches components on UI
	 * @param isRestore - indicates does this is restored after some states
	 */
	private void initializeComponents(boolean isRestore){

		// Installs the gesture-based touch listener that dispatchTouchEvent consults before normal
		// view dispatch.
		setActiveTouchListener(mainActivityTouchListener);

		currentPlayingManager = new CurrentPlayingManager
				( new CurrentPlayingManager.MainActivityAdapter(this));

		changeMultistationHelper.setStationProfile(stationProfile);
		// When a station change finishes loading, the activity is relaunched with no extras and
		// this instance finishes.
		changeMultistationHelper.setBeforeLoadingFinish(new Runnable() {
			@Override
			public void run() {
				restartActivityForMultistation(null);
			}
		});
			// Marks the coming finish as a station change so that onSave does not overwrite the
			// new station's stored data with this instance's data.
			changeMultistationHelper.setBeforeStartLoading(new Runnable() {
			@Override
			public void run() {
				isFinishingFromChangeStation = true;
			}
		});

		ObjectManagerHelper.Builder.
				create(this, objectManager, 1).
				setChangeMultistationHelper(changeMultistationHelper).
				setHandlerWrapper(handlerWrapper).
				setListView(verticalListView).
				setTempViewHolder(verticalUiViewHolder).
				setAdMarvelHidedLayout(adMarvelHidedLayout).
				setPageMaster(pageMaster).
				setStorageDAO(storageDAO).
				setRssHeadlines(stationProfile.getRssHeadlines()).
				prepareAll();

		uiManager.createRadioPlayer(this, handlerWrapper, currentPlayingManager);

		menuController = uiManager.createMainMenu(this, handlerWrapper, navigationControl);

		// Shows the waiting state until one of the start paths below starts or stops the radio.
		audioUiController.displayRadioWaiting();

		// Any alarm flag or a pre-alarm call means the alarm flow owns the first audio start.
		boolean useAlarm = false;
		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm()) {
			useAlarm = true;
		}

		// Audio is started here only when no alarm is involved or the alarm has already played.
		// Otherwise, resume calls runAlarm for a pending external alarm. On a restore the player
		// just shows stopped. On a fresh start it goes through the preroll interstitial path.
		if (!useAlarm || alarmSetup.isAlarmPlayed()) {
			if(isRestore){
				startAudio(true);
			} else {
				showInterstitial();
			}
		}
		currentPlayingManager.start();
	}

	/**
	 * Picks one of three paths. With no profile, or when started for an alarm, audio plays at
	 * once. On the app's first start, audio plays and interstitial polling begins with no video.
	 * Otherwise a preroll video is requested, and audio waits on the listener's status callbacks.
	 */
	private void showInterstitial(){
		if(!(stationProfile == null || stateController.isStartedForAlarm())){

			if(StationLoaderHelper.isFirstStart(this)){
				logger.i("App First start, no preroll video - start audio and interstitial pooling");
				startAudio(false);
				interstitialController.startPollTimer(false, false);
			} else {
				uiManager.receiveMessage(UiController.Category.STREAM, UiController.Action.AD_VIDEO_REQUESTED, null);
				logger.i("Main activity : request start ad video");
				Map<String,Object> targetParams = MirabexAppUtils.createMapFromAdParameters(stationProfile.getAdPrerollVideoParameters());
				String partnerId = stationProfile.getAdPrerollVideoPartnerId();
				String siteId = stationProfile.getAdPrerollVideoSiteId();
				interstitialController.createInterstitial(
						"MainActivityStart",
						this,
						targetParams,
						partnerId,
						siteId,
						new AdStatusListener() {

							@Override
							public int onStatusChanged(int status, Object... args) {
								// Only RECEIVED answers ANSWER_DISPLAY, asking for the video to be
								// shown. Every other status returns the default answer.
								int ans = Status.ANSWER_DEFAULT;
								String nameOfStatus = Status.print(status);
								switch (status) {
									case Status.RECEIVED:
										logger.i(
												nameOfStatus+": Video Interstitial "+getMyName()+" received, display");
										ans = Status.ANSWER_DISPLAY;
										break;
									case Status.FAIL_TO_RECEIVE:
										logger.i(
												"Fail to receive Video Interstitial ("+getMyName()+")");
										/**
										 * Если нет видео - сразу чешем к интерстишиалу.
										 * Включаем плеер.
										 */
										stateController.setAudioAdPlayed(false);
										stateController.setPreRollAudioState(0);
										stateController.setBreakingNewsState(0);
										startAudio(false);
										interstitialController.startPollTimer(false, false);
										break;
									case Status.STARTED:
										logger.i(nameOfStatus+": Ad Video Interstitial started at "+getMyName());
										// While the video plays, radio and episode playback are
										// paused if running. Nothing resumes them in this case;
										// CLOSED or a failure status calls startAudio.
										stateController.setAudioAdPlayed(true);
										stateController.setPreRollAudioState(0);
										stateController.setBreakingNewsState(0);
										if(!audioServiceController.isRadioStopped()){
											audioServiceController.pauseRadio();
										}
										if(!audioServiceController.isEpisodeStopped()){
											audioServiceController.pauseEpisode();
										}
										break;
									case Status.CLOSED:
										logger.i("Video Interstitial closed ("+getMyName()+")");
										// Records that the video was shown and sets the
										// showAdVideo preference before audio starts and polling
										// begins.
										stateController.onAdVideoDisplayed();
										interstitialController.prefs().showAdVideo().set();
										startAudio(false);
										interstitialController.startPollTimer(false, false);
										break;
									case Status.FAIL_TO_SHOW:
										logger.i(
												nameOfStatus+": Fail to show Video Interstitial at "+getMyName());
										stateController.setAudioAdPlayed(false);
										stateController.setPreRollAudioState(0);
										stateController.setBreakingNewsState(0);
										startAudio(false);
										interstitialController.startPollTimer(false, false);
										break;
									default:
										logger.i(nameOfStatus+": Video Interstitial "+getMyName()+", status does not processed");
										break;
								}
								return ans;
							}
						});
			}

		} else {
			logger.i("MainActivityStart: First start or some problems - start audio.");
			startAudio(false);
		}
	}
	
	/**
	 * With isRestore true, only the stopped state is displayed. Otherwise the radio starts once
	 * the audio service reports ready. The extra post makes playRadio run on handlerWrapper's
	 * handler rather than inside the readiness callback.
	 */
	private void startAudio(boolean isRestore){
		uiManager.receiveMessage(UiController.Category.STREAM, UiController.Action.AUDIO_START, null);
		if (isRestore) {
			audioUiController.displayRadioStopped();
		} else {
			audioServiceController.isReadyAsync(new Runnable() {
				@Override
				public void run() {
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							audioServiceController.playRadio();
						}
					});
				}
			}, handlerWrapper);
		}
	}

	private void restartActivityForMultistation(Intent data) {
		// setClass makes the intent explicit, so the action string built from the class name does
		// not affect which activity opens. Extras from the multistation result, if any, are
		// carried into the new instance.
		Intent intent = new Intent(MainActivity.class.toString());
		intent.setPackage(getPackageName());
		intent.setClass(getApplicationContext(), MainActivity.class);
		if(data!=null && data.getExtras()!=null)
			intent.putExtras(data.getExtras());
		startActivity(intent);
		finish();
	}

	/**
	 * Fills the timer strip. The shutdown timer shows when its delay is not -1 and its set time
	 * lies in the past. The alarm countdown shows when an alarm is set. Tapping any part of the
	 * strip opens the alarm setup.
	 */
	private void initializeTimerUi() {
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAlarmSetup();
			}
		};

		timerLayout.setOnClickListener(ocl);
		timerTextHint.setOnClickListener(ocl);
		timerTextLabel.setOnClickListener(ocl);
		timerTextTimer.setOnClickListener(ocl);

		long time = 0;
		String label = "";
		String hint = "";
		String timer = "";

		boolean shutdownNeedShow = false;

		if (alarmSetup.getShutdownDelay() == -1) {
			shutdownNeedShow = false;
		} else {
			// Elapsed milliseconds since the shutdown timer was set. Zero or negative elapsed time
			// hides it.
			time = Calendar.getInstance().getTimeInMillis() - alarmSetup.getShutdownSetTime();
			if (time <= 0) {
				shutdownNeedShow = false;
			} else {
				shutdownNeedShow = true;

				// When more time has passed than the delay, the set time is reset to now and
				// persisted, and the full delay is displayed. For example, 900000 ms elapsed with
				// a 600000 ms delay shows 10:00.
				if (time > alarmSetup.getShutdownDelay()) {
					alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
					storageDAO.backupData(AlarmSetup.class, alarmSetup);
					time = alarmSetup.getShutdownDelay();
				}

				// Milliseconds become minutes and seconds. For example, 125000 ms gives totalSec
				// 125, which shows as 2 min 5 s.
				int totalSec = (int)(time / 1000);
				int min = totalSec / 60;
				int sec = totalSec % 60;

				timer = String.format(getString(R.string.main_timer_shutdown_timer), min, sec);
				hint = getString(R.string.main_timer_shutdown_hint);
				label = getString(R.string.main_timer_shutdown_label);
			}
		}

		boolean alarmNeedShow = false;
		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			alarmNeedShow = true;

			Calendar calendarNow = Calendar.getInstance();
			Calendar calendarAlarm = Calendar.getInstance();

			calendarAlarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			calendarAlarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			calendarAlarm.set(Calendar.SECOND, 0);
			calendarAlarm.set(Calendar.MILLISECOND, 0);

			// An alarm time already passed today moves to tomorrow.
			if (calendarNow.after(calendarAlarm)) {
				calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
			}

			// Subtracts the current time of day from the alarm time and adds one minute, so the
			// hour and minute fields hold the time left, rounded up. For example, now 22:30:15.500
			// and alarm 06:00 next day give 07:29:44.500, plus one minute is 07:30, shown as 7 h
			// 30 min.
			calendarAlarm.add(Calendar.HOUR_OF_DAY, -calendarNow.get(Calendar.HOUR_OF_DAY));
			calendarAlarm.add(Calendar.MINUTE, -calendarNow.get(Calendar.MINUTE));
			calendarAlarm.add(Calendar.SECOND, -calendarNow.get(Calendar.SECOND));
			calendarAlarm.add(Calendar.MILLISECOND, -calendarNow.get(Calendar.MILLISECOND));
			calendarAlarm.add(Calendar.MINUTE, 1);

			int hour = calendarAlarm.get(Calendar.HOUR_OF_DAY);
			int minute = calendarAlarm.get(Calendar.MINUTE);

			timer = String.format(getString(R.string.main_timer_alarm_timer), hour, minute);
			hint = getString(R.string.main_timer_alarm_hint);
			label = getString(R.string.main_timer_alarm_label);
		}


		if (alarmNeedShow || shutdownNeedShow) {
			timerLayout.setVisibility(View.VISIBLE);

			// The views get text only when the shutdown timer applies. If an alarm is also set,
			// the variables hold the alarm strings, because the alarm block ran after the shutdown
			// block.
			if (shutdownNeedShow) {
				timerTextLabel.setText(label);
				timerTextTimer.setText(timer);
				timerTextHint.setText(hint);
			}

			if (handlerWrapper != null) {
				// timerViewSetup is posted so it refreshes the strip, including the alarm-only
				// case where no text was set above.
				handlerWrapper.post(timerViewSetup);
			}
		} else {
			timerLayout.setVisibility(View.GONE);
		}
	}

	public void openAlarmSetup() {
		Intent intent = new Intent();
		intent.setClass(this, AlarmActivity.class);
		intent.setPackage(getPackageName());
		MirabexAppUtils.openActivity(this, AlarmActivity.class, intent);
	}

	public void openMultiStations() {
		Intent intent = new Intent();
		intent.setClass(this, MultistationActivity.class);
		intent.setPackage(getPackageName());
		intent.putExtra("is_first", false);
		// Request code 300 is what onActivityResult matches to detect a station change.
		startActivityForResult(intent, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 300) {
			// A changed station sets the flag first, so the onSave that follows is skipped. clean
			// then tears down this instance before the relaunch, which carries the result's
			// extras.
			if (resultCode == MultistationActivity.RESULT_STATION_CHANGED && data != null) {
				isFinishingFromChangeStation = true;
				clean();
				restartActivityForMultistation(data);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogFactory.get().i(MenuController.class, "Main activity... destroy end");
	}

	/**
	 * Clearing the intent extras means a later read of this intent finds no alarm or car-mode
	 * extras. The ad view is destroyed before the reference is dropped. After this runs,
	 * alarmSetup, stationProfile, timerViewSetup and the handler wrapper can no longer be used.
	 */
	private void clean() {
		getIntent().replaceExtras(new Bundle());
		mainActivityRunning = false;
		MirabexAppUtils.setRunningInstance(this, false);
		MirabexAppUtils.destroyRadioInBackgroundTimer();

		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		uiManager.finalization();
		objectManager.manager().finalization();

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (handlerWrapper != null) {
			handlerWrapper.dispose();
		}

		mirabexHttpUtils = null;
		wakeLock = null;
		imageLoader = null;
		imageDecoder = null;
		stationProfile = null;
		stationProfileForSave = null;
		navigationControl = null;
		adBannerTimer = null;

		alarmSetup = null;
		timerViewSetup = null;

		LogFactory.get().i(MenuController.class, "Main activity... Clean");
	}

	/**
	 * Called from resume when an external alarm has not played yet. The new lock uses a 3000 ms
	 * timeout, so it expires on its own even if nothing releases it. The alarm screen is opened
	 * with the station's alarm URL.
	 */
	void runAlarm(){
		if(wakeLock!=null && wakeLock.isHeld()){
			wakeLock.release(); //последняя попытка отпустить.
			wakeLock = null;
		}
		
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "MainActivity 2");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(3000);
		AlarmSetup.openAlarmActivity(this, stationProfile.getAlarmUrl(), false);
	}
	
	public void setCarModeShown(boolean isCarModeShown) {
		this.isCarModeShown = isCarModeShown;
	}
	
	public boolean isCarModeShown() {
		return isCarModeShown;
	}
	
	/**
	 * The banner timer does not start at all while car mode is shown. The car-mode-closed receiver
	 * restarts it once car mode ends.
	 */
	@Override
	protected void startAdBannerTimer(long delay, String logdata){
		if(isCarModeShown == false){
			super.startAdBannerTimer(delay, logdata);
		}
	}
	
	@Override
	protected void resume(){
		
		setLastActionTime();
		// alarmSetup is reloaded from storage, so values last backed up elsewhere are the ones
		// checked here.
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);

		audioUiController.updateViewAfterResume();

		handlerWrapper.post(timerViewSetup);

		// A pending external alarm opens the alarm screen and skips the base resume. Otherwise the
		// alarm-start wake lock is no longer needed and is released before the normal resume runs.
		if (alarmSetup.isAlarmSetExternal() && !alarmSetup.isAlarmPlayed()) {
			runAlarm();
		} else {
			if(wakeLock!=null && wakeLock.isHeld()){
				wakeLock.release();
				wakeLock = null;
			}

			super.resume();
		}


		if (verticalUiController != null) {
			verticalUiController.onResumeActivity(this);
		}
		currentPlayingManager.requestRefresh();
		// Starts the delayed profile download only on the first resume after onLoad.
		updateStationProfile();
	}

	private void showFirstStartOverlay(){
		// Once the "do not show" box has been checked, the preference keeps the overlay hidden on
		// later starts. A plain tap hides it only for this run, and unchecking the box writes
		// false again.
		boolean showOverlay = preferences.getBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", false);
		if(!showOverlay){
			View layout = findViewById(R.id.main_first_start_layout); 
			layout.setVisibility(View.VISIBLE);

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});

			CheckBox box = (CheckBox)layout.findViewById(R.id.main_first_start_do_not_show);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					preferences.edit().putBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", isChecked).commit();
				}
			});
		} else {
			findViewById(R.id.main_first_start_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Waits GET_NEW_STATION_PROFILE ms, then fetches on a new thread so the network call stays off
	 * the handler. With no saved profile URL a full fetch is made; otherwise the saved URL is
	 * fetched without initializing the master.
	 */
	private void updateStationProfile() {
		if(needReloadStationProfile) {
			needReloadStationProfile = false;
			handlerWrapper.postDelayed(new Runnable() {
				@Override
				public void run() {
					(new Thread(new Runnable() {
						@Override
						public void run() {
							String url = StationLoaderHelper.getLastStationProfileUrl(MainActivity.this);
							DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {
								@Override
								public void onError(Exception exception) {
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, error.", exception);
								}

								@Override
								public void onReady(StationProfile data) {
									// A null result from the test helper means nothing is stored
									// or applied. Errors and timeouts are only logged.
									final StationProfile newData = testingHelper.prepareTestData(1102, data,MainActivity.this);
									if (newData != null) {
										String key = StationLoaderHelper.getLastStationProfileKey(MainActivity.this);
										LogFactory.get().i(StationLoaderHelper.class, "Update Station Profile for: " + key);
										// The new profile is written under the last-used key, and
										// its interstitial settings, station values, traffic URL
										// and data-manager copy are updated from the callback's
										// thread.
										storageDAO.backupDataToFiles(key, newData);
										interstitialController.prefs().adInterstitialShowDelay().set(newData.getAdInerstitialDelay());
										interstitialController.prefs().skipInterstitialAfterVideo().set(newData.getAdInerstitialSkip());
										interstitialController.prefs().skipInterstitialAfterBackground()
												.set(newData.getAdInerstitialBackgroundSkip());
										interstitialController.prefs().adVideoRestartDelay().set(newData.getAdPrerollVideoRestartInBackground());
										StationLoaderHelper.setCallSign(MainActivity.this, newData.getCallSign());
										StationLoaderHelper.setMultistationCallSign(MainActivity.this, newData.getMultistationCallSign());
										StationLoaderHelper.setStationGroupName(MainActivity.this, newData.getGroupName());
										StationLoaderHelper.setStationStreamUrlSrc(
												MainActivity.this, newData.getStreamUrlSrc());
										StationLoaderHelper.setAlarmIntroUrl(MainActivity.this, newData.getAlarmIntro());
										StationLoaderHelper.setPrerollAudioUrl(MainActivity.this, newData.getPrerollAudioUrl());
										trafficHelper.setTrafficUrl(newData.getTrafficUrl());
										dataManager.setStationProfile(newData);

										// Fields and calls tied to the activity are set through
										// the handler. Setting stationProfileForSave here makes
										// the next onSave write the downloaded profile.
										handlerWrapper.post(new Runnable() {
											@Override
											public void run() {
												stationProfileForSave = newData;
												omnitureHelper.onAppStart(MainActivity.this, newData.getCallSign());
												interstitialController.prefs().enabledAdAudioVideo().set(newData.isPrerollVideoPrerollAudioEnabled());
											}
										});
									}
								}

								@Override
								public void onTimeout(SocketTimeoutException exception) {
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, timeout.", exception);
								}
							};
							if(TextUtils.isEmpty(url)) {
								mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
							} else {
								mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, callback);
							}
						}
					})).start();
				}
			}, GET_NEW_STATION_PROFILE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		setLastActionTime();
		LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");
		if (verticalUiController != null) {
			verticalUiController.onPauseActivity(this);
		}
		
		// Interstitial polling stops on every pause. When the activity is finishing, the playing
		// manager is stopped and all resources are released.
		interstitialController.stopPollTimer();

		if (isFinishing()) {
			currentPlayingManager.stop();
			clean();
		}
	}

	@Override
	public void onBackPressed() {

		// The back key closes layers in order: car mode, then the open menu, then the share menu.
		// With none open it asks whether to keep playing in the background.
		if(isCarMode()){
			hideCarMode();
		} else {
			if (menuController.isOpenOrOpening()) {
				menuController.closeMenu();

			} else if(shareController != null && shareController.isOpen()){
				closeShareMenu();

			} else {
				showContinueInBackgroundDialog();
			}
		}
	}
	
	/**
	 * Preinitialize sizes of all sized views
	 */
	private void initializeSizesUi(){
		// Posted to the root layout, so sizes are applied from the message queue rather than
		// during onCreate. Both ad layouts take the same size parameters keyed by the background
		// view's id.
		rootLayout.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
				layoutParams.width = uiCalculations.getScreenWidth();
				layoutParams.height = uiCalculations.getScreenHeight();

				uiCalculations.setupWithParams(R.id.admarvel_view_layout_background, adViewLayoutBackground, pageMaster);
				uiCalculations.setupWithParams(R.id.admarvel_view_layout_background, adLayout, pageMaster);

				uiCalculations.setRootLayoutHeight(uiCalculations.getScreenHeight());
				View verticalLayout = findViewById(R.id.verticalLayout);
				uiCalculations.setup(R.id.verticalLayout, verticalLayout);

				View tapToContinueView = findViewById(R.id.main_first_start_tap_to_continue);
				uiCalculations.setup(R.id.main_first_start_tap_to_continue, tapToContinueView);

				View muteView = findViewById(R.id.main_first_start_mute);
				uiCalculations.setup(R.id.main_first_start_mute, muteView);

				View scrollPageView = findViewById(R.id.main_first_start_scroll_page);
				uiCalculations.setup(R.id.main_first_start_scroll_page, scrollPageView);

				View moreInfoImageView = findViewById(R.id.main_first_start_more_info_image);
				uiCalculations.setup(R.id.main_first_start_more_info_image, moreInfoImageView);
				View admarvelViewForSetup = findViewById(R.id.admarvel_view_layout_background);
				uiCalculations.setup(R.id.admarvel_view_layout_background, admarvelViewForSetup);
				
				
			}
		});

	}



	private BroadcastReceiver getCarModeClosedReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver ignores other actions and other car-mode types. The flag reset and
				// banner restart run through the handler.
				if(ACTION_CAR_MODE_CLOSED.equals(intent.getAction())){
					String type = intent.getStringExtra(EXTRA_CAR_MODE_TYPE);
					if(!TextUtils.isEmpty(type) && TYPE_CAR_MODE.equals(type)) {
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								isCarModeShown = false;
								startAdBannerTimer(0, "MainActivity, CarModeClosed");
							}
						});
					}
				}
			}
		};
		return receiver;
	}

	@Override
	protected void onLoad() {
		// Every load resets the shutdown delay to -1, which turns the shutdown timer off, and
		// persists that. It also marks the station profile for one background reload.
		super.onLoad();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;
		navigationControl = storageDAO.restoreData(NavigationControl.class);
		pageMaster = storageDAO.restoreData(PageMaster.class);
		startCurrentMaster = storageDAO.restoreData(CurrentMaster.class);
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
		alarmSetup.setShutdownDelay(-1);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		needReloadStationProfile = true;
	}

	@Override
	protected void onSave() {
		// After a station change this save is skipped once, so the new station's data is not
		// overwritten, and the flag is reset so later saves run.
		if (isFinishingFromChangeStation) {
			isFinishingFromChangeStation = false;
		} else {
			super.onSave();
			storageDAO.backupDataToFiles(StationLoaderHelper.getLastStationProfileKey(this), stationProfileForSave);
			storageDAO.backupData(NavigationControl.class, navigationControl);
			storageDAO.backupData(PageMaster.class, pageMaster);
		}
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;
		navigationControl = storageDAO.restoreData(NavigationControl.class);
		pageMaster = storageDAO.restoreData(PageMaster.class);
		startCurrentMaster = storageDAO.restoreData(CurrentMaster.class);
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adLayout;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {

		// Returns null when no page master is loaded. Otherwise all size, poll and id settings
		// come from the page master.
		AdRequestProperties props = null;

		if (pageMaster != null) {
			props = new AdRequestProperties();
			props.setWidthFromString(pageMaster.getAdWidth());
			props.setHeightFromString(pageMaster.getAdHeight());
			props.setPollTime(pageMaster.getAdPoll());
			props.setAdParameters(pageMaster.getAdParamaters());
			props.setSiteId(pageMaster.getAdSiteId());
			props.setPartnerId(pageMaster.getAdPartnerId());
		}

		return props;
	}
	
	
	public void cancelAdBannerTimer() {
		stopAdBannerTimer();
	}

	@Override
	protected AdMetadataReceiver getAdMetadataReceiver() {
		return mainActivityAdMetadataReceiver;
	}

	private BroadcastReceiver getSmsBroadcastReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each "sms_sent" broadcast stands for one message part, and any non-OK result
				// code marks the whole message as failed.
				switch (getResultCode()){
					case RESULT_OK:
						break;
					default:
						sentSmsWithError = true;
						break;
				}

				sentSmsParts++;
				// One toast is shown when the count reaches the part count in the extra, which
				// defaults to 1, and then the state resets. For example, with 3 parts and the
				// second failing, the failure toast appears after the third callback.
				if (sentSmsParts == intent.getIntExtra(SmsStationActivity.SMS_PARTS_COUNT, 1)) {
					if(sentSmsWithError){
						NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), getString(R.string.sms_send_failed_message));
					} else {
						NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), getString(R.string.sms_send_success_message));
					}
					sentSmsParts = 0;
					sentSmsWithError = false;
				}
			}
		};
		return receiver;
	}
	
	/** returns timestamp of last user action */
	public long getLastActionTime() {
		return lastActionTime.get();
	}

	/** should be called on any user action */
	public void setLastActionTime() {
	    
	    lastActionTime.set(Calendar.getInstance().getTimeInMillis());

	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		setLastActionTime();
		// The active touch listener sees each event first. If it consumes the event, the views
		// never receive it.
		boolean handled = false;
		if(activeTouchListener != null){
			handled = activeTouchListener.onTouch(ev);
		}
		if(!handled){
			handled = super.dispatchTouchEvent(ev);
		}
		return handled;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		setLastActionTime();
		return super.dispatchKeyEvent(event);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the menu only when debug logging is off. The event is always passed
        // on to super.
        if (!Application.DEBUG_LOG) {
            switch (keyCode) {
                // Handle menu presses
                case KeyEvent.KEYCODE_MENU:
                	menuController.openCloseMenu();
                    break;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
	
	public void showExitDialog() {
		String stationName = stationProfile.getDisplayStationName();

		AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);

		exitDialog.setMessage("Exit " + stationName + "?");

		exitDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		exitDialog.setNegativeButton(R.string.cancel_button, null);
		exitDialog.show();
	}

	public void showContinueInBackgroundDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setMessage(getString(R.string.continue_radio_in_background));

		// OK only moves the task to the back, so the activity is not finished.
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				moveTaskToBack(true);
			}
		});

		dialog.setNeutralButton("Exit app", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The analytics session is stopped at most once, because the flag is cleared
				// first. finish then leads to onPause with isFinishing true, which runs clean.
				if(GoogleAnalytics.isSessionStarted){
					GoogleAnalytics.isSessionStarted = false;
					GoogleAnalytics.stop(MainActivity.this);
				}
				finish();
			}
		});

		dialog.setNegativeButton("Cancel", null);
		dialog.show();
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}
	
	public MenuController getMenuController(){
		return menuController;
	}

	public StorageDAO getStorageDAO() {
		return storageDAO;
	}

	public AlarmSetup getAlarmSetup() {
		return alarmSetup;
	}
	
	public AdMarvelFactory getAdMarvelFactory(){
		return adMarvelFactory;
	}

	public int getMeasuredWidthOfMainLayout() {
		return mainLayout.getMeasuredWidth();
	}

	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public AudioServiceController getAudioServiceController() {
		// Returns the controller held by the audio UI controller, not a field of this activity.
		return audioUiController.getController();
	}

	private GestureDetectorCompat gestureDetector = null;

	/**
	 * Gestures are offered to the detector first. Only an event it does not consume is checked for
	 * the vertical UI's up-press action.
	 */
	private MotionEventListener mainActivityTouchListener = new MotionEventListener() {
		@Override
		public boolean onTouch(MotionEvent event){
			boolean handled = getGestureDetector().onTouchEvent(event);
			if(!handled){
				handled = verticalUiController.checkUpPressedAction(event);
			}

			return handled;
		}
	};

	/**
	 * The detector is created on first use and reused afterwards.
	 */
	private GestureDetectorCompat getGestureDetector(){
		if(gestureDetector ==null){
			gestureDetector = new GestureDetectorCompat(this, new MainActivityGestureDetectorListener());
		}
		return gestureDetector;
	}

	private MotionEventListener activeTouchListener;

	public interface MotionEventListener{
		boolean onTouch(MotionEvent ev);
	}

	/**
	 * Each callback forwards to the vertical UI's gesture listener when one exists. Only onFling
	 * reports that listener's result; the rest return false, so the event still reaches
	 * checkUpPressedAction and then the views.
	 */
	private class MainActivityGestureDetectorListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			if(verticalUiController.getGestureDetectorListener() != null){
				verticalUiController.getGestureDetectorListener().onDown(e);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handled = false;
			if(verticalUiController.getGestureDetectorListener() != null){
				handled = verticalUiController.getGestureDetectorListener().onFling(e1, e2, velocityX, velocityY);
			}
			return handled;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if(verticalUiController.getGestureDetectorListener() != null){
				verticalUiController.getGestureDetectorListener().onLongPress(e);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(verticalUiController.getGestureDetectorListener() != null){
				verticalUiController.getGestureDetectorListener().onScroll(e1, e2, distanceX, distanceY);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			if(verticalUiController.getGestureDetectorListener() != null){
				verticalUiController.getGestureDetectorListener().onShowPress(e);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(verticalUiController.getGestureDetectorListener() != null){
				verticalUiController.getGestureDetectorListener().onSingleTapUp(e);
			}
			return false;
		}
	}

	public MotionEventListener getActiveTouchListener(){
		return activeTouchListener;
	}

	public void setActiveTouchListener(MotionEventListener listener){
		activeTouchListener = listener;
	}



	public CurrentMaster getStartCurrentMaster() {
		return startCurrentMaster;
	}



	public CurrentPlayingManager getCurrentPlayingManager() {
		return currentPlayingManager;
	}
	
	public void showCarMode(){
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_car_mode_layout);
		uiManager.createCarModePlayer(layout, MainActivity.this);
	}
	
	/**
	 * Car mode counts as on while a CarModePlayer is registered in the STREAM category, separately
	 * from the isCarModeShown flag.
	 */
	private boolean isCarMode(){
		return uiManager.playerOfClass(UiController.Category.STREAM, CarModePlayer.class) != null;
	}
	
	public void hideCarMode(){
		uiManager.removeCarModePlayer();
	}

	@Override
	public void requestAdInterstitial(String adSyncFromServer, String who){
		// Interstitial requests are dropped while the car mode player is present.
		if(!isCarMode()){
			super.requestAdInterstitial(adSyncFromServer, who);
		}
	}

	public void openShareMenu(){
		// A second open request while the share menu is open is logged and ignored.
		if(shareController != null && shareController.isOpen()){
			LogFactory.get().w(MainActivity.class, "Share menu is open!");
		} else {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_share_layout);
			String title = getStationProfile().getDisplayStationName();
			String url   = getStationProfile().getAppSharingUrl();
			String imageUrl = getStationProfile().getLogoUrl();
			shareController = uiManager.createShareMenu(this, handlerWrapper,
					layout, ShareController.SHARE_APP, null, imageUrl, url, null, title);
		}
	}

	public void closeShareMenu(){
		uiManager.removeShareMenu();
		// Clearing the reference means onBackPressed and openShareMenu no longer treat the menu as
		// open.
		shareController = null;
	}

}
