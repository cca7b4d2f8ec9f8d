package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One entry of the navigation menu: its action name, the next screen's address, title and view
 * type, its icon and its place in the menu.
 */
public class MenuItem implements Serializable {

	private String name;
	private String nextScreenUrl;
	private String nextScreenTitle;
	private String viewType;
	/**
	 * Held as text, so ordering by it without parsing compares strings: "10" sorts before "9".
	 */
	private String baseMenuPosition;
	private String enableUrl;
	private String imageUrl;
	/**
	 * Pairs with imageUrl; enableUrl has no hash of its own.
	 */
	private String imageMd5;

	public String getName() {
		return name;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public String getNextScreenTitle() {
		return nextScreenTitle;
	}

	/** "", "web", "web1", "web2" or "web3". */
	public String getViewType() {
		return viewType;
	}

	public String getBaseMenuPosition() {
		return baseMenuPosition;
	}

	/** The icon of the enabled item. */
	public String getEnableUrl() {
		return enableUrl;
	}

	/** The icon shown in the slide-out menu. */
	public String getImageUrl() {
		return imageUrl;
	}

	public String getImageMd5() {
		return imageMd5;
	}
}
