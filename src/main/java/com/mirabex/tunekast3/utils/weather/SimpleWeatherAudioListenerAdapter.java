/*
 * Turns every way a weather audio sequence can end into one onDone runnable posted on the given
 * handler. Both failures, a service error and the audio stopping all post it, while the stored
 * playback state is ignored.
 */
package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.utils.HandlerWrapper;

/**
 * Posts one runnable when the weather audio sequence is over, however it ended.
 */
public class SimpleWeatherAudioListenerAdapter implements WeatherAudioListener {

	private final Runnable onDone;
	private final HandlerWrapper handlerWrapper;

	public SimpleWeatherAudioListenerAdapter(Runnable onDone, HandlerWrapper handlerWrapper) {
		this.onDone = onDone;
		this.handlerWrapper = handlerWrapper;
	}

	/**
	 * The interrupted playback state is dropped; this adapter resumes nothing itself.
	 */
	@Override
	public void setStoredAudioServiceState(Object state) {
	}

	@Override
	public void onFailReceiveWeather() {
		handlerWrapper.post(onDone);
	}

	@Override
	public void onFailReceiveLocation(int error) {
		handlerWrapper.post(onDone);
	}

	@Override
	public void onAudioStopped() {
		handlerWrapper.post(onDone);
	}

	@Override
	public void onErrorFromService(String message) {
		handlerWrapper.post(onDone);
	}
}
