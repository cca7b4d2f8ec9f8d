package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Episodes and their pre-roll (context 1): player UI category 20. The end of a started pre-roll
 * (or its failure) plays the episode itself; the episode's position is saved when it pauses or
 * stops, and reset to 0 when it played to its end.
 */
public class MediaServiceEpisodeFilter extends MediaServiceFilter {

	public MediaServiceEpisodeFilter(AudioServiceController controller) {
		super(controller, 1);
	}

	@Override
	public boolean onBufferingNative() {
		controller.updateUi(20, 50);
		return true;
	}

	@Override
	public boolean onStartNative() {
		controller.updateUi(20, 10);
		return true;
	}

	@Override
	public boolean onPauseNative(int position) {
		// Pause positions of the pre-roll are never saved as the episode's.
		if (!isPrerollPlaying()) {
			controller.saveLastEpisodePosition(position);
		}
		controller.updateUi(20, 30);
		return true;
	}

	@Override
	public boolean onResumeNative() {
		controller.updateUi(20, 10);
		return true;
	}

	@Override
	public boolean onStopNative(int stopContext, int position) {
		// Failure counts as an end, so a failed pre-roll still lets the episode play.
		boolean ended = stopContext == MediaPlayerService.STOP_COMPLETED || stopContext == MediaPlayerService.STOP_FAILED;
		if (isPrerollPlaying()) {
			if (ended) {
				controller.playEpisode();
				// Returns before the paused UI state, since the episode is starting.
				return true;
			}
		} else {
			// A finished episode saves 0, so it next plays from the start.
			controller.saveLastEpisodePosition(stopContext == MediaPlayerService.STOP_COMPLETED ? 0 : position);
		}
		controller.updateUi(20, 30);
		return true;
	}

	private boolean isPrerollPlaying() {
		// A pre-roll counts as playing only in the STARTED request state.
		return controller.getEpisodeInfo().getPrerollRequest() == AudioServiceController.EpisodeInfo.PREROLL_REQUEST_STARTED;
	}
}
