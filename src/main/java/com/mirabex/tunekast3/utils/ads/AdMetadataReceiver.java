package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the stream sends new metadata, the moment a synchronised ad banner is due. Registered
 * through AdSyncController.startMetadataReceiver.
 */
public abstract class AdMetadataReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's contents are not read; any delivery counts as a metadata event.
		onAdMetadata();
	}

	public abstract void onAdMetadata();
}
