/*
 * Starts the app process and wires up its process-wide services. onCreate sets up logging, starts
 * the tester service accessor, schedules a repeating background timer and registers a broadcast
 * receiver. It then builds the injector's objects, moves stored data from temp storage into files,
 * and reads Config properties to choose which optional modules to add to ApplicationModuleFactory
 * and initialize. A default uncaught-exception handler records the crash, closes the logs and
 * passes a copy of the exception, with the last saved log lines added, to the handler that was
 * installed before it. onTerminate releases the receiver, the timer and the tester service that
 * onCreate set up.
 */
package com.mirabex.tunekast3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.auto.AndroidAutoConnectedReceiver;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.auto.MediaMenuItem;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdMarvelHolder;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.ContextGetter;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.StringUtils;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

public class Application extends MultiDexApplication implements ContextGetter {
	/**
	 * Static and mutable. It decides whether onCreate fetches a LogCollector and whether the crash
	 * handler saves a log, and it is also stored in preferences as SHARED_IS_DEBUG.
	 */
	public static boolean DEBUG_LOG = true;
	/**
	 * Passed to LogCollector.saveLog on a crash, and only when DEBUG_LOG is true.
	 */
	public static boolean WRITE_HPROF = false;

	public static final String packageName = "com.mirabex.KFNZAM";

	/**
	 * Created in onCreate, and cancelled and set to null in onTerminate.
	 */
	private Timer periodicActionsTimer;

	/**
	 * 1000 * 60 * 2 = 120000 ms, or two minutes. It is used both as the first delay and as the
	 * repeat period of periodicActionsTimer.
	 */
	public static final long PERIODIC_ACTION_TIMEOUT = 1000 * 60 * 2;

	private LogCollector logCollector;
	/**
	 * The handler that ourHandler forwards crashes to. It is captured when ourHandler is created
	 * and replaced in setOurUncaughtedExceptionsHandlerBeforeCurrent.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	private Thread.UncaughtExceptionHandler ourHandler;
	/**
	 * Created with the instance, so onTerminate can unregister the same object that onCreate
	 * registered.
	 */
	private AndroidAutoConnectedReceiver androidAutoConnectedReceiver = new AndroidAutoConnectedReceiver();

	static {
		// Runs once when the class is loaded, before any instance's onCreate.
		MediaPlayerService.initializeStaticValues(packageName);
	}

