// Reports to the app log in place of the advertising id provider SDK, which the app does not include.
package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Singleton;

import java.util.UUID;

/** Advertising id module: keeps one random advertising id for the install and reports it for the store. */
@Singleton
public class AdIdProviderHelper extends ModuleHelper {
	private static final String SHARED_AD_ID = "SHARED_AD_ID";
	private String store;

	public AdIdProviderHelper() {
		super("AdIdProvider");
	}

	@Override
	protected void start(Object... params) {
		// params[0] must be a String. A missing or other value throws here, and the module stays
		// off.
		store = (String) params[0];
		report("store " + store);
	}

	public void onResume(Activity activity) {
		if (!isOn()) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String adId = prefs.getString(SHARED_AD_ID, null);
		// Made once and stored with commit, so the same id is reported on every launch until the
		// app data is cleared.
		if (adId == null) {
			adId = UUID.randomUUID().toString();
			prefs.edit().putString(SHARED_AD_ID, adId).commit();
		}
		report("advertising id " + adId + " for store " + store);
	}
}
