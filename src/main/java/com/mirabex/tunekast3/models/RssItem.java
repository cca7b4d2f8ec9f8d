/*
 * Text fields are set one by one through setters. Images are added by changing the list that
 * getImages returns, since there is no setter or add method for them.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One RSS item: title, link, guid, source name and its images.
 */
public class RssItem implements Serializable {

	/**
	 * A plain public-field record, one per image of the item; width and height are ints, so they
	 * are 0 when never set.
	 */
	public static class ImageInfo implements Serializable {
		public String url;
		public String md5;
		public int width;
		public int height;
	}

	private String title;
	private String link;
	private String guid;
	private String source;
	private List<ImageInfo> images = new ArrayList<ImageInfo>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public List<ImageInfo> getImages() {
		return images;
	}
}