	/**
	 * Startup order matters here: logging first, then the timer and receiver, then the injector
	 * objects, then the storage migration, then the crash handler, and finally the config-driven
	 * modules.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Kept for the SHARED_IS_DEBUG write further down.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// LogFactory has to get its context getter before configure() is called. Every later
		// LogFactory.get() call depends on this.
		LogFactory.setContextGetter(this);
		LogFactory.configure();
		LogFactory.get().i(Application.class, "----------------------------");
		LogFactory.get().i(Application.class, "\t\t\tStart application");
		LogFactory.get().i(Application.class, "----------------------------");

		// Every flag starts as false. A feature becomes true only when its property is present,
		// non-empty and parses as "true".
		boolean isSupportUrbanAirship = false;
		boolean isSupportComScore = false;
		boolean isSupportOmniture = false;
		boolean isSupportedTesting = false;
		boolean isSupportParse = false;
		boolean isSupportNielsen = false;
		boolean isSupportHockeyApp = false;
		boolean isSupportAdIdProvider = false;
		boolean isSupportFreckle = false;
		boolean isSupportOneAudience = false;


		// The context is handed over before start() is called.
		TesterServiceAccessor.get().setAppContext(this);
		TesterServiceAccessor.get().start();
		// Cancels any timer left over from an earlier call, so only one timer schedules
		// periodicActions.
		if (periodicActionsTimer != null) {
			periodicActionsTimer.cancel();
		}
		periodicActionsTimer = new Timer("AppPeriodicActions");

		// The task runs on the timer's own thread, not the main thread. The first run is after two
		// minutes, and it repeats every two minutes after that.
		periodicActionsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				periodicActions();
			}
		}, PERIODIC_ACTION_TIMEOUT, PERIODIC_ACTION_TIMEOUT);

		// Registered with this action string here and unregistered in onTerminate.
		registerReceiver(androidAutoConnectedReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));

		// The storage migration below asks the injector for StorageDAO, and this step runs first.
		preloadSingletonObjects();

		upgradeStorageFromPreviousVersion();

		// logCollector is assigned only in this branch, and the crash handler reads it only under
		// the same flag. commit() writes the preference before it returns.
		if (DEBUG_LOG) {
			logCollector = RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
			prefs.edit().putBoolean("SHARED_IS_DEBUG", true).commit();
		} else {
			prefs.edit().putBoolean("SHARED_IS_DEBUG", false).commit();
		}
		// createHandlerForUncaughtExceptions stores the current default as previousHandler and
		// builds ourHandler. If the order were reversed, ourHandler would still be null when it is
		// installed.
		createHandlerForUncaughtExceptions();
		Thread.setDefaultUncaughtExceptionHandler(ourHandler);


		Config config = RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
		ApplicationModuleFactory factory =
				RoboGuice.getBaseApplicationInjector(this).
						getInstance(ApplicationModuleFactory.class);

		String youtubeDeveloperKey = config.getProperty("youtubeDeveloperKey");
		YoutubeChannelActivity.storeYoutubeDeveloperKey(this, youtubeDeveloperKey);

		String youtubeTestChannel = config.getProperty("youtubeTestChannel");
		YoutubeChannelActivity.storeYoutubeTestChannel(this,youtubeTestChannel);

		// Boolean.valueOf is true only for "true", ignoring case, so a value such as "yes" or "1"
		// leaves the flag false. A missing or empty property also leaves it false.
		String support = config.getProperty("supportUrbanAirship");
		if (StringUtils.isNotEmpty(support)) {
			isSupportUrbanAirship = Boolean.valueOf(support);
		}
		String supportParse = config.getProperty("supportParse");
		if (StringUtils.isNotEmpty(supportParse)) {
			isSupportParse = Boolean.valueOf(supportParse);
		}

		// The variable support is reused. This module's three settings are read whenever the
		// property is non-empty, even when its value is false.
		support = config.getProperty("supportComScore");
		String customerC2 = "";
		String key = "";
		String appName = "";
		if (StringUtils.isNotEmpty(support)) {
			isSupportComScore = Boolean.valueOf(support);
			customerC2 = config.getProperty("comScoreCustomerC2");
			key = config.getProperty("comScorePublisherSecret");
			appName = config.getProperty("comScoreAppName");
		}

		support = config.getProperty("supportOmniture");
		String omnitureRsid = "";
		String omnitureServer = "";
		if (StringUtils.isNotEmpty(support)) {
			isSupportOmniture = Boolean.valueOf(support);
			if (isSupportOmniture) {
				omnitureRsid = config.getProperty("omnitureRsid");
				omnitureServer = config.getProperty("omnitureServer");
			}
		}

		String supportNielsen = config.getProperty("supportNielsen");
		String appId = "";
		String stationType = "";
		// Stays false unless the module is enabled and its debug property is non-empty.
		Boolean nielsenDebug = false;
		if (StringUtils.isNotEmpty(supportNielsen)) {
			isSupportNielsen = Boolean.valueOf(supportNielsen);
			if (isSupportNielsen) {
				appId = config.getProperty("nielsenAppId");
				stationType = config.getProperty("nielsenStationType");
				String debug = config.getProperty("nielsenDebug");
				if (!TextUtils.isEmpty(debug)) {
					nielsenDebug = Boolean.valueOf(debug);
				}
			}
		}
		String supportHockeyApp = config.getProperty("supportHockeyApp");
		String hockeyAppId = "";
		if (StringUtils.isNotEmpty(supportHockeyApp)) {
			isSupportHockeyApp = Boolean.valueOf(supportHockeyApp);
			if (isSupportHockeyApp) {
				hockeyAppId =	config.getProperty("hockeyAppId");
			}
		}
		String supportOneAudience = config.getProperty("supportOneAudience");
		String oneAudiencePublisherId = "";
		if (StringUtils.isNotEmpty(supportOneAudience)) {
			isSupportOneAudience = Boolean.valueOf(supportOneAudience);
			if (isSupportOneAudience) {
				oneAudiencePublisherId = config.getProperty("oneAudienceAppKey");
			}
		}

		String supportAdIdProvider = config.getProperty("supportAdIdProvider");
		if (StringUtils.isNotEmpty(supportAdIdProvider)) {
			isSupportAdIdProvider = Boolean.valueOf(supportAdIdProvider);
		}


		// These ids are read only when the module is enabled. Otherwise empty strings remain, but
		// they are never used.
		String parseAppId = "";
		String clientId = "";
		if (isSupportParse) {
			parseAppId = config.getProperty("parseAppId");
			clientId = config.getProperty("parseClientId");
		}

		String supportFreckle = config.getProperty("supportFreckle");
		if (StringUtils.isNotEmpty(supportFreckle)) {
			isSupportFreckle = Boolean.valueOf(supportFreckle);
		}


		// Stays null unless testing is enabled, and it is then passed to the Testing module's
		// initialize.
		String properties = null;
		String supportTesting = config.getProperty("supportTesting");
		if (StringUtils.isNotEmpty(supportTesting)) {
			isSupportedTesting = Boolean.valueOf(supportTesting);
			if (isSupportedTesting) {
				properties = config.getProperty("testingProperties");

				String latitude =
						config.getProperty("fakeLatitude");

				String longitude =
						config.getProperty("fakeLongitude");
				// The coordinates are passed on as raw property strings and may be null if the
				// properties are absent.
				TestingHelper.setFakeLocation(latitude, longitude);

			}
		}

		// The unnumbered key is added untrimmed. Then GoogleAnalyticsId0 through
		// GoogleAnalyticsId9 are checked and added trimmed. For example, setting GoogleAnalyticsId
		// and GoogleAnalyticsId3 adds two ids, and at most eleven are added in one run.
		String gaId = config.getProperty("GoogleAnalyticsId");
		if (!TextUtils.isEmpty(gaId)) {
			GoogleAnalytics.GA_TRACKING_IDS.add(gaId);
		}
		for (int i=0; i<10; i++) {
			gaId=config.getProperty("GoogleAnalyticsId"+i);
			if (!TextUtils.isEmpty(gaId)) {
				GoogleAnalytics.GA_TRACKING_IDS.add(gaId.trim());
			}
		}


		String gaSend = config.getProperty("sendGAHitsImmediately");
		String gaPeriod = config.getProperty("GAUpdatePeriod");

		// gaSendHits and gaUpdatePeriod stay null when their property is empty or absent, and null
		// is what reaches GoogleAnalytics.initialize.
		Boolean gaSendHits = null;
		if (!TextUtils.isEmpty(gaSend)) {
			try {
				gaSendHits = Boolean.parseBoolean(gaSend);
			} catch (Exception e) {
			}
		}

		Integer gaUpdatePeriod = null;
		if (!TextUtils.isEmpty(gaPeriod)) {
			try {
				// A value such as "abc" or "2.5" throws NumberFormatException. It is caught, and
				// gaUpdatePeriod stays null.
				gaUpdatePeriod = Integer.parseInt(gaPeriod);
			} catch (Exception e) {
			}
		}
		// Any Throwable is caught, so a failure in analytics setup does not stop onCreate from
		// initializing the modules below.
		try {
			log(Application.class, "initialize Google analytics");
			GoogleAnalytics.initialize(this, gaSendHits, gaUpdatePeriod);
		} catch (Throwable t) {
			log(Application.class, "Can`t initialize Google analytics, reson:" + t);
		}

		// Each module block follows the same steps: add the module by name, look it up, then
		// initialize it with its own arguments. If any of these throws, the module is removed
		// again, so the factory keeps no entry that failed to initialize, and the next block still
		// runs.
		if (isSupportUrbanAirship) {
			try {
				log(Application.class, "initialize module: UrbanAirship");
				factory.addModule("UrbanAirship");
				factory.getModule("UrbanAirship").initialize(getApplicationContext(), this);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: UrbanAirship reson:" + t);
				factory.removeModule("UrbanAirship");
			}
		} else {
			log(Application.class, "module not used: UrbanAirship");
		}

		if (isSupportComScore) {
			try {
				log(Application.class, "initialize module: ComScore");
				factory.addModule("ComScore");
				factory.getModule("ComScore").initialize(getApplicationContext(),
						customerC2, key, appName);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: ComScore reson:" + t);
				factory.removeModule("ComScore");
			}
		} else {
			log(Application.class, "module not used: ComScore");
		}

		if (isSupportOmniture) {
			try {
				log(Application.class, "initialize module: Omniture");
				factory.addModule("Omniture");
				factory.getModule("Omniture").
						initialize(getApplicationContext(), omnitureRsid, omnitureServer);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: Omniture reson:" + t);
				factory.removeModule("Omniture");
			}
		} else {
			log(Application.class, "module not used: Omniture");
		}

		if (isSupportParse) {
			try {
				log(Application.class, "initialize module: Parse");
				factory.addModule("Parse");
				factory.getModule("Parse").initialize(getApplicationContext(),
						parseAppId, clientId);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: Parse reson:" + t);
				factory.removeModule("Parse");
			}
		} else {
			log(Application.class, "module not used: Parse");
		}
		if (isSupportNielsen) {
			try {
				log(Application.class, "initialize module: Nielsen");
				factory.addModule("Nielsen");
				factory.getModule("Nielsen").initialize(appId, stationType, nielsenDebug);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: Nielsen reson:" + t);
				factory.removeModule("Nielsen");
			}
		} else {
			log(Application.class, "module not used: Nielsen");
		}
		if (isSupportHockeyApp) {
			try {
				log(Application.class, "initialize module: HockeyApp");
				factory.addModule("HockeyApp");
				factory.getModule("HockeyApp").initialize(hockeyAppId, this);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: HockeyApp reson:" + t);
				factory.removeModule("HockeyApp");
			}
		} else {
			log(Application.class, "module not used: HockeyApp");
		}
		if (isSupportAdIdProvider) {
			try {
				// The store property is read inside the try, so a failure there also leads to the
				// module being removed.
				String store = config.getProperty("store");
				log(Application.class, "initialize module: AdIdProvider");
				factory.addModule("AdIdProvider");
				factory.getModule("AdIdProvider").initialize(store);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: AdIdProvider reson:" + t);
				factory.removeModule("AdIdProvider");
			}
		} else {
			log(Application.class, "module not used: AdIdProvider");
		}

		if (isSupportFreckle) {
			try {
				String appKey = config.getProperty("freckleKey");
				log(Application.class, "initialize module: Freckle");
				factory.addModule("Freckle");
				// getContext() returns the application context, the same value the other blocks
				// pass directly.
				factory.getModule("Freckle").initialize(getContext(), appKey);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: Freckle reson:" + t);
				factory.removeModule("Freckle");
			}
		} else {
			log(Application.class, "module not used: Freckle");
		}

		if (isSupportOneAudience) {
			try {
				log(Application.class, "initialize module: OneAudience");
				factory.addModule("OneAudience");
				factory.getModule("OneAudience").initialize(getApplicationContext(),
						oneAudiencePublisherId);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: OneAudience reson:" + t);
				factory.removeModule("OneAudience");
			}
		} else {
			log(Application.class, "module not used: One Audience");
		}

		// The Testing module is handled last, using the properties string read above.
		if (isSupportedTesting) {
			try {
				log(Application.class, "initialize module: Testing");
				factory.addModule("Testing");
				factory.getModule("Testing").initialize(getApplicationContext(),
						properties);
			} catch (Throwable t) {
				log(Application.class, "Can`t initialize or get module: Testing reson:" + t);
				factory.removeModule("Testing");
			}
		} else {
			log(Application.class, "module not used: Testing");
		}
	}

	/**
	 * For each key, data is copied from temp into files only when files lack the key and temp has
	 * it. An entry already in files is never overwritten, so once the copy has happened, later
	 * launches skip it.
	 */
	private void upgradeStorageFromPreviousVersion() {
		StorageDAO dao = RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);

