package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of downloads (or playlist episodes) with lookup by episode id.
 */
public class DownloadMaster implements Serializable {

	private List<DownloadItem> items = new ArrayList<DownloadItem>();

	public List<DownloadItem> getItems() {
		return items;
	}

	public int size() {
		return items.size();
	}

	/** The index of the item with this id, or -1. */
	public int getItemIndexById(String id) {
		for (int i = 0; i < items.size(); i++) {
			// A null id never matches, not even an item whose own id is null.
			if (id != null && id.equals(items.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	public void removeItemWithId(String id) {
		// With repeated ids only the first match is removed.
		int index = getItemIndexById(id);
		if (index >= 0) {
			items.remove(index);
		}
	}
}
