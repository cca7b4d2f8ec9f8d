package com.mirabex.tunekast3.location;

/**
 * A latitude/longitude pair as the text that goes into URL parameters.
 */
public class LocationPair {

	private final String lat;
	private final String lon;

	public LocationPair(double lat, double lon) {
		// Java's double text: 52.52 gives "52.52", while very small values use the exponent form,
		// e.g. "1.0E-5".
		this.lat = String.valueOf(lat);
		this.lon = String.valueOf(lon);
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}
}
