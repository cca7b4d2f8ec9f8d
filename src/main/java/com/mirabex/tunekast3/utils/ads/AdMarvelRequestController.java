package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.Map;

/**
 * Sends interstitial requests to the ad service and tells the listener what becomes of each as a
 * Status code; the ad service displays a received ad when the listener answers ANSWER_DISPLAY.
 */
@Singleton
public class AdMarvelRequestController {
	/**
	 * One ad object serves every request made through this singleton.
	 */
	private final AdMarvelInterstitialAds interstitialAds = new AdMarvelInterstitialAds();

	public void requestInterstitial(final String tag, Activity activity, Map<String, Object> targetParams, String partnerId,
			String siteId, final AdStatusListener listener) {
		LogFactory.get().i(AdMarvelRequestController.class, "Interstitial request " + tag + ": partnerId=" + partnerId
				+ ", siteId=" + siteId + ", params=" + targetParams);
		interstitialAds.requestNewInterstitialAd(activity, targetParams, partnerId, siteId,
				new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {
			@Override
			public boolean onReceiveInterstitialAd() {
				// Only this status uses the listener's answer. Any answer other than
				// ANSWER_DISPLAY keeps the received ad from showing.
				return listener.onStatusChanged(Status.RECEIVED, tag) == Status.ANSWER_DISPLAY;
			}

			@Override
			public void onFailedToReceiveInterstitialAd(int errorCode) {
				// For this and the following statuses, the listener's answer is ignored.
				listener.onStatusChanged(Status.FAIL_TO_RECEIVE, tag);
			}

			@Override
			public void onInterstitialDisplayed() {
				listener.onStatusChanged(Status.STARTED, tag);
			}

			@Override
			public void onFailedToDisplayInterstitialAd() {
				listener.onStatusChanged(Status.FAIL_TO_SHOW, tag);
			}

			@Override
			public void onCloseInterstitialAd() {
				listener.onStatusChanged(Status.CLOSED, tag);
			}
		});
	}
}
