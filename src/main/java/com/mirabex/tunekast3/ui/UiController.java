package com.mirabex.tunekast3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.HashMap;

/**
 * Base of a UI area (player, menu...): owns its controls by id and the UI handler, and takes the
 * player messages of its category from UiManager.
 */
public abstract class UiController {

	/**
	 * Readers of the player UI broadcast extras (AudioUiController.ACTION_UPDATE_PLAYER_UI).
	 */
	public static class Category {
		/**
		 * Also the slot key that UiManager files stream players under.
		 */
		public static final int STREAM = 10;

		public static int fromIntent(Intent intent) {
			// -1 when the extra is missing.
			return intent.getIntExtra(AudioUiController.EXTRA_CATEGORY, -1);
		}
	}

	public static class Action {
		public static final int PLAYING = 10;
		public static final int STOPPED = 30;
		public static final int WAITING = 50;
		public static final int RECONNECT = 60;
		public static final int ERROR = 100;
		public static final int AD_VIDEO_REQUESTED = 802;
		public static final int AUDIO_START = 803;

		public static int fromIntent(Intent intent) {
			// -1 when the extra is missing; BasePlayer ignores unknown actions.
			return intent.getIntExtra(AudioUiController.EXTRA_ACTION, -1);
		}
	}

	/**
	 * Keyed by control id. Emptied by setupView and finalization.
	 */
	protected HashMap<Integer, UiControl> controls = new HashMap<Integer, UiControl>();

	private HandlerWrapper handlerWrapper;

	public void setHandlerWrapper(HandlerWrapper handlerWrapper) {
		this.handlerWrapper = handlerWrapper;
	}

	public Handler getHandler() {
		// setHandlerWrapper must be called first.
		return handlerWrapper.getHandler();
	}

	public abstract void setView(View view);

	public abstract View getView();

	/**
	 * Subclasses find their views and create their controls after this call.
	 */
	public void setupView() {
		// Cleared so a repeated setup does not keep the controls of the last one.
		controls.clear();
	}

	public abstract int getCategory();

	/**
	 * A player message of this controller's category; areas without player state ignore it.
	 */
	public void receiveMessage(int action, Bundle data) {
	}

	public void finalization() {
		controls.clear();
	}
}
