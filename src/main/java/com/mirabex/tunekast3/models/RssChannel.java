package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of one RSS feed, or of several merged.
 */
public class RssChannel implements Serializable {

	private List<RssItem> items = new ArrayList<RssItem>();

	public List<RssItem> getItems() {
		return items;
	}

	public RssItem getItem(int index) {
		// Throws for an index outside the list; there is no null fallback.
		return items.get(index);
	}
}
