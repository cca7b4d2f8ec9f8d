/*
 * Drives an optional ad view from the activity lifecycle: each hook forwards to the AdMarvelView
 * when a subclass supplies one. Banner polling runs on a java.util.Timer whose task posts
 * requestAdBanner to the handler. The banner settings are read in initializeAdBanner, and until
 * then the timer does nothing. Interstitial requests arrive as a broadcast registered in onCreate
 * and are shown only while the player is stopped.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the screens that carry ads. The banner (getAdMarvelView inside getAdBannerContainer) is
 * requested every pollTime seconds of createAdBannerProperties while the screen is in front, and
 * again on each stream metadata (getAdMetadataReceiver). A polled interstitial
 * (InterstitialController.ACTION_REQUEST_INTERSTITIAL) is shown only while the player is stopped.
 */
public abstract class BaseAdActivity extends BaseActivity {
	/** the banner settings of the page master, JSON in the default preferences */
	public static final String SHARED_PAGE_MASTER_AD_PROPERTIES = "SHARED_PAGE_MASTER_AD_PROPERTIES";

	@Inject protected SmartLog logger;
	@Inject protected AdSyncController adSyncController;
	@Inject protected InterstitialController interstitialController;
	@Inject protected AudioServiceController audioServiceController;
	@Inject protected UiManager uiManager;
	@Inject protected UiCalculations uiCalculations;

	/**
	 * Null when no polling loop runs; each start replaces it.
	 */
	protected Timer adBannerTimer;
	/**
	 * Set only by initializeAdBanner, so polling is skipped before that call.
	 */
	private AdRequestProperties adBannerProperties;

