package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page, or merged pages, of the station's podcast list; eol marks the last page and
 * nextListUrl addresses the next one.
 */
public class Podcast implements Serializable {

	private boolean loadComplete;
	private boolean eol;
	private String nextListUrl;
	private List<PodcastItem> podcastItems = new ArrayList<PodcastItem>();

	public boolean getLoadComplete() {
		return loadComplete;
	}

	public boolean isEol() {
		return eol;
	}

	public String getNextListUrl() {
		return nextListUrl;
	}

	public List<PodcastItem> getPodcastItems() {
		return podcastItems;
	}

	public int getSize() {
		return podcastItems.size();
	}

	public PodcastItem getPodcastItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getSize()-1, unlike
		// CurrentMaster, which returns null.
		return podcastItems.get(index);
	}

	/**
	 * Appends at the end, so a further page's items follow those already held.
	 */
	public void addPodcastItem(PodcastItem item) {
		podcastItems.add(item);
	}
}
