/*
 * Holds values it does not compute: apart from addEpisode, every member only returns a field. eol
 * and nextListUrl describe paging, and addEpisode lets episodes from later pages be appended to
 * the same list.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page, or merged pages, of the episodes of one podcast, with the podcast's name,
 * description and image.
 */
public class PodcastEpisode implements Serializable {

	private boolean loadComplete;
	private boolean eol;
	private String nextListUrl;
	private String podcastId;
	private String podcastName;
	private String podcastDescription;
	private String imgUrl;
	private String imgUrlMd5;
	private int imgWidth;
	private int imgHeight;
	/**
	 * Starts empty, so getSize is 0 and addEpisode works before any episode exists.
	 */
	private List<Episode> episodes = new ArrayList<Episode>();

	public boolean getLoadComplete() {
		return loadComplete;
	}

	public boolean isEol() {
		return eol;
	}

	public String getNextListUrl() {
		return nextListUrl;
	}

	public String getPodcastId() {
		return podcastId;
	}

	public String getPodcastName() {
		return podcastName;
	}

	public String getPodcastDescription() {
		return podcastDescription;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getImgUrlMd5() {
		return imgUrlMd5;
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public List<Episode> getEpisodes() {
		return episodes;
	}

	public int getSize() {
		return episodes.size();
	}

	/**
	 * Throws IndexOutOfBoundsException outside 0 to getSize()-1, unlike CurrentMaster's lookup,
	 * which returns null.
	 */
	public Episode getEpisode(int index) {
		return episodes.get(index);
	}

	/**
	 * Appends at the end, keeping page order; duplicates are not checked.
	 */
	public void addEpisode(Episode episode) {
		episodes.add(episode);
	}
}
