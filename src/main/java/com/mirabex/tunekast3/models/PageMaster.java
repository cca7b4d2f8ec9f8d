package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The main page of the station: its analytics name and its banner ad settings.
 */
public class PageMaster implements Serializable {

	private String pageName;
	/**
	 * Width and height are text, not numbers, and must be parsed before use as sizes.
	 */
	private String adWidth;
	private String adHeight;
	/**
	 * When absent this keeps the int default of 0.
	 */
	private int adPoll;
	private String adParamaters;
	private String adSiteId;
	private String adPartnerId;
	private String layoutPollUrl;
	private String rssUrl;
	private List<CommonCellItem> cellItems = new ArrayList<CommonCellItem>();

	/** The address polled for the current-master block at the top of the main list. */
	public String getLayoutPollUrl() {
		return layoutPollUrl;
	}

	/** The RSS headline feed(s) of the main list, one address per line. */
	public String getRssUrl() {
		return rssUrl;
	}

	/** The link, web and station cells of the main list, after the RSS headlines. */
	public List<CommonCellItem> getCellItems() {
		return cellItems;
	}

	public String getPageName() {
		return pageName;
	}

	public String getAdWidth() {
		return adWidth;
	}

	public String getAdHeight() {
		return adHeight;
	}

	/** Seconds between banner requests. */
	public int getAdPoll() {
		return adPoll;
	}

	/** Target parameters as "key=>value||key=>value". */
	public String getAdParamaters() {
		// For example, "genre=>rock||age=>25" holds two pairs: genre to rock, and age to 25.
		return adParamaters;
	}

	public String getAdSiteId() {
		return adSiteId;
	}

	public String getAdPartnerId() {
		return adPartnerId;
	}
}
