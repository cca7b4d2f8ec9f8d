/*
 * Copies the pre-roll video ad's site id, partner id and parameter text from a StationProfile when
 * built; the no-argument constructor leaves all three null.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The pre-roll video ad settings of the station profile: site id, partner id and target
 * parameters.
 */
public class AdInterstitialData implements Serializable {

	private String siteId;
	private String partnerId;
	private String parameters;

	public AdInterstitialData() {
	}

	public AdInterstitialData(StationProfile stationProfile) {
		siteId = stationProfile.getAdPrerollVideoSiteId();
		partnerId = stationProfile.getAdPrerollVideoPartnerId();
		parameters = stationProfile.getAdPrerollVideoParameters();
	}

	/**
	 * Parses the stored parameter text on each call rather than keeping a parsed copy.
	 */
	public HashMap<String, Object> mapParameters() {
		return MirabexAppUtils.createMapFromAdParameters(parameters);
	}

	public String getSiteId() {
		return siteId;
	}

	public String getPartnerId() {
		return partnerId;
	}
}
