package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Song details: display lines, cover art, sample and buy addresses, the album's tracks, the
 * analytics page name and the address it was loaded from.
 */
public class SongInfo implements Serializable {

	/**
	 * url is the only field with a setter, so it can be filled in after the rest are read.
	 */
	private String url;
	private String pageName;
	private String coverArt;
	private String audioUrl;
	private String videoUrl;
	private String mercSongUrl;
	/**
	 * Seven separate display lines, each null when absent; nothing here collects them into a list.
	 */
	private String line1;
	private String line2;
	private String line3;
	private String line4;
	private String line5;
	private String line6;
	private String line7;
	private List<String> songs = new ArrayList<String>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPageName() {
		return pageName;
	}

	public String getCoverArt() {
		return coverArt;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getMercSongUrl() {
		return mercSongUrl;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getLine3() {
		return line3;
	}

	public String getLine4() {
		return line4;
	}

	public String getLine5() {
		return line5;
	}

	public String getLine6() {
		return line6;
	}

	public String getLine7() {
		return line7;
	}

	/** The number of album tracks. */
	public int getSize() {
		return songs.size();
	}

	public String getSong(int index) {
		// Throws for an index outside 0 to getSize()-1.
		return songs.get(index);
	}
}
