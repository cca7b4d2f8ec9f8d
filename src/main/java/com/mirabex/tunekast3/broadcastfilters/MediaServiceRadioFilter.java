/*
 * Handles the player events of the live stream, which is context 0. Start and buffering events
 * update the stream status, and a stop ends Nielsen metering.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.ui.UiController;

/**
 * The live stream (context 0): player UI category 10, and the end of Nielsen metering when the
 * stream stops.
 */
public class MediaServiceRadioFilter extends MediaServiceFilter {

	/**
	 * Needs to be set before the first stop event, because onStopClib calls it directly.
	 */
	private NielsenHelper nielsenHelper;

	public MediaServiceRadioFilter(AudioServiceController controller) {
		super(controller, 0);
	}

	public void setNielsenHelper(NielsenHelper nielsenHelper) {
		this.nielsenHelper = nielsenHelper;
	}

	@Override
	public boolean onBufferingClib() {
		controller.updateUi(UiController.Category.STREAM, UiController.Action.WAITING);
		return true;
	}

	@Override
	public boolean onStreamBuffering(int percent) {
		// Consumes buffering percentages without a UI change, so no other handler sees them.
		return true;
	}

	@Override
	public boolean onStartClib() {
		// Clears the interrupt flag as soon as playback really starts, before the UI shows
		// playing.
		controller.setStreamInterrupt(false);
		controller.updateUi(UiController.Category.STREAM, UiController.Action.PLAYING);
		return true;
	}

	@Override
	public boolean onStopClib(int stopContext) {
		nielsenHelper.stop();
		controller.updateUi(UiController.Category.STREAM, UiController.Action.STOPPED);
		return true;
	}
}
