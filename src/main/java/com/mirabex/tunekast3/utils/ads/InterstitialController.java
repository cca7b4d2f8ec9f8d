package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Video interstitials: asks the ad service for one and reports its progress to an
 * AdStatusListener, and while the poll timer runs, asks the screen in front for one every
 * adInterstitialShowDelay seconds (ACTION_REQUEST_INTERSTITIAL, see BaseAdActivity). prefs() keeps
 * the interstitial settings the station profile gives.
 */
@Singleton
public class InterstitialController {
	public static final String ACTION_REQUEST_INTERSTITIAL = "com.mirabex.KFNZAM.requestInterstitial";
	public static final String EXTRA_WHO = "who";

	@Inject private StorageDAO storageDAO;
	@Inject private AdMarvelRequestController requestController;

	private Context context;
	private SharedPreferences preferences;
	/**
	 * Prefs and Value are inner classes, so they read and write this controller's preferences
	 * file.
	 */
	private Prefs prefs = new Prefs();
	private Timer pollTimer;
	private long resumeTime;

	@Inject
	public InterstitialController(Application application) {
		context = application;
		preferences = application.getSharedPreferences("InterstitialController", Context.MODE_PRIVATE);
	}

	public Prefs prefs() {
		return prefs;
	}

	/**
	 * Requests an interstitial for the screen. While it shows (5) a pause of the screen is not a
	 * move to background.
	 */
	public void createInterstitial(String tag, Activity activity, Map<String, Object> targetParams, String partnerId,
			String siteId, final AdStatusListener listener) {
		AdStatusListener statusListener = new AdStatusListener() {
			@Override
			public int onStatusChanged(int status, Object... args) {
				if (status == Status.STARTED) {
					// Marked before the caller's listener hears the status, so the mark already
					// holds when that listener runs.
					MirabexAppUtils.setShowingAd(true, context);
				}
				// The caller's answer is passed back unchanged, so it alone decides whether a
				// received ad displays.
				return listener.onStatusChanged(status, args);
			}
		};
		requestController.requestInterstitial(tag, activity, targetParams, partnerId, siteId, statusListener);
	}

	/** the app is in front again (see skipInterstitialAfterBackground) */
	public void resume(Context context) {
		resumeTime = System.currentTimeMillis();
	}

	/**
	 * @param immediately the first request goes out now, not after one period
	 * @param afterBackground the app comes back from background (as resume)
	 */
	public synchronized void startPollTimer(boolean immediately, boolean afterBackground) {
		// Any running timer is cancelled first, so at most one timer polls.
		stopPollTimer();
		if (afterBackground) {
			resumeTime = System.currentTimeMillis();
		}
		// A delay that is 0, unset or not a number starts no timer, so polling stays off. For
		// example, a delay of 90 gives a period of 90,000 ms.
		long period = prefs.adInterstitialShowDelay().getLong() * 1000L;
		if (period > 0) {
			pollTimer = new Timer("InterstitialPollTimer");
			pollTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					poll();
				}
			}, immediately ? 0 : period, period);
		}
	}

	public synchronized void stopPollTimer() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	private void poll() {
		// The first poll period after an ad video, or after coming back from background, may be
		// left without an interstitial.
		long now = System.currentTimeMillis();
		long period = prefs.adInterstitialShowDelay().getLong() * 1000L;
		// && binds tighter than ||, so each skip flag is paired with its own window. For example,
		// with a 60,000 ms period, an ad video shown 20,000 ms ago skips this poll.
		if (prefs.skipInterstitialAfterVideo().getBoolean() && now - prefs.showAdVideo().getLong() < period
				|| prefs.skipInterstitialAfterBackground().getBoolean() && now - resumeTime < period) {
			LogFactory.get().i(InterstitialController.class, "Poll: interstitial skipped");
			return;
		}
		Intent intent = new Intent(ACTION_REQUEST_INTERSTITIAL);
		intent.putExtra(EXTRA_WHO, "InterstitialPollTimer");
		// A local broadcast, heard only by receivers registered in this process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** the interstitial settings */
	public class Prefs {
		/** time of the last ad video shown; set() stores now */
		public Value showAdVideo() {
			return new Value("SHARED_AD_VIDEO_SHOWED_TIME");
		}

		/** seconds between polled interstitials */
		public Value adInterstitialShowDelay() {
			return new Value("SHARED_AD_INTERSTITIAL_SHOW_DELAY");
		}

		/** no interstitial in the first poll period after an ad video */
		public Value skipInterstitialAfterVideo() {
			return new Value("SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO");
		}

		/** no interstitial in the first poll period after coming back from background */
		public Value skipInterstitialAfterBackground() {
			return new Value("SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND");
		}

		/** seconds in background after which the preroll video plays again */
		public Value adVideoRestartDelay() {
			return new Value("SHARED_AD_VIDEO_RESTART_DELAY");
		}

		public Value enabledAdAudioVideo() {
			return new Value("SHARED_ENABLED_AD_AUDIO_VIDEO");
		}

		/** the preroll video ad of the station (stored with the profile), null when it has none */
		public AdInterstitialData loadPageMasterAdVideoData() {
			AdInterstitialData data = storageDAO.restoreData(AdInterstitialData.class);
			// restoreData gives a new instance when nothing is stored, so an entry without a site
			// id counts as none, not only null.
			if (data == null || TextUtils.isEmpty(data.getSiteId())) {
				return null;
			}
			return data;
		}
	}

	/** one stored setting */
	public class Value {
		private final String key;

		private Value(String key) {
			this.key = key;
		}

		public void set() {
			set(System.currentTimeMillis());
		}

		public void set(Object value) {
			// Every setting is kept as a string, so numbers and booleans are stored alike.
			preferences.edit().putString(key, String.valueOf(value)).commit();
		}

		/** the value as a number, 0 when not set or not a number */
		public long getLong() {
			try {
				// Parsed as a double and truncated, so "2.9" reads as 2.
				return (long) Double.parseDouble(preferences.getString(key, "0"));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public boolean getBoolean() {
			// Only "true", in any letter case, reads as true. Unset or any other text reads as
			// false.
			return Boolean.parseBoolean(preferences.getString(key, "false"));
		}
	}
}
