/*
 * A mutable holder filled through setters. Its identity comes from the wrapped episode, which
 * DownloadMaster uses to find and remove entries by id. The caller sets the two download flags,
 * and checkFileExist reads the file system instead of using them.
 */
package com.mirabex.tunekast3.models;

import java.io.File;
import java.io.Serializable;

/**
 * An episode with its podcast's name, description and image, and the state of its local copy.
 */
public class DownloadItem implements Serializable {

	private Episode episode;
	private String podcastName;
	private String podcastDescription;
	private String podcastImgUrl;
	private String podcastImgMd5;
	private int podcastImgWidth;
	private int podcastImgHeight;
	private String trackName;
	private String filePath;
	private boolean downloadComplete;
	private boolean downloadErrors;

	/** The id of the episode. */
	public String getId() {
		// Null when no episode is set. DownloadMaster compares the requested id against this
		// value, so such an item is never matched, not even for a null id.
		return episode == null ? null : episode.getId();
	}

	public Episode getEpisode() {
		return episode;
	}

	public void setEpisode(Episode episode) {
		this.episode = episode;
	}

	public String getPodcastName() {
		return podcastName;
	}

	public void setPodcastName(String podcastName) {
		this.podcastName = podcastName;
	}

	public void setPodcastDescription(String podcastDescription) {
		this.podcastDescription = podcastDescription;
	}

	public String getPodcastImgUrl() {
		return podcastImgUrl;
	}

	public void setPodcastImgUrl(String podcastImgUrl) {
		this.podcastImgUrl = podcastImgUrl;
	}

	public void setPodcastImgMd5(String podcastImgMd5) {
		this.podcastImgMd5 = podcastImgMd5;
	}

	public void setPodcastImgWidth(int podcastImgWidth) {
		this.podcastImgWidth = podcastImgWidth;
	}

	public void setPodcastImgHeight(int podcastImgHeight) {
		this.podcastImgHeight = podcastImgHeight;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}

	public void setDownloadErrors(boolean downloadErrors) {
		this.downloadErrors = downloadErrors;
	}

	public boolean isDownloadComplete() {
		return downloadComplete;
	}

	/**
	 * Set separately from downloadComplete; nothing in this class keeps the two flags consistent
	 * with each other.
	 */
	public boolean hasDownloadErrors() {
		return downloadErrors;
	}

	/** True when the local copy is on disk. */
	public boolean checkFileExist() {
		// Checks the disk on every call and ignores the downloadComplete flag. A null path gives
		// false without touching the file system.
		return filePath != null && new File(filePath).exists();
	}
}
