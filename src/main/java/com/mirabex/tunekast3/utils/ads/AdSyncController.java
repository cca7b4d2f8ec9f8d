package com.mirabex.tunekast3.utils.ads;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps ads in step with the stream: every stream metadata (MediaPlayerService.METADATA_RECEIVED)
 * becomes the current ad sync, which goes into the banner's targeting, and wakes the screens'
 * AdMetadataReceivers so that they request a new banner.
 */
@Singleton
public class AdSyncController {
	public static final String AD_SYNC_PARAMETER = "adsync";

	@Inject private BroadcastManager broadcastManager;

	private Context context;
	/**
	 * volatile, so a value written in the receiver is seen by readers on any thread.
	 */
	private volatile String adSync = "";
	private final Set<AdMetadataReceiver> startedReceivers = new HashSet<AdMetadataReceiver>();

	@Inject
	public AdSyncController(Application application) {
		context = application;
	}

	/** the ad sync of the last stream metadata (the second it arrived), empty before any */
	public String getAdSync() {
		return adSync;
	}

	/**
	 * While the activity of the group runs, each stream metadata sets the ad sync.
	 */
	public void registerMetadataReceiverForActivity(BroadcastManager.BroadcastGroupAdapter group) {
		broadcastManager.getAndRegister(group, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Seconds since the epoch; for example, a time of 12,345,678 ms gives "12345".
				adSync = Long.toString(System.currentTimeMillis() / 1000);
			}
		}, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
	}

	/** the receiver hears each stream metadata until stopMetadataReceiver */
	public synchronized void startMetadataReceiver(BroadcastManager.BroadcastGroupAdapter group, AdMetadataReceiver receiver, String who) {
		// Set.add is false for a receiver already started, so it is never registered twice. A null
		// receiver is ignored.
		if (receiver != null && startedReceivers.add(receiver)) {
			LogFactory.get().i(AdSyncController.class, "start ad metadata receiver: " + who);
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
		}
	}

	public synchronized void stopMetadataReceiver(AdMetadataReceiver receiver) {
		// Only a receiver started here is unregistered, so a second stop does nothing.
		if (receiver != null && startedReceivers.remove(receiver)) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		}
	}

	/** puts the current ad sync into the ad request's targeting parameters */
	public void updateTargetParameters(Map<String, Object> parameters, String who) {
		// Before the first metadata nothing is added, so the request then has no adsync key at
		// all.
		if (parameters != null && adSync.length() > 0) {
			parameters.put(AD_SYNC_PARAMETER, adSync);
			LogFactory.get().i(AdSyncController.class, who + ": " + AD_SYNC_PARAMETER + "=" + adSync);
		}
	}
}