		log(Application.class, "upgradeStorageFromPreviousVersion");
		if (!dao.hasInFiles("TrafficEditorData")) {
			log(Application.class, "TrafficEditorData not found in files");
			if (dao.hasInTemp("TrafficEditorData")) {
				log(Application.class, "TrafficEditorData found in temp");

				TrafficMaster master = dao.restoreDataFromTemp(TrafficMaster.class, "TrafficEditorData");
				log(Application.class, "TrafficEditorData read from temp" + (master==null ? "<null>" : master));

				dao.backupDataToFiles("TrafficEditorData", master);
				log(Application.class, "TrafficEditorData saved to files");
			}
		}

		// Collects the temp keys matching "StationProfile.*". Each one is then migrated separately
		// under the same copy rule.
		ArrayList<String> stationProfileKeys = dao.getKeysInTemp("StationProfile.*", 0);
		for (String stationProfileKey : stationProfileKeys) {
			log(Application.class, "found stationProfile key in temp: " + stationProfileKey);
			if (!dao.hasInFiles(stationProfileKey)) {
				log(Application.class, stationProfileKey + " not found in files");
				if (dao.hasInTemp(stationProfileKey)) {
					log(Application.class, stationProfileKey + " found in temp");


					StationProfile
							profile = dao.restoreDataFromTempWithParam(StationProfile.class, stationProfileKey, false);
					log(Application.class, stationProfileKey + " read from temp" + (profile==null ? "<null>" : profile));


					dao.backupDataToFiles(stationProfileKey, profile);
					log(Application.class, stationProfileKey + " saved to files");
				}
			}
		}

