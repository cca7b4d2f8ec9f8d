// Reports to the app log in place of the Nielsen audience metering SDK, which the app does not include.
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

/**
 * Audience metering module for the radio stream: start and stop of metering go to the listener
 * the audio controller gives and to the app log. The opt-out page is the config property
 * nielsenOptOutUrl.
 */
@Singleton
public class NielsenHelper extends ModuleHelper {
	public static final int EVENT_STARTED = 2000;
	public static final int EVENT_STOPPED = 2001;

	public interface NielsenEventListener {
		void onEvent(long millisecondsUtc, int eventCode, String eventMessage);
	}

	@Inject
	private Config config;

	private String appId;
	private String stationType;
	private NielsenEventListener listener;

	public NielsenHelper() {
		super("Nielsen");
	}

	@Override
	protected void start(Object... params) {
		// The parameters are read by position: app id, station type, then a debug value that is
		// only logged. Any other types in the first two positions fail the String cast.
		appId = (String) params[0];
		stationType = (String) params[1];
		report("app " + appId + ", station type " + stationType + ", debug " + params[2]);
	}

	public void initializeSdk(Context context, NielsenEventListener listener) {
		// While the module is off, no listener is kept, so stop() reports nothing afterwards.
		if (isOn()) {
			this.listener = listener;
			event(EVENT_STARTED, "metering started for " + appId + " (" + stationType + ")");
		}
	}

	public void stop() {
		// Only reports a stop after initializeSdk has run with the module on.
		if (isOn() && listener != null) {
			event(EVENT_STOPPED, "metering stopped");
		}
	}

	public String getOptOutUrl() {
		// An empty string, not null, when the module is off.
		return isOn() ? config.getProperty("nielsenOptOutUrl") : "";
	}

	/**
	 * Callers set or check the listener before calling this.
	 */
	private void event(int code, String message) {
		report(message);
		listener.onEvent(System.currentTimeMillis(), code, message);
	}
}
