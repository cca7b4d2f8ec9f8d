package com.mirabex.tunekast3.data;

import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.StationProfile;

/**
 * Holds the current station profile for the whole app; null until one is loaded.
 */
@Singleton
public class DataManager {

	/**
	 * volatile, so a profile set on one thread is seen by readers on other threads without
	 * locking.
	 */
	private volatile StationProfile stationProfile;

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}
}
