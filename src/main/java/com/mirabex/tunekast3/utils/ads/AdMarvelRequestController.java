package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.Map;

/**
 * Sends interstitial requests to the ad service. The ad service is a plain stand-in that serves
 * no ads: every request ends with FAIL_TO_RECEIVE, told on the main thread as the ad SDK tells it.
 */
@Singleton
public class AdMarvelRequestController {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void requestInterstitial(final String tag, Activity activity, Map<String, Object> targetParams, String partnerId,
			String siteId, final AdStatusListener listener) {
		LogFactory.get().i(AdMarvelRequestController.class, "Interstitial request " + tag + ": partnerId=" + partnerId
				+ ", siteId=" + siteId + ", params=" + targetParams);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStatusChanged(Status.FAIL_TO_RECEIVE, tag);
			}
		});
	}
}
