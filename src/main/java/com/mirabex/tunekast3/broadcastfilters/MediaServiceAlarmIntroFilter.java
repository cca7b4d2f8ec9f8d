package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * The alarm intro (context 7): its end or failure lets the alarm go on; a stop ends it there.
 */
public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

	public MediaServiceAlarmIntroFilter(AudioServiceController controller) {
		super(controller, 7);
	}

	@Override
	public boolean onStopNative(int stopContext, int position) {
		// Only failure passes true. Any other stop context is consumed and does nothing.
		if (stopContext == MediaPlayerService.STOP_COMPLETED) {
			controller.continueAlarmIntro(false);
		} else if (stopContext == MediaPlayerService.STOP_FAILED) {
			controller.continueAlarmIntro(true);
		}
		return true;
	}
}
