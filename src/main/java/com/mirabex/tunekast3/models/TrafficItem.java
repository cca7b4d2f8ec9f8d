/*
 * A read-only report record whose id is the key that TrafficMaster.getTrafficItem searches by.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One traffic report: id, headline, road-condition icon, image and audio.
 */
public class TrafficItem implements Serializable {

	/**
	 * Uniqueness is not checked: with duplicates the first report in the list wins, and a null id
	 * is never matched.
	 */
	private String id;
	private String line1;
	private String roadConditionImageUrl;
	private String imageUrl;
	private String audioUrl;

	public String getId() {
		return id;
	}

	public String getLine1() {
		return line1;
	}

	public String getRoadConditionImageUrl() {
		return roadConditionImageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}
}
