package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * Banner request settings taken from the page master: size, poll period, site and partner ids
 * and target parameters.
 */
public class AdRequestProperties implements Serializable {

	private int width;
	private int height;
	private int pollTime;
	private String adParameters;
	private String siteId;
	private String partnerId;

	public int getWidth() {
		return width;
	}

	/** A size that is not a number counts as 0 (no fixed size). */
	public void setWidthFromString(String width) {
		this.width = parseSize(width);
	}

	public int getHeight() {
		return height;
	}

	public void setHeightFromString(String height) {
		this.height = parseSize(height);
	}

	/** Seconds between requests. */
	public int getPollTime() {
		return pollTime;
	}

	public void setPollTime(int pollTime) {
		this.pollTime = pollTime;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	/**
	 * Parsed again on every call.
	 */
	public Map<String, Object> getParsedAdParameters() {
		return MirabexAppUtils.createMapFromAdParameters(adParameters);
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	/**
	 * A null, blank or non-numeric value gives 0: " 12 " gives 12, "100px" gives 0, and null gives
	 * 0 through the caught exception.
	 */
	private static int parseSize(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
