package com.mirabex.tunekast3.utils.ads;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.admarvel.android.ads.AdMarvelView;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

/**
 * Builds what a banner request needs: the app's own targeting parameters and the listener that
 * shows the banner's container when an ad comes and hides it when none does.
 */
@Singleton
public class AdMarvelFactory {
	/**
	 * Stays "" when the package info cannot be read.
	 */
	private String appVersion = "";

	@Inject
	public AdMarvelFactory(Application application) {
		try {
			appVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogFactory.get().e(AdMarvelFactory.class, "no package info", e);
		}
	}

	/** adds the app version and the OS version to the request's targeting parameters */
	public void setAdditionalParams(Map<String, Object> params) {
		// A null map is ignored. Values already stored under these two keys are replaced.
		if (params != null) {
			params.put("APP_VERSION", appVersion);
			params.put("OS_VERSION", Build.VERSION.RELEASE);
		}
	}

	/**
	 * name only labels the log lines. onReceive and onFail are run without a null check.
	 */
	public AdMarvelView.AdMarvelViewListener createAdViewListener(final Runnable onReceive, final Runnable onFail, final String name) {
		return new AdMarvelView.AdMarvelViewListener() {
			@Override
			public void onReceiveAd(AdMarvelView adMarvelView) {
				LogFactory.get().i(AdMarvelFactory.class, name + ": banner received");
				onReceive.run();
			}

			@Override
			public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode) {
				LogFactory.get().i(AdMarvelFactory.class, name + ": no banner, error " + errorCode);
				onFail.run();
			}
		};
	}
}
