// Reports to the app log in place of the comScore audience measurement SDK, which the app does not include.
package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.google.inject.Singleton;

/** Audience measurement module: reports when the app's screens come to and leave the foreground. */
@Singleton
public class ComScoreHelper extends ModuleHelper {
	private String customerC2;
	private String appName;

	public ComScoreHelper() {
		super("ComScore");
	}

	@Override
	protected void start(Object... params) {
		// Reads params[1] and params[3], so at least four values are needed. Fewer values throw
		// and leave the module off.
		customerC2 = (String) params[1];
		appName = (String) params[3];
		report("customer " + customerC2 + ", app " + appName);
	}

	public void onResume(Activity activity) {
		// Nothing is reported before initialize or after removeModule.
		if (isOn()) {
			report("enter foreground " + activity.getClass().getSimpleName() + " (" + appName + ")");
		}
	}

	public void onPause(Activity activity) {
		if (isOn()) {
			report("exit foreground " + activity.getClass().getSimpleName() + " (" + appName + ")");
		}
	}
}
