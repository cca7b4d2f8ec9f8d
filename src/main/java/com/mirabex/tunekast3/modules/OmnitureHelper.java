// Reports to the app log in place of the Omniture analytics SDK, which the app does not include.
package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Singleton;

/** Analytics module: tracks the app start per station, the call and share actions and the screen lifecycle. */
@Singleton
public class OmnitureHelper extends ModuleHelper {
	private String rsid;
	private String server;

	public OmnitureHelper() {
		super("Omniture");
	}

	@Override
	protected void start(Object... params) {
		// Parameter 0 is not read here. The report suite is at index 1 and the server at index 2.
		rsid = (String) params[1];
		server = (String) params[2];
		report("report suite " + rsid + " on " + server);
	}

	public void onAppStart(Context context, String callSign) {
		track("state AppStart, call sign " + callSign);
	}

	public void onCall(Context context) {
		track("action CallStation");
	}

	public void onShared(Context context) {
		track("action Share");
	}

	public void onResume(Activity activity) {
		track("collect lifecycle data " + activity.getClass().getSimpleName());
	}

	public void onPause(Activity activity) {
		track("pause lifecycle data " + activity.getClass().getSimpleName());
	}

	/**
	 * While the module is off, every tracking call is dropped, including the app start and the
	 * lifecycle calls.
	 */
	private void track(String what) {
		if (isOn()) {
			report("track " + what + " [" + rsid + "]");
		}
	}
}
