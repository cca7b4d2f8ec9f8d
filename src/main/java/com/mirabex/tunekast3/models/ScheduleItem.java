package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One show of the station's schedule: its day, time, title, host and image.
 */
public class ScheduleItem implements Serializable {

	/**
	 * Day and time are kept as the text received; nothing here parses or orders them.
	 */
	private String day;
	private String time;
	private String title;
	private String host;
	private String imageUrl;

	public String getDay() {
		return day;
	}

	public String getTime() {
		return time;
	}

	public String getTitle() {
		return title;
	}

	public String getHost() {
		return host;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
