// Reports to the app log in place of the HockeyApp crash and usage reporting SDK, which the app does not include.
package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.os.SystemClock;

import com.google.inject.Singleton;

/** Crash and usage module: reports screen starts and how long each screen was in use. */
@Singleton
public class HockeyAppHelper extends ModuleHelper {
	private String appId;
	private long usageStart;

	public HockeyAppHelper() {
		super("HockeyApp");
	}

	@Override
	protected void start(Object... params) {
		appId = (String) params[0];
		report("app id " + appId);
	}

	public void doOnCreate(Activity activity) {
		if (isOn()) {
			report("crash check on create of " + activity.getClass().getSimpleName());
		}
	}

	public void doStartUsageTracking(Activity activity) {
		// Recorded even while the module is off, so a later stop measures from here.
		usageStart = SystemClock.elapsedRealtime();
	}

	public void doStopUsageTracking(Activity activity) {
		// 0 means there was no start since the last stop, so that stop reports nothing. A start at
		// 5000 ms and a stop at 12500 ms report 7 s, because integer division drops the half
		// second.
		if (isOn() && usageStart > 0) {
			report("usage of " + activity.getClass().getSimpleName() + ": "
					+ (SystemClock.elapsedRealtime() - usageStart) / 1000 + " s");
		}
		usageStart = 0;
	}

	public void onResume(Activity activity) {
		if (isOn()) {
			report("resume " + activity.getClass().getSimpleName());
		}
	}

	public void onPause(Activity activity) {
		if (isOn()) {
			report("pause " + activity.getClass().getSimpleName());
		}
	}
}
