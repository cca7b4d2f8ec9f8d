package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.parsers.ParserFactory;

import java.io.Serializable;

/**
 * One breaking-news audio item; its lines are shown as what plays now while it plays.
 */
public class BreakingNewsItem implements Serializable {

	private String audioUrl;
	private String line1;
	private String line2;

	public String getAudioUrl() {
		return audioUrl;
	}

	/** The item as JSON, for the metadata broadcast. */
	public String getJsonData() {
		// Built anew from the current fields on every call.
		return ParserFactory.toJson(this);
	}
}
