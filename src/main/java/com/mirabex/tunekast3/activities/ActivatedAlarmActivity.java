/*
 * Runs the screen shown when an alarm fires: it turns the screen on, shows the current time, loads
 * a weather page into a web view, and plays an audio chain of alarm intro, optional weather audio,
 * then radio with a beep or custom alarm sound. The audio chain is driven by callbacks.
 * setupAlarmIntro leads to setupWeatherAudio, which leads to setupAudio, and a delayed task may
 * then stop the alarm sound and start the radio. The off, snooze and back controls each change the
 * shared AlarmSetup instance and persist it through storageDAO. onResume arms an auto-close timer
 * and an ad polling timer; onPause cancels the ad timer, stops the ad metadata receiver and
 * releases the wake lock. The NeedStopAlarm flag is shared by the buttons and the delayed task, so
 * those paths stop the alarm sound at most once.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Represents Activated Alarm Activity.
 * 
 */
@SuppressWarnings("unused")
public class ActivatedAlarmActivity extends BaseActivity
{

    /**
     * Minutes added to the current time when snooze is pressed.
     */
    public static final int SNOOZE_DELAY = 10;

    /**
     * Views bound by the injection framework from the activated_alarm layout; they are usable only
     * after setContentView runs in onCreate.
     */
    @InjectView(R.id.header_back_button)
    private Button backButton;
    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;
    @InjectView(R.id.activated_alarm__webview)
    private WebView webView;
    @InjectView(R.id.activated_alarm_now)
    private TextView alarmNow;
    @InjectView(R.id.activated_alarm__off_button)
    private Button offButton;
    @InjectView(R.id.activated_alarm_indicatior)
    private RelativeLayout indicatorLayout;
    @InjectView(R.id.activated_alarm_indicator_image_view)
    private ImageView indicatorImage;
    @InjectView(R.id.activated_alarm_snooze_button)
    private Button snoozeButton;
    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;
    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    /**
     * Starts as the "alarm_url" intent extra, or empty if that extra is absent. It is then
     * rewritten with common parameters and lat/lon values before it is loaded.
     */
    private String openingWebUrl;
    private AlarmSetup alarmSetup;
    /**
     * Acquired in onCreate. wakeUnlock releases it and sets it to null.
     */
    private PowerManager.WakeLock wakeLock;
    private boolean isExternalAlarm;
    /**
     * Set to true in onCreate. Whichever of off, snooze or the delayed task runs first clears it
     * and stops the alarm sound, so the later ones skip that stop.
     */
    private boolean NeedStopAlarm;

    /**
     * The "hh" pattern gives a 12-hour hour from 01 to 12, so 13:05 shows "01" and 12:30 shows
     * "12".
     */
    private SimpleDateFormat formatTimeTo12Hour = new SimpleDateFormat("hh");
    @Inject
    private InterstitialController interstitialController;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private AudioUiController audioUiController;
    @Inject
    private AudioServiceController audioServiceController;
    @Inject
    private UiCalculations uiCalculations;
    @Inject
    private AdSyncController adSyncController;
    @Inject
    private CardUtils cardUtils;
    @Inject
    private ObjectManagerHelper objectManager;

    /**
     * Set by audioServiceReceiver once the stream reports playing. After that, the beep event no
     * longer starts the beep.
     */
    private boolean isRadioStarted = false;
    /**
     * Makes the receiver start the beep loop at most once.
     */
    private boolean isBeepStartPlaying = false;

    /**
     * Created in onResume only when null. It is cancelled in onPause only when the activity is
     * finishing, so a plain pause leaves it running.
     */
    private Timer timer = null;

    /**
     * Loaded from preferences in initializeAd. While it is null, no ad is requested and no ad
     * timer starts.
     */
    private AdRequestProperties pageMasterAdProperties = null;

    private Timer adTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen is woken before the layout is set, so it turns on as soon as the activity is
        // created.
        wakeLock();

        setContentView(R.layout.activated_alarm);

