package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.parsers.ParserFactory;

import java.io.Serializable;

/**
 * One breaking-news audio item.
 */
public class BreakingNewsItem implements Serializable {

	private String audioUrl;

	public String getAudioUrl() {
		return audioUrl;
	}

	/** The item as JSON, for the metadata broadcast. */
	public String getJsonData() {
		return ParserFactory.toJson(this);
	}
}
