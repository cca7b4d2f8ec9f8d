package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * The geo-IP answer: the country of the device's address.
 */
public class GeoIpInfo implements Serializable {

	/**
	 * There is no setter, so the code comes only from deserialization and may be null.
	 */
	private String countryCode;

	public String getCountryCode() {
		return countryCode;
	}

	@Override
	public String toString() {
		return "GeoIpInfo{countryCode=" + countryCode + "}";
	}
}
