package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The "now playing" slides of the main screen.
 */
public class CurrentMaster implements Serializable {

	private List<CurrentMasterItem> currentMasterItems = new ArrayList<CurrentMasterItem>();

	public List<CurrentMasterItem> getCurrentMasterItems() {
		return currentMasterItems;
	}

	public int getSize() {
		// A null list counts as empty, so getCurrentMasterItem returns null for every index
		// instead of throwing.
		return currentMasterItems == null ? 0 : currentMasterItems.size();
	}

	/** Null when the index is outside the list. */
	public CurrentMasterItem getCurrentMasterItem(int index) {
		if (index < 0 || index >= getSize()) {
			return null;
		}
		return currentMasterItems.get(index);
	}
}
