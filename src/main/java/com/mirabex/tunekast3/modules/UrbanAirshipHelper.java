// Reports to the app log in place of the Urban Airship push SDK, which the app does not include.
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.inject.Singleton;

/**
 * Push module. Keeps the launch flag "the app was opened from a push notification", which the
 * audio controller reads once to skip breaking news.
 */
@Singleton
public class UrbanAirshipHelper extends ModuleHelper {
	private static final String SHARED_STARTED_FROM_NOTIFICATION = "SHARED_STARTED_FROM_PUSH_NOTIFICATION";

	public UrbanAirshipHelper() {
		super("UrbanAirship");
	}

	@Override
	protected void start(Object... params) {
		report("push registration for " + ((Context) params[0]).getPackageName());
	}

	public boolean isStartedFromNotification(Context context) {
		// Stored in the default shared preferences, so the flag outlives the process. It is read
		// and written whatever the module state; only the logging depends on isOn.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_STARTED_FROM_NOTIFICATION, false);
	}

	public void setStartedFromNotification(Context context, boolean started) {
		// commit() writes synchronously, so a read right after this sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHARED_STARTED_FROM_NOTIFICATION, started).commit();
		if (isOn()) {
			report("started from notification: " + started);
		}
	}
}
