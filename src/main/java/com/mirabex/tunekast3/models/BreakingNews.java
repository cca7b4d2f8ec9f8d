package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The breaking-news feed: the items to play and the interval, in seconds, before it is asked
 * for again.
 */
public class BreakingNews implements Serializable {

	/**
	 * In seconds, as sent with the feed; 0 until set.
	 */
	private int interval;
	private List<BreakingNewsItem> items = new ArrayList<BreakingNewsItem>();

	public int getInterval() {
		return interval;
	}

	public int itemsCount() {
		return items.size();
	}

	/**
	 * index must be in 0..itemsCount()-1; anything else throws IndexOutOfBoundsException.
	 */
	public BreakingNewsItem itemAt(int index) {
		return items.get(index);
	}

	@Override
	public String toString() {
		return "BreakingNews{interval=" + interval + ", items=" + items.size() + "}";
	}
}
