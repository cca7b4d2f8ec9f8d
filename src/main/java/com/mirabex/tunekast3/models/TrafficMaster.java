package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The traffic page: its title, city, the "play all" audio and the reports.
 */
public class TrafficMaster implements Serializable {

	private boolean loadComplete;
	private String pageTitle;
	private String city;
	/**
	 * One audio for all the reports, apart from each TrafficItem's own audioUrl.
	 */
	private String playAllUrl;
	private List<TrafficItem> items = new ArrayList<TrafficItem>();

	public boolean getLoadComplete() {
		return loadComplete;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public String getCity() {
		return city;
	}

	public String getPlayAllUrl() {
		return playAllUrl;
	}

	public List<TrafficItem> getItems() {
		return items;
	}

	/** The report with this id, or null. */
	public TrafficItem getTrafficItem(String id) {
		for (TrafficItem item : items) {
			// A null argument matches nothing, and with repeated ids the first report wins.
			if (item.getId() != null && item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}
}