        testingHelper.test(100, this, savedInstanceState);

        // clear flags
        stateController.setCalledForAlarm(false);
        // Both flags are cleared here so that the save below persists them together with the
        // breaking news state just loaded.
        stateController.setCalledForPreAlarm(false);

        LogFactory.get().i(StateController.class, "ActiatedAlarmActivity");

        stateController.loadBreakingNewsLastPlayed();

        stateController.save();

        openingWebUrl = getIntent().getStringExtra("alarm_url");

        if (openingWebUrl == null)
        {
            // A missing extra becomes an empty string, so the parameter rewriting below always
            // works on a non-null value.
            openingWebUrl = "";
        }

        // Every button handler changes this one instance and backs it up again.
        alarmSetup = storageDAO.restoreData(AlarmSetup.class);

        // check - is need stop playing station at activate alarm
        isExternalAlarm = alarmSetup.isNeedPlayRadio();
        NeedStopAlarm = true;

        // setup parameters to opening web url
        openingWebUrl = mirabexHttpUtils.setCommonDynamicParameters(openingWebUrl);

        // fake location
        if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION))
        {
            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", TestingHelper.FAKE_LATITUDE);
            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", TestingHelper.FAKE_LONGITUDE);
        }

        // Registers the ad metadata receiver once here; onResume starts it and onPause stops it.
        adSyncController.registerMetadataReceiverForActivity(broadcastGroupAdapter);

        initializeUi();
        initializeWeatherWebView();

        // Starts the audio chain. setupWeatherAudio and setupAudio run only from the intro
        // callbacks, so skipping this call would leave the alarm silent.
        setupAlarmIntro();

        // Delivers player update broadcasts to audioServiceReceiver, which tracks whether the
        // stream started and may start the beep.
        broadcastManager.getAndRegister(broadcastGroupAdapter, audioServiceReceiver, getIntentFilter());

        // Loads pageMasterAdProperties. This must happen before onResume calls startAdTimer,
        // otherwise no ad polling starts.
        initializeAd();
    }

    private void initializeUi()
    {

        headerTitleTextView.setText(R.string.alarm_activated_title);

        // Hour, minute and AM/PM are all read from one instant.
        Calendar now = Calendar.getInstance();
        // Hour, minute and AM/PM come from one Calendar instance, so 14:07 shows "02", "07" and
        // the PM string.
        String hour = getHourFormatted(now);
        String minute = String.format("%02d", now.get(Calendar.MINUTE));
        String amOrPm;

        if (now.get(Calendar.AM_PM) == Calendar.AM)
        {
            amOrPm = getString(R.string.alarm_am);
        }
        else
        {
            amOrPm = getString(R.string.alarm_pm);
        }

        // The format string receives hour, minute and the AM/PM text in that order.
        alarmNow.setText(String.format(getString(R.string.alarm_activated_timer), hour, minute, amOrPm));

        // Off stops the alarm sound if it is still pending, then stops any radio, weather or intro
        // audio. It marks the alarm as played and unset and releases the wake lock, but leaves the
        // screen open.
        offButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (NeedStopAlarm)
                {
                    NeedStopAlarm = false;
                    audioUiController.stopPlayAlarm();
                }

                if (!audioServiceController.isRadioStopped())
                {
                    audioServiceController.pauseRadio();
                }

                if (audioServiceController.isWeatherAudioPlay())
                {
                    audioServiceController.stopWeatherAudio();
                }

                if (audioServiceController.isAlarmIntroPlay())
                {
                    audioServiceController.stopAlarmIntro();
                }

                // Sets the pre-start time back to the configured alarm time, undoing any snooze
                // time stored earlier.
                alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
                alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
                alarmSetup.setAlarmPlayed(true);
                alarmSetup.setAlarmSetExternal(false);
                alarmSetup.setAlarmSet(false);
                // Advances the stored pending intent code by one, for example from 7 to 8.
                alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
                wakeUnlock();
            }
        });

        // Snooze stops the alarm sound and radio, stores a pre-start time SNOOZE_DELAY minutes
        // ahead, schedules the wait period, and closes the screen.
        snoozeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NeedStopAlarm)
                {
                    NeedStopAlarm = false;
                    audioUiController.stopPlayAlarm();
                }

                if (!audioServiceController.isRadioStopped())
                {
                    audioServiceController.pauseRadio();
                }

                // Calendar rolls over past midnight: pressed at 23:55, the new time is hour 0,
                // minute 5.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, SNOOZE_DELAY);

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // The snoozed time is stored as the next pre-start time, with the alarm set and
                // not yet played.
                alarmSetup.setPreStartHour(hour);
                alarmSetup.setPreStartMinute(minute);
                alarmSetup.setAlarmPlayed(false);
                alarmSetup.setAlarmSetExternal(false);
                alarmSetup.setAlarmSet(true);
                alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);

                // The sleep time and the newly advanced intent code are passed to startWaitPediod
                // together with the snoozed hour and minute.
                long sleepTime = AlarmSetup.getNextAlarmTime(hour, minute, null);

                AlarmSetup.startWaitPediod(ActivatedAlarmActivity.this, hour, minute, sleepTime,
                        alarmSetup.getLastPendingIntentCode());

                wakeUnlock();
                finish();
            }
        });

        // The header back button unsets the alarm without marking it played or changing the intent
        // code, persists it and closes the screen, the same as onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alarmSetup.setAlarmSet(false);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);
                finish();
            }
        });
    }

    private void initializeWeatherWebView()
    {
        // Zoom is enabled and the page starts at the farthest zoom density.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // Posting defers the loading indicator until the web view's message queue runs it;
        // showLoadingimage then posts again to handlerWrapper.
        webView.post(new Runnable()
        {
            public void run()
            {
                showLoadingimage();
            }
        });

        // Each finished page load hides the indicator and shows the web view again.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(final WebView view, final String url)
            {
                super.onPageFinished(view, url);


                webView.post(new Runnable()
                {

                    public void run()
                    {
                        hideLoadingImage();
                    }
                });
            }

        });

        // Each branch loads the URL once. Real coordinates are used only when GPS is enabled and a
        // location can be obtained; otherwise lat and lon are emptied.
        if (alarmSetup.isUseGPS() && locationProvider.canGetLocation())
        {

            final LocationPair location = locationProvider.getLatestLocationPair();

            if (location != null)
            {
                openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat",
                        location.getLat());
                openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon",
                        location.getLon());
                webView.loadUrl(openingWebUrl);
            }
            else
            {
                // A null location shows a message box and still loads the page, with empty
                // coordinates.
                DialogUtils
                        .showMessageBox(this, getString(R.string.gps_get_location_problems));

                openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
                openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");

                webView.loadUrl(openingWebUrl);
            }
        }
        else
        {
            // With GPS off or no location available, the page loads with empty lat and lon
            // parameters.
            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lat", "");
            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl, "lon", "");

            webView.loadUrl(openingWebUrl);
        }

    }

    /**
     * Both onError and onComplete continue to the weather step, so a failed intro does not stop
     * the rest of the audio chain.
     */
    private void setupAlarmIntro()
    {
        AlarmIntroHelper.AlarmIntroListener alarmIntroListener = new AlarmIntroHelper.AlarmIntroListener()
        {
            @Override
            public void onError()
            {
                setupWeatherAudio();
            }

            @Override
            public void onComplete()
            {
                setupWeatherAudio();
            }
        };

        audioServiceController.playAlarmIntro(alarmIntroListener);
    }

    /**
     * True only while a custom alarm file from the SD card is playing once. The delayed stop task
     * then skips stopPlayAlarm, so the custom sound is not cut off.
     */
    private boolean isPlayCustom;

    /**
     * With GPS enabled, weather audio plays first, and its listener adapter is given a runnable
     * that continues with setupAudio, along with handlerWrapper. Without GPS, setupAudio runs at
     * once.
     */
    private void setupWeatherAudio()
    {
        if (alarmSetup.isUseGPS())
        {
            SimpleWeatherAudioListenerAdapter weatherListener =
                    new SimpleWeatherAudioListenerAdapter(new Runnable()
            {
                @Override
                public void run()
                {
                    setupAudio();
                }
            }, handlerWrapper);

            audioServiceController.startWeatherAudio(weatherListener);
        }
        else
        {
            setupAudio();
        }
    }

    /**
     * Chooses the alarm sound by pre-alarm type. Type 0 starts the radio and prepares a looping
     * beep; type 1 plays the custom file once or falls back to a looping beep. Any other type
     * reaches no case, so nothing here starts sound or radio.
     */
    private void setupAudio()
    {
        // Passed to prepareAlarm as its callback. When it runs, it schedules a check 5000 ms later
        // that stops the alarm sound, unless custom, and starts the radio if it is not playing,
        // but only if NeedStopAlarm is still set.
        Runnable doStopPlayAfterPrepared = new Runnable()
        {
            @Override
            public void run()
            {
                // If handlerWrapper is null, nothing is scheduled, so the alarm sound keeps
                // playing until off or snooze.
                if (handlerWrapper != null)
                {
                    handlerWrapper.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (NeedStopAlarm)
                            {
                                NeedStopAlarm = false;

                                if (!isPlayCustom)
                                {
                                    audioUiController.stopPlayAlarm();
                                }

                                // After the intro or weather audio the player is stopped in
                                // their context, which isRadioStopped does not count.
                                if (!audioServiceController.isRadioPlaying())
                                {
                                    audioServiceController.playRadio();
                                }
                            }
                        }
                    }, 5000);
                }
            }
        };

        // Reset on every call, so only a custom file that is found and played sets it.
        isPlayCustom = false;

        switch (alarmSetup.getPreAlarmType())
        {
            case 0:

                // The radio starts first. The beep is prepared without the delayed stop task; here
                // it is started by audioServiceReceiver rather than by this method.
                audioServiceController.playRadio();

                audioUiController.prepareAlarm("beep.mp3", true, null);
                audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());

                break;

            case 1:

                boolean isPlayerReady = false;

                // preparing custom sound from sd card

                if (cardUtils.isSDCardAvailable())
                {
                    // The custom file is looked up by a fixed name in the alarms directory.
                    File tmpAlarm = cardUtils.getPathToAlarmsDir(this, "preAmarm.mp3");

                    if (tmpAlarm.exists())
                    {
                        isPlayCustom = true;

                        audioUiController.prepareAlarm(tmpAlarm.getAbsolutePath(), false, doStopPlayAfterPrepared);
                        audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                        // After a successful one-shot play, isPlayerReady skips the fallback
                        // below.
                        audioUiController.playAlarmOnce();

                        isPlayerReady = true;
                    }

                }

                // Reached when there is no SD card or no file. The user sees a message and a
                // looping beep plays, with the delayed stop task attached.
                if (!isPlayerReady)
                {
                    DialogUtils.showMessageBox(this, getString(R.string.alarm_no_sd_card));

                    audioUiController.prepareAlarm("beep.mp3", true, doStopPlayAfterPrepared);
                    audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                    audioUiController.playAlarmLoop();
                }

                break;
        }
    }

    /**
     * Matches the header back button: the alarm is unset, persisted and the screen closed.
     */
    @Override
    public void onBackPressed()
    {
        alarmSetup.setAlarmSet(false);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);
        finish();
    }

    @Override
    protected void onLoad()
    {
    }

    @Override
    protected void onSave()
    {
    }

    @Override
    protected void onRestore()
    {
        // Prepares this screen's managed objects through the helper, using storageDAO.
        ObjectManagerHelper.Builder.create(this, objectManager, 2).setStorageDAO(storageDAO).prepareAll();
    }

    /**
     * The auto-close timer is cancelled only when finishing. Ads pause, ad polling and the
     * metadata receiver stop, and the wake lock is released on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (isFinishing())
        {
            testingHelper.test(104, this);

            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
        else
        {
            testingHelper.test(103, this);
        }

        adMarvelView.pause(this);

        stopAdTimer();

        adSyncController.stopMetadataReceiver(adMetadataReceiver);

        wakeUnlock();
    }

    /**
     * The ad view's start, stop and destroy calls follow the activity lifecycle.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        adMarvelView.start(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        adMarvelView.stop(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        testingHelper.test(105, this);

        adMarvelView.destroy();
    }

    /**
     * The timer is created only once per activity instance. Its task runs on the timer thread, so
     * finish is posted through handlerWrapper. The delay from getCloseAlarmDelay is taken as
     * milliseconds by Timer.schedule.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        testingHelper.test(101, this);

        if (timer == null)
        {
            // start timer to autoclose this screen
            timer = new Timer("AutoCloseAlarmTimer");
            long autoCloseDelay = StationLoaderHelper.getCloseAlarmDelay(this);
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    handlerWrapper.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ActivatedAlarmActivity.this.finish();
                        }
                    });
                }
            }, autoCloseDelay);
        }

        adMarvelView.resume(this);

        // Restarts ad polling and starts the metadata receiver, whose callback restarts the ad
        // timer again.
        startAdTimer();

        adSyncController.startMetadataReceiver(broadcastGroupAdapter, adMetadataReceiver, "ActivatedAlarmActivity, resume");
    }

    /**
     * A bright screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. Because it is not
     * reference counted, one release is enough, and the 5000 ms timeout releases it on its own
     * after five seconds.
     */
    private void wakeLock()
    {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Alarm");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(5000);
    }

    /**
     * After a release the field is null, so a second call does nothing. Once the timeout has
     * expired, isHeld is false and the call also does nothing.
     */
    private void wakeUnlock()
    {
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * A stream PLAYING update sets isRadioStarted. The update with category 40 and action 100
     * pauses the radio and loops the beep only if the stream never reported playing and the beep
     * has not started yet.
     */
    private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            int category = UiController.Category.fromIntent(intent);
            int action = UiController.Action.fromIntent(intent);

            if (category == UiController.Category.STREAM
                    && action == UiController.Action.PLAYING)
            {
                isRadioStarted = true;
            }
            else if (category == 40
                    && action == 100)
            {
                if (!isRadioStarted && !isBeepStartPlaying)
                {
                    isBeepStartPlaying = true;

                    // stop radio audio
                    audioServiceController.pauseRadio();

                    // start beep sound
                    audioUiController.playAlarmLoop();
                }
            }
        }
    };

    /**
     * Matches only the single player update action that audioServiceReceiver handles.
     */
    private IntentFilter getIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirabex.KFNZAMPlayerUi.Update");

        return intentFilter;
    }

    /**
     * Formats only the hour with the shared 12-hour pattern.
     */
    private String getHourFormatted(Calendar calendarForFormat)
    {
        return formatTimeTo12Hour.format(calendarForFormat.getTime());
    }

    /**
     * New ad metadata restarts the polling timer, which issues a request at once.
     */
    private AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver()
    {
        @Override
        public void onAdMetadata()
        {
            startAdTimer();
        }

    };

    /**
     * Does nothing while the ad properties are null. Otherwise the same parameter map is updated
     * for targeting and then passed to both the factory and the ad view's new request.
     */
    private Runnable requestAdRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (pageMasterAdProperties != null)
            {
                Map<String, Object> adParameters = pageMasterAdProperties.getParsedAdParameters();

                adSyncController.updateTargetParameters(adParameters, "ActivatedAlarmActivity, request ad without controller");
                adMarvelFactory.setAdditionalParams(adParameters);
                adMarvelView.setEnableAutoScaling(true);
                adMarvelView.setEnableFitToScreenForTablets(true);
                adMarvelView.requestNewAd(adParameters, pageMasterAdProperties.getPartnerId(), pageMasterAdProperties.getSiteId(),
                        ActivatedAlarmActivity.this);
            }
        }
    };

    /**
     * The indicator is shown and the web view hidden. The background is cast to AnimationDrawable,
     * and its start is posted to the image view so it runs after the background is in place.
     */
    private void showLoadingimage()
    {
        handlerWrapper.post(new Runnable()
        {
            @Override
            public void run()
            {
                indicatorLayout.setVisibility(View.VISIBLE);

                webView.setVisibility(View.INVISIBLE);

                indicatorImage.setBackgroundResource(R.drawable.activity_indicator_animation);

                final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImage
                        .getBackground();

                if (indicatorAnimation != null)
                {
                    indicatorImage.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            indicatorAnimation.start();
                        }
                    });
                }
            }
        });
    }

    /**
     * Stops the indicator animation if present, removes the indicator from layout and shows the
     * web view.
     */
    private void hideLoadingImage()
    {
        handlerWrapper.post(new Runnable()
        {
            @Override
            public void run()
            {
                AnimationDrawable loadingImage = (AnimationDrawable) indicatorImage.getBackground();

                if (loadingImage != null)
                {
                    loadingImage.stop();
                }

                indicatorLayout.setVisibility(View.GONE);

                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Moves the ad request from the timer thread onto handlerWrapper.
     */
    private void requestAd()
    {
        handlerWrapper.post(requestAdRunnable);
    }

    /**
     * Any existing timer is cancelled first, so at most one polling timer runs. Poll time is in
     * seconds: 30 gives a 30000 ms period, and the first request fires at once. A poll time of
     * zero or less starts nothing.
     */
    private void startAdTimer()
    {
        stopAdTimer();

        if (pageMasterAdProperties != null && pageMasterAdProperties.getPollTime() > 0)
        {

            adTimer = new Timer("ActivatedAlarm_AdTimer");

            adTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    requestAd();
                }
            }, 0, pageMasterAdProperties.getPollTime() * 1000L);
        }
    }

    /**
     * Cancelling ends the timer thread; setting the field to null lets startAdTimer create a fresh
     * one.
     */
    private void stopAdTimer()
    {
        if (adTimer != null)
        {
            adTimer.cancel();
            adTimer = null;
        }
    }

    /**
     * With a known width and height, the ad container spans the screen width with a matching
     * height. For example, a 320x50 ad on a 1080-pixel-wide screen gives ratio 0.15625 and a
     * height of 168 after truncation. Otherwise the container uses MATCH_PARENT width and
     * WRAP_CONTENT height.
     */
    private void initializeAd()
    {
        pageMasterAdProperties =
                (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
                        AdRequestProperties.class, preferences);

        int resultAdWidth;
        int resultAdHeight;

        if (pageMasterAdProperties != null && pageMasterAdProperties.getWidth() > 0 && pageMasterAdProperties.getHeight() > 0)
        {
            float adAspectRatio = (float) pageMasterAdProperties.getHeight() / pageMasterAdProperties.getWidth();
            resultAdWidth = uiCalculations.getScreenWidth();
            resultAdHeight = (int) (uiCalculations.getScreenWidth() * adAspectRatio);

        }
        else
        {
            resultAdWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ViewGroup.LayoutParams params = adMarvelContainer.getLayoutParams();
        params.width = resultAdWidth;
        params.height = resultAdHeight;

        adMarvelContainer.setLayoutParams(params);

        // The ad listener may call back off the UI thread, so both visibility changes go through
        // runOnUiThread: the container shows on a received ad and is removed on a failure.
        Runnable onReceiveAd = new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adMarvelContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        Runnable onFailedReceiveAd = new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adMarvelContainer.setVisibility(View.GONE);
                    }
                });
            }
        };

        adMarvelView.setListener(adMarvelFactory.createAdViewListener(onReceiveAd, onFailedReceiveAd,
                "ActivatedAlarmActivity"));

        // The ad view fills whatever size the container was given above.
        adMarvelView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adMarvelView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
