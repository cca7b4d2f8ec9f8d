/*
 * Holds values only: each getter returns its field unchanged, and nothing in this class sets them.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One podcast (show) of the list; nxtScrnUrl addresses its episodes.
 */
public class PodcastItem implements Serializable {

	private String podcastId;
	private String podcastName;
	private String podcastDescription;
	/**
	 * A single image address with no md5 or size, unlike PodcastEpisode and DownloadItem, which
	 * carry both.
	 */
	private String anyImageUrl;
	private String nxtScrnUrl;

	public String getPodcastId() {
		return podcastId;
	}

	public String getPodcastName() {
		return podcastName;
	}

	public String getPodcastDescription() {
		return podcastDescription;
	}

	public String getAnyImageUrl() {
		return anyImageUrl;
	}

	public String getNxtScrnUrl() {
		return nxtScrnUrl;
	}
}
