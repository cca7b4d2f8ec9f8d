package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiController;

/**
 * The pre-roll audio ad before the stream (context 2). Its end starts the stream; a failed ad
 * does too, without restarting the ad interval; a stopped ad only ends the step.
 */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

	public MediaServiceAdBeforeStreamFilter(AudioServiceController controller) {
		super(controller, 2);
	}

	@Override
	public boolean onBufferingNative() {
		// Ad states are shown on the stream controls.
		controller.updateUi(UiController.Category.STREAM, UiController.Action.WAITING);
		return true;
	}

	@Override
	public boolean onStartNative() {
		controller.updateUi(UiController.Category.STREAM, UiController.Action.PLAYING);
		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		controller.updateUi(UiController.Category.STREAM, UiController.Action.STOPPED);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		controller.updateUi(UiController.Category.STREAM, UiController.Action.PLAYING);
		return true;
	}

	@Override
	public boolean onStopNative(int stopContext, int position) {
		// Only a completed ad passes its end time (elapsedRealtime). Failure and other stops pass
		// -1.
		if (stopContext == MediaPlayerService.STOP_COMPLETED) {
			controller.onPreRollAudioFinished(SystemClock.elapsedRealtime(), true, false);
		} else if (stopContext == MediaPlayerService.STOP_FAILED) {
			// A failure still starts the stream, but with -1, so no end time is recorded.
			controller.onPreRollAudioFinished(-1, true, false);
		} else {
			// Any other stop does not start the stream.
			controller.onPreRollAudioFinished(-1, false, false);
		}
		return true;
	}
}
