package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.TrafficHelper;

/**
 * Traffic reports (context 8). When a report ends (or fails) during Play All the next report plays;
 * otherwise the listeners are told and the audio that played before traffic resumes. A stop only
 * tells the listeners; a switch to another report does neither.
 */
public class MediaServiceTrafficAudioFilter extends MediaServiceFilter {

	public MediaServiceTrafficAudioFilter(AudioServiceController controller) {
		super(controller, 8);
	}

	@Override
	public boolean onStartNative() {
		controller.getTrafficHelper().notifyNeedUpdate();
		return true;
	}

	@Override
	public boolean onStopNative(int stopContext, int position) {
		// Stop context 2, a switch to another report, is consumed with no action.
		if (stopContext != 2) {
			TrafficHelper trafficHelper = controller.getTrafficHelper();
			boolean ended = stopContext == MediaPlayerService.STOP_COMPLETED || stopContext == MediaPlayerService.STOP_FAILED;
			// In Play All, when there is no next report, the step ends as usual.
			if (ended && trafficHelper.isPlayAll() && trafficHelper.playNextOfAll()) {
				return true;
			}
			trafficHelper.audioStopped();
			if (ended) {
				// Only an end or a failure resumes the earlier audio. A plain stop leaves it.
				controller.restoreCurrent(trafficHelper.takeServiceStateToResume());
			}
		}
		return true;
	}
}
