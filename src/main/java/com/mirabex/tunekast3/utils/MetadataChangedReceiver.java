package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;

/**
 * The main screen's receiver of MediaPlayerService.METADATA_RECEIVED (its receiver group hands it
 * the screen as context): a breaking news item is shown as what plays now; the end of the news,
 * or any other metadata change, reloads the current master.
 */
public class MetadataChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast holds only when the receiver gets a MainActivity as context; any other context
		// throws ClassCastException.
		CurrentPlayingManager manager = ((MainActivity) context).getCurrentPlayingManager();
		// An intent without a type falls back to INTENT_DEFAULT and so to a refresh.
		int type = intent.getIntExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_DEFAULT);
		if (type == CurrentMasterFactory.INTENT_BREAKING_NEWS) {
			manager.showBreakingNews(intent.getStringExtra(CurrentMasterFactory.INTENT_BREAKING_NEWS_DATA));
		} else {
			manager.requestRefresh();
		}
	}
}
