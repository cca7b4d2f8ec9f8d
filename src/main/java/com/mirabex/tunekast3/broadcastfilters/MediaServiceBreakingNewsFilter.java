package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiController;

/**
 * Breaking news (context 4). The end of an item plays the next one (after the last, the news step
 * ends and the sequence goes on); a failed item ends the news and the sequence goes on; a stopped
 * item only ends the news.
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

	public MediaServiceBreakingNewsFilter(AudioServiceController controller) {
		super(controller, 4);
	}

	@Override
	public boolean onBufferingNative() {
		controller.updateUi(UiController.Category.STREAM, UiController.Action.WAITING);
		return true;
	}

	@Override
	public boolean onStartNative() {
		// Marked as playing before the UI shows it.
		controller.setBreakingNewsPlaying(true);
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
		if (stopContext == MediaPlayerService.STOP_COMPLETED) {
			// Each completed item asks for the next. The controller ends the news after the last
			// one.
			controller.playBreakingNews();
		} else if (stopContext == MediaPlayerService.STOP_FAILED) {
			// Both other branches pass -1. Only failure passes true, which lets the sequence go
			// on.
			controller.onBreakingNewsFinishPlaying(-1, true, false);
		} else {
			controller.onBreakingNewsFinishPlaying(-1, false, false);
		}
		return true;
	}
}