		if (!dao.hasInFiles("AUTO_MENU_STORAGE")) {
			log(Application.class, "AUTO_MENU_STORAGE not found in files");
			if (dao.hasInTemp("AUTO_MENU_STORAGE")) {
				log(Application.class, "AUTO_MENU_STORAGE found in temp");

				// Read back as a serialized object and cast to MediaMenuItem before being written
				// back to files as a serialized object.
				MediaMenuItem
						menu = (MediaMenuItem) dao.restoreSerializableFromTemp("AUTO_MENU_STORAGE");
				log(Application.class, "AUTO_MENU_STORAGE read from temp" + (menu==null ? "<null>" : menu));

				dao.backupSerializableToFiles("AUTO_MENU_STORAGE", menu);
				log(Application.class, "AUTO_MENU_STORAGE saved to files");
			}
		}
	}

	/**
	 * Called from the timer thread every two minutes. It first lets the tester service restart if
	 * needed, then checks the logger setup.
	 */
	private void periodicActions() {
		TesterServiceAccessor.get().checkAndStartService();
		checkLoggerAndTesting();
	}

	/**
	 * Acts only when the tester service is connected and has debug enabled. If the unencrypted
	 * file logger is off, it enables it, saves the config, then closes and reconfigures LogFactory
	 * so the change takes effect. Once that logger is on, later runs do nothing.
	 */
	private void checkLoggerAndTesting() {
		if (TesterServiceAccessor.get().connected() && TesterServiceAccessor.get().isDebugEnabled()) {
			LogFactory.ConfigurationHelper h = new LogFactory.ConfigurationHelper();

			if (!h.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT)) {
				LogFactory.get().i(Application.class, "-------- Stop loggers, enable save to file and restart --------");
				h.enableLogger(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
				h.saveConfig();
				LogFactory.get().close();
				LogFactory.configure();
			}
		}
	}

	/**
	 * Writes each message both to LogFactory and to the Android log. The Android tag is the
	 * class's simple name, or "(no class)" when cls is null.
	 */
	private void log(Class cls, String message) {
		LogFactory.get().i(cls, message);
		if (cls!=null) {
			Log.d(cls.getSimpleName(), message);
		} else {
			Log.d("(no class)", message);
		}
	}


	/**
	 * Reinstalls ourHandler if something else has replaced it, and keeps the replacing handler as
	 * previousHandler so the chain goes on. Nothing changes when ourHandler is already the
	 * default, so ourHandler never becomes its own previous handler, which would make it call
	 * itself.
	 */
	public void setOurUncaughtedExceptionsHandlerBeforeCurrent() {
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

		if (currentHandler != ourHandler) {
			previousHandler = currentHandler;
			Thread.setDefaultUncaughtExceptionHandler(ourHandler);
		}
	}

	private void createHandlerForUncaughtExceptions() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Reads logCollector, previousHandler and the static flags when a crash happens, not when
		// the handler is created.
		ourHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread, final Throwable ex) {
				Log.e(Application.this.getPackageName(), "Unhandled exception", ex);

				// Clears the running-instance marker and mainActivityRunning before control passes
				// on.
				MirabexAppUtils.setRunningInstance(Application.this.getApplicationContext(),
						false);
				MainActivity.mainActivityRunning = false;

				if (DEBUG_LOG) {
					Log.e(Application.this.getPackageName(), "Unhandled exception", ex);
					logCollector.saveLog(WRITE_HPROF);
				}

				// The resource id R.layout.main_screen is used as the notification id to cancel.
				NotificationManager manager = (NotificationManager)
						getSystemService(NOTIFICATION_SERVICE);
				if (manager != null) {
					manager.cancel(R.layout.main_screen);
				}

				LogFactory.get().e(Application.class, "---------------");
				LogFactory.get().e(Application.class, "    !CRASH!");
				LogFactory.get().e(Application.class, "Uncaught Exception", ex);
				// LogFactory is closed before the previous handler gets the crash. When
				// previousHandler is null, the handler returns after this.
				LogFactory.get().close();

				if (previousHandler != null) {
					Throwable crashedException = null;
					try {
						com.axhive.logging.Log slLogger = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
						// re-create the crash with the last saved log lines appended to its message
						if (slLogger != null && slLogger instanceof SaveLastLogger) {
							// Constructors are tried in order: first (String, Throwable), then
							// (String), and otherwise a plain Throwable that wraps ex. For
							// example, an IllegalStateException is rebuilt with ex as its cause. A
							// NullPointerException has no public (String, Throwable) constructor,
							// so it is rebuilt through (String), with the message "null\nlogs:\n"
							// followed by the logs when the original message is null.
							String log = ((SaveLastLogger) slLogger).getLastLogs();
							Class<?> cls = ex.getClass();
							Constructor<?> constructor = null;
							try {
								constructor = cls.getConstructor(String.class, Throwable.class);
							} catch (Throwable ttt) {
							}
							if (constructor == null) {
								try {
									constructor = cls.getConstructor(String.class);
								} catch (Throwable ttt) {
								}
								if (constructor != null) {
									crashedException = (Throwable)
											constructor.newInstance(ex.getMessage() + "\nlogs:\n" + log);
								} else {
									crashedException = new Throwable(ex.getMessage() + "\nlogs:\n" + log, ex);
								}
							} else {
								crashedException = (Throwable)
										constructor.newInstance(ex.getMessage() + "\nlogs:\n" + log, ex);
							}
							// The original stack trace is copied, so the forwarded exception
							// points at the frames that failed, not at this handler.
							crashedException.setStackTrace(ex.getStackTrace());
						}
					} catch (Throwable t) {
						// If anything here throws, such as a constructor failing, crashedException
						// is reset, and the original ex is forwarded instead. ex is also forwarded
						// when the SAVE_LAST logger is missing or is not a SaveLastLogger.
						crashedException = null;
					}
					if (crashedException != null) {
						previousHandler.uncaughtException(thread,
								crashedException);
					} else {
						previousHandler.uncaughtException(thread, ex);
					}
				}
			}
		};
	}

	/**
	 * Asks the base injector for each listed type so they are built during startup, and the
	 * returned instances are discarded. AtlasCache is requested under three separate names, each
	 * its own key.
	 */
	private void preloadSingletonObjects() {
		RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManager.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManagerHelper.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(ParserFactory.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(MediaServiceFacade.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(AudioServiceController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(AudioUiController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(LocationProvider.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(AdMarvelHolder.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(InterstitialController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(AdSyncController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(MirabexHttpUtils.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named
				("podcasts_playlist")));
		RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named
				("current_master")));

		RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named
				("titles")));
		RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(UiCalculations.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(EpisodeHistoryController.class);
		RoboGuice.getBaseApplicationInjector(this).getInstance(AdMarvelRequestController.class);


		// AutoHelper is requested only on API level 21 or higher.
		if (Build.VERSION.SDK_INT >= 21) {
			RoboGuice.getBaseApplicationInjector(this).getInstance(AutoHelper.class);
		}
	}

	/**
	 * Implements ContextGetter for LogFactory by returning the application context.
	 */
	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}

	/**
	 * Android calls onTerminate only in emulated process environments, not on production devices.
	 * This method undoes the receiver, timer and tester-service setup done in onCreate.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(androidAutoConnectedReceiver);
		MirabexAppUtils.setRunningInstance(this.getApplicationContext(), false);
		MainActivity.mainActivityRunning = false;

		LogFactory.get().close();
		// Setting the field to null means a second call skips the cancel.
		if (periodicActionsTimer != null) {
			periodicActionsTimer.cancel();
			periodicActionsTimer = null;
		}

		TesterServiceAccessor.get().stop();
	}

}