	private AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
		@Override
		public void onAdMetadata() {
			// Restarts polling with no delay, so a banner is requested at once and the period
			// counts from now.
			startAdBannerTimer(0, getMyName() + ": ad metadata");
		}
	};

	private BroadcastReceiver interstitialRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null ad sync makes the request use the current targeting.
			requestAdInterstitial(null, intent.getStringExtra(InterstitialController.EXTRA_WHO));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate rather than onResume, so requests are heard outside the resumed
		// period too; isPlayerStopped gates what is shown.
		adSyncController.registerMetadataReceiverForActivity(broadcastGroupAdapter);
		broadcastManager.getAndRegister(broadcastGroupAdapter, interstitialRequestReceiver,
				new IntentFilter(InterstitialController.ACTION_REQUEST_INTERSTITIAL));
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Screens without an ad view return null, and each lifecycle hook checks for that.
		if (getAdMarvelView() != null) {
			getAdMarvelView().start(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resume();
	}

	/** runs on every onResume; starts the banner */
	protected void resume() {
		interstitialController.resume(getApplicationContext());
		if (getAdMarvelView() != null) {
			getAdMarvelView().resume(this);
		}
		// Requests a banner at once whenever the screen comes to the front.
		startAdBannerTimer(0, getMyName() + ": resume");
		// Metadata is listened to only between resume and pause.
		adSyncController.startMetadataReceiver(broadcastGroupAdapter, getAdMetadataReceiver(), getMyName());
	}

	@Override
	protected void onPause() {
		// The timer is stopped first so no request fires while paused.
		stopAdBannerTimer();
		adSyncController.stopMetadataReceiver(getAdMetadataReceiver());
		if (getAdMarvelView() != null) {
			getAdMarvelView().pause(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (getAdMarvelView() != null) {
			getAdMarvelView().stop(this);
		}
	}

	@Override
	protected void onDestroy() {
		if (getAdMarvelView() != null) {
			getAdMarvelView().destroy();
		}
		super.onDestroy();
	}

	/** the screen's name in the ad logs */
	protected String getMyName() {
		return getClass().getSimpleName();
	}

	/** nothing plays: neither the radio nor an episode (raw service states 0 and 3) */
	protected boolean isPlayerStopped() {
		int rawState = audioServiceController.getRawAudioServiceState();
		return rawState == 0 || rawState == 3;
	}

	protected AdMarvelView getAdMarvelView() {
		// The default null means no banner; screens with ads override this and
		// getAdBannerContainer.
		return null;
	}

	protected ViewGroup getAdBannerContainer() {
		return null;
	}

	/** the banner settings stored by the main screen, null when none */
	protected AdRequestProperties createAdBannerProperties() {
		return (AdRequestProperties) JSONSharedPreferencesStorage.get(SHARED_PAGE_MASTER_AD_PROPERTIES,
				AdRequestProperties.class, preferences);
	}

	protected AdMetadataReceiver getAdMetadataReceiver() {
		return adMetadataReceiver;
	}

	/**
	 * Call after setContentView: sizes the banner container to the screen width and the ad's
	 * aspect ratio, and shows it only while an ad is there.
	 */
	protected void initializeAdBanner() {
		adBannerProperties = createAdBannerProperties();
		final ViewGroup container = getAdBannerContainer();
		AdMarvelView adView = getAdMarvelView();
		if (container == null || adView == null) {
			return;
		}
		// Writes back what was read; a subclass that overrides createAdBannerProperties thus
		// stores its settings for screens that use the default.
		if (adBannerProperties != null) {
			JSONSharedPreferencesStorage.put(SHARED_PAGE_MASTER_AD_PROPERTIES, adBannerProperties, preferences);
		}

		ViewGroup.LayoutParams params = container.getLayoutParams();
		if (adBannerProperties != null && adBannerProperties.getWidth() > 0 && adBannerProperties.getHeight() > 0) {
			params.width = uiCalculations.getScreenWidth();
			// The float cast keeps the ratio fractional: a 320x50 ad on a 1080-wide screen gives
			// 168.75, which truncates to 168.
			params.height = (int) (uiCalculations.getScreenWidth() * (float) adBannerProperties.getHeight() / adBannerProperties.getWidth());
		} else {
			// Without both sizes, the container fills the width and wraps its content.
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		container.setLayoutParams(params);
		// Hidden until the listener reports an ad.
		container.setVisibility(View.GONE);

		// The first runnable shows the container and the second hides it; the factory's listener
		// decides when each runs.
		adView.setListener(adMarvelFactory.createAdViewListener(new Runnable() {
			@Override
			public void run() {
				setBannerVisibility(container, View.VISIBLE);
			}
		}, new Runnable() {
			@Override
			public void run() {
				setBannerVisibility(container, View.GONE);
			}
		}, getMyName()));
	}

	private void setBannerVisibility(final ViewGroup container, final int visibility) {
		// View changes must happen on the UI thread, so the change is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				container.setVisibility(visibility);
			}
		});
	}

	/**
	 * Requests a banner after delay ms and then every pollTime seconds; does nothing without
	 * banner, settings or a positive pollTime.
	 */
	protected void startAdBannerTimer(long delay, final String logdata) {
		// Any running loop is cancelled first, so repeated calls never leave two timers.
		stopAdBannerTimer();
		if (getAdMarvelView() == null || adBannerProperties == null || adBannerProperties.getPollTime() <= 0) {
			return;
		}
		logger.i(getMyName() + ": start ad banner timer, " + logdata);
		adBannerTimer = new Timer(getMyName() + "_AdBannerTimer");
		// pollTime is in seconds; 30 gives a 30000 ms period, and a delay of 0 fires the first
		// request at once.
		adBannerTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the timer's own thread, so the request is posted to the
				// handler.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						requestAdBanner(logdata);
					}
				});
			}
		}, delay, adBannerProperties.getPollTime() * 1000L);
	}

	protected void stopAdBannerTimer() {
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
	}

	private void requestAdBanner(String logdata) {
		AdMarvelView adView = getAdMarvelView();
		if (adView != null && adBannerProperties != null) {
			Map<String, Object> adParameters = adBannerProperties.getParsedAdParameters();
			// Each request refreshes the ad-sync targeting before it goes out.
			adSyncController.updateTargetParameters(adParameters, logdata);
			adMarvelFactory.setAdditionalParams(adParameters);
			adView.setEnableAutoScaling(true);
			adView.setEnableFitToScreenForTablets(true);
			adView.requestNewAd(adParameters, adBannerProperties.getPartnerId(), adBannerProperties.getSiteId(), this);
		}
	}

	/**
	 * Shows the station's video interstitial when nothing plays.
	 * @param adSyncFromServer the ad sync to target, or null for the current one
	 */
	public void requestAdInterstitial(String adSyncFromServer, final String who) {
		AdInterstitialData data = interstitialController.prefs().loadPageMasterAdVideoData();
		// Without stored video data, or while anything plays, it only logs and returns.
		if (data == null || !isPlayerStopped()) {
			logger.i(getMyName() + ": no interstitial for " + who);
			return;
		}
		HashMap<String, Object> params = data.mapParameters();
		if (adSyncFromServer != null) {
			// A server-given sync value goes in as it is; otherwise the current targeting is
			// filled in.
			params.put(AdSyncController.AD_SYNC_PARAMETER, adSyncFromServer);
		} else {
			adSyncController.updateTargetParameters(params, who);
		}
		interstitialController.createInterstitial(who, this, params, data.getPartnerId(), data.getSiteId(), new AdStatusListener() {
			@Override
			public int onStatusChanged(int status, Object... args) {
				logger.i(Status.print(status) + ": Interstitial " + who + " at " + getMyName());
				// Only a received ad is answered with display; every other status gets the default
				// answer.
				return status == Status.RECEIVED ? Status.ANSWER_DISPLAY : Status.ANSWER_DEFAULT;
			}
		});
	}
}
