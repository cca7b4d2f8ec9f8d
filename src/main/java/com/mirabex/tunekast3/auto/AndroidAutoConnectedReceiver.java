package com.mirabex.tunekast3.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;

/**
 * Tracks whether the car is connected in projection mode: the car's media STATUS broadcast
 * carries "media_connected" or "media_disconnected"; AutoMusicService also marks it running
 * when the car binds.
 */
public class AndroidAutoConnectedReceiver extends BroadcastReceiver {
	public static final String SHARED_ANDROID_AUTO_RUNNING = "SHARED_ANDROID_AUTO_RUNNING";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without this extra leaves the stored state as it is.
		String status = intent.getStringExtra("media_connection_status");
		if (status != null) {
			// Any status other than "media_connected" counts as disconnected.
			setAndroidAutoRunning(context, "media_connected".equals(status));
		}
	}

	public static void setAndroidAutoRunning(Context context, boolean running) {
		LogFactory.get().i(AndroidAutoConnectedReceiver.class, "Android Auto running: " + running);
		// commit writes at once, so a read right after sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHARED_ANDROID_AUTO_RUNNING, running).commit();
	}
}
