// Stand-in for the AdMarvel ad SDK's banner view (an ad service; not served by any Maven
// registry). A plain View: it never receives an ad, and every request tells its listener so.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View {

	public static final int ERROR_NO_AD_FOUND = 204;

	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView adMarvelView);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener listener;
	private boolean destroyed;

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void setAdMarvelBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	public void setEnableFitToScreenForTablets(boolean enable) {
	}

	/**
	 * There is no ad service: answers "no ad" to the listener on the main thread.
	 */
	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onFailedToReceiveAd(AdMarvelView.this, ERROR_NO_AD_FOUND);
				}
			}
		});
	}

	public void start(Activity activity) {
	}

	public void resume(Activity activity) {
	}

	public void pause(Activity activity) {
	}

	public void stop(Activity activity) {
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
