package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The station's navigation menu: its items in display order.
 */
public class NavigationControl implements Serializable {

	private boolean loadComplete;
	private List<MenuItem> menuItems = new ArrayList<MenuItem>();

	public boolean getLoadComplete() {
		return loadComplete;
	}

	public List<MenuItem> getMenuItems() {
		return menuItems;
	}

	/** The first item with this name, ignoring case, or null. */
	public MenuItem findByName(String name) {
		for (MenuItem item : menuItems) {
			// A null name throws here, because it is the receiver; items whose own name is null
			// are passed over.
			if (name.equalsIgnoreCase(item.getName())) {
				return item;
			}
		}
		return null;
	}
}
