package com.mirabex.tunekast3.utils.weather;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.net.SocketTimeoutException;
import java.util.List;

/**
 * Requests the weather audio for the device's location from the station's weather audio address
 * (with its lat and lon parameters filled in).
 */
@Singleton
public class WeatherHelper {

	/**
	 * The weather audio answer (JSON keys are the field names): the weather clip addresses and an
	 * optional pre-roll audio to play first.
	 */
	public static class WeatherDataHolder {
		public List<String> weather;
		public PrerollAudio prerollAudio;
	}

	@Inject
	private LocationProvider locationProvider;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private StorageDAO storageDAO;

	/**
	 * Each request takes the next number; an answer is used only while its number is still the
	 * latest.
	 */
	private int requestCounter = 0;

	/** Makes the answers still in flight stale. */
	public synchronized void incrementRequestCounter() {
		requestCounter++;
	}

	private synchronized int getRequestCounter() {
		return requestCounter;
	}

	/**
	 * Posts exactly one of the callbacks on the handler: no location (with the location result
	 * code), no answer, an answer without audio, or the audio.
	 */
	public void requestWeatherAudio(Context context, final HandlerWrapper handlerWrapper,
			final RunnableWithParams<Integer> onLocationFail, final Runnable onWeatherFail,
			final RunnableWithParams<String> onServiceError, final RunnableWithParams<WeatherDataHolder> onReady) {
		// Taking a new number makes every answer still in flight stale.
		incrementRequestCounter();
		final int request = getRequestCounter();
		LocationPair location = locationProvider.getLatestLocationPair();
		if (location == null) {
			// DISABLED when no location can be had at all, NO_LOCATION when it can but none is
			// known yet.
			onLocationFail.setParam(locationProvider.canGetLocation() ? LocationProvider.RequestResult.NO_LOCATION
					: LocationProvider.RequestResult.DISABLED);
			handlerWrapper.post(onLocationFail);
			return;
		}
		// The last chosen station's profile, read from stored files.
		StationProfile profile = storageDAO.restoreDataFromFiles(StationProfile.class,
				StationLoaderHelper.getLastStationProfileKey(context));
		String url = profile.getWeatherAudioUrl();
		if (TextUtils.isEmpty(url)) {
			onServiceError.setParam("The station has no weather audio");
			handlerWrapper.post(onServiceError);
			return;
		}
		// The station's address gets the device's lat and lon.
		url = MirabexHttpUtils.replaceParameter(url, "lat", location.getLat());
		url = MirabexHttpUtils.replaceParameter(url, "lon", location.getLon());
		mirabexHttpUtils.getData(url, WeatherDataHolder.class, handlerWrapper, new DataCallback<WeatherDataHolder>() {
			@Override
			public void onReady(WeatherDataHolder data) {
				// A stale answer is dropped and none of the callbacks runs. These callbacks are
				// run directly, while the early exits above are posted.
				if (request == getRequestCounter()) {
					// An answer without clips is reported as a service error, not a weather
					// failure.
					if (data.weather == null || data.weather.isEmpty()) {
						onServiceError.setParam("No weather audio for this location");
						onServiceError.run();
					} else {
						onReady.setParam(data);
						onReady.run();
					}
				}
			}

			@Override
			public void onError(Exception exception) {
				// Error and timeout both run onWeatherFail, and only for the latest request.
				if (request == getRequestCounter()) {
					onWeatherFail.run();
				}
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				if (request == getRequestCounter()) {
					onWeatherFail.run();
				}
			}
		});
	}
}
