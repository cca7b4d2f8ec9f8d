// Reports to the app log in place of the Freckle proximity SDK, which the app does not include.
package com.mirabex.tunekast3.modules;

import android.content.pm.PackageManager;

import com.google.inject.Singleton;

/** Proximity module: reports the permission answers it depends on. */
@Singleton
public class FreckleHelper extends ModuleHelper {

	public FreckleHelper() {
		super("Freckle");
	}

	@Override
	protected void start(Object... params) {
		// Needs at least two values. Only whether the key is present is logged, never the key
		// itself.
		report("app key set: " + (params[1] != null));
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (!isOn()) {
			return;
		}
		// Stops at the shorter array, so arrays of different lengths cannot index past either.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			report("permission " + permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
		}
	}
}
