// Stand-in for the AdMarvel ad SDK's video interstitials (an ad service; not served by any Maven
// registry). It shows nothing: every request is told on the main thread that no ad was received,
// unless a test's own call (setAnswer) answers the requests in its place.
package com.admarvel.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdMarvelInterstitialAds {

	public static final int ERROR_NO_AD_FOUND = 204;

	/** What happens to a requested interstitial. */
	public interface AdMarvelInterstitialAdListener {
		/** @return true to display the ad */
		boolean onReceiveInterstitialAd();

		void onFailedToReceiveInterstitialAd(int errorCode);

		void onInterstitialDisplayed();

		void onFailedToDisplayInterstitialAd();

		void onCloseInterstitialAd();
	}

	/** Answers a request in place of the ad service. */
	public interface Answer {
		void answer(Map<String, Object> targetParams, String partnerId, String siteId, AdMarvelInterstitialAdListener listener);
	}

	private static Answer answer;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** A test's own call; null: no ad is received. */
	public static void setAnswer(Answer testAnswer) {
		answer = testAnswer;
	}

	public void requestNewInterstitialAd(Activity activity, final Map<String, Object> targetParams, final String partnerId,
			final String siteId, final AdMarvelInterstitialAdListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (answer != null) {
					answer.answer(targetParams, partnerId, siteId, listener);
				} else {
					listener.onFailedToReceiveInterstitialAd(ERROR_NO_AD_FOUND);
				}
			}
		});
	}
}
