package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The station selection and the per-station values kept in the default preferences.
 */
public class StationLoaderHelper {
	/**
	 * The StorageDAO key of the master station profile, and the default of
	 * getLastStationProfileKey.
	 */
	public static final String MASTER_STATION_PROFILE_KEY = "StationProfile_Master";
	/** How long the ringing alarm screen stays open when nobody touches it. */
	public static final long DEFAULT_CLOSE_ALARM_DELAY = 30 * 60 * 1000;

	private static final String LAST_STATION_PROFILE_URL = "SHARED_LAST_STATION_PROFILE_URL";
	private static final String LAST_STATION_PROFILE_KEY = "SHARED_LAST_STATION_PROFILE_KEY";
	private static final String CALL_SIGN = "SHARED_CALL_SIGN";
	private static final String MULTISTATION_CALL_SIGN = "SHARED_MULTISTATION_CALL_SIGN";
	private static final String STATION_GROUP_NAME = "SHARED_STATION_GROUP_NAME";
	private static final String STATION_STREAM_URL_SRC = "SHARED_STATION_STREAM_URL_SRC";
	private static final String ALARM_INTRO_URL = "SHARED_ALARM_INTRO_URL";
	private static final String PREROLL_AUDIO_URL = "SHARED_PREROLL_AUDIO_URL";
	private static final String CLOSE_ALARM_DELAY = "SHARED_CLOSE_ALARM_DELAY";
	private static final String APP_STARTED_BEFORE = "SHARED_APP_STARTED_BEFORE";

	/**
	 * Cached for the life of the process. Without the cache, the flag written by the first call
	 * would turn later calls in this same run to false.
	 */
	private static Boolean firstStart = null;

	/**
	 * True during the whole first run of the app after its install; false in every later run.
	 */
	public static synchronized boolean isFirstStart(Context context) {
		if (firstStart == null) {
			SharedPreferences preferences = prefs(context);
			firstStart = !preferences.getBoolean(APP_STARTED_BEFORE, false);
			// Written at once with a synchronous commit, so every later process reads false. This
			// run keeps the cached true.
			preferences.edit().putBoolean(APP_STARTED_BEFORE, true).commit();
		}
		return firstStart;
	}

	/**
	 * @return the URL of the station profile last chosen, "" for the master profile of the config
	 */
	public static String getLastStationProfileUrl(Context context) {
		return prefs(context).getString(LAST_STATION_PROFILE_URL, "");
	}

	/**
	 * Storing "" selects the master profile again (see getLastStationProfileUrl).
	 */
	public static void setLastStationProfileUrl(Context context, String url) {
		putString(context, LAST_STATION_PROFILE_URL, url);
	}

	/**
	 * @return the StorageDAO key the chosen station profile is kept under
	 */
	public static String getLastStationProfileKey(Context context) {
		return prefs(context).getString(LAST_STATION_PROFILE_KEY, MASTER_STATION_PROFILE_KEY);
	}

	public static void setLastStationProfileKey(Context context, String key) {
		putString(context, LAST_STATION_PROFILE_KEY, key);
	}

	public static String getCallSign(Context context) {
		return prefs(context).getString(CALL_SIGN, "");
	}

	public static void setCallSign(Context context, String callSign) {
		putString(context, CALL_SIGN, callSign);
	}

	public static void setMultistationCallSign(Context context, String callSign) {
		putString(context, MULTISTATION_CALL_SIGN, callSign);
	}

	public static void setStationGroupName(Context context, String groupName) {
		putString(context, STATION_GROUP_NAME, groupName);
	}

	public static void setStationStreamUrlSrc(Context context, String streamUrlSrc) {
		putString(context, STATION_STREAM_URL_SRC, streamUrlSrc);
	}

	public static String getAlarmIntroUrl(Context context) {
		return prefs(context).getString(ALARM_INTRO_URL, "");
	}

	public static void setAlarmIntroUrl(Context context, String url) {
		putString(context, ALARM_INTRO_URL, url);
	}

	public static String getPrerollAudioUrl(Context context) {
		return prefs(context).getString(PREROLL_AUDIO_URL, "");
	}

	public static void setPrerollAudioUrl(Context context, String url) {
		putString(context, PREROLL_AUDIO_URL, url);
	}

	/**
	 * @return the auto-close delay of the ringing alarm screen, in ms
	 */
	public static long getCloseAlarmDelay(Context context) {
		// Stored as a long. The default 30 * 60 * 1000 ms is 30 minutes.
		return prefs(context).getLong(CLOSE_ALARM_DELAY, DEFAULT_CLOSE_ALARM_DELAY);
	}

	/**
	 * commit writes synchronously, so the next read sees the value. It blocks the calling thread
	 * until the write is done.
	 */
	private static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
