package com.mirabex.tunekast3.models;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * A list cell of the main page: title, image, the action (destType and url) with its texts, and
 * the content type (3 podcast episode, 7 station switch with the station id as url); webView
 * cells show as web-link cells. Its extra texts are keyed by these ids.
 */
public class CommonCellItem implements Serializable {

	public static int PODCAST_EPISODE_ID = 1;
	public static int PODCAST_SHOW = 2;

	private String title;
	private String url;
	private String destType;
	private String line1;
	private String nextScreenTitle;
	private int contentType;
	private boolean webView;
	private String imgUrl;
	private String imgMd5;
	/**
	 * Kept as text as received; nothing here parses these sizes.
	 */
	private String imgWidth;
	private String imgHeight;
	private String podcastEpisodeId;
	private String podcastShow;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getDestType() {
		return destType;
	}

	public String getLine1() {
		return line1;
	}

	public String getNextScreenTitle() {
		return nextScreenTitle;
	}

	public int getContentType() {
		return contentType;
	}

	public boolean isWebView() {
		return webView;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getImgMd5() {
		return imgMd5;
	}

	public String getImgWidth() {
		return imgWidth;
	}

	public String getImgHeight() {
		return imgHeight;
	}

	/**
	 * A new array on every call, keyed 1 and 2; the value is null when the cell carries no such
	 * text.
	 */
	public SparseArray<String> getAdditonalText() {
		SparseArray<String> text = new SparseArray<String>();
		text.put(PODCAST_EPISODE_ID, podcastEpisodeId);
		text.put(PODCAST_SHOW, podcastShow);
		return text;
	}
}
