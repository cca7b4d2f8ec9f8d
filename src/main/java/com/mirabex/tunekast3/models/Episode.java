package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One podcast episode: its id, audio address, title and description.
 */
public class Episode implements Serializable {

	/**
	 * The id is what DownloadItem and DownloadMaster tell downloads apart by; it has no setter.
	 */
	private String id;
	private String audioUrl;
	private String episodeTitle;
	private String episodeDescription;

	public String getId() {
		return id;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public String getEpisodeDescription() {
		return episodeDescription;
	}
}
