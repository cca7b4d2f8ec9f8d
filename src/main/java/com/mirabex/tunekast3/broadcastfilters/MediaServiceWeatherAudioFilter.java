package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Weather audio (context 6). The end or failure of a clip plays the next one of the sequence (its
 * end tells the listener); a stop ends the sequence; a switch to other audio ends nothing.
 */
public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

	public MediaServiceWeatherAudioFilter(AudioServiceController controller) {
		super(controller, 6);
	}

	@Override
	public boolean onStopNative(int stopContext, int position) {
		// A stop marks the weather sequence finished before telling the listener.
		if (stopContext == 0) {
			controller.getWeatherState().finished = true;
			controller.getWeatherAudioListener().onAudioStopped();
		} else if (stopContext != 2) {
			// Every other context except 2 plays the next clip.
			controller.playNextWeatherAudio();
		}
		return true;
	}
}
