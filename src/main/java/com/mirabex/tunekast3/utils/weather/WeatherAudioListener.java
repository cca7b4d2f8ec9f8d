package com.mirabex.tunekast3.utils.weather;

/**
 * Told how a weather audio sequence goes (AudioServiceController.startWeatherAudio).
 */
public interface WeatherAudioListener {

	/** The playback that the weather audio interrupted, to resume when it ends. */
	void setStoredAudioServiceState(Object state);

	/**
	 * The weather answer did not arrive.
	 */
	void onFailReceiveWeather();

	/** @param error the LocationProvider.RequestResult code */
	void onFailReceiveLocation(int error);

	/**
	 * The weather audio stopped playing.
	 */
	void onAudioStopped();

	void onErrorFromService(String message);
}
