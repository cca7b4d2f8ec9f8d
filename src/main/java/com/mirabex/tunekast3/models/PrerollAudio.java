package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A pre-roll audio ad: its audio, the impression tracking addresses and the interval, in
 * seconds, before the next one.
 */
public class PrerollAudio implements Serializable {

	private String audioUrl;
	/**
	 * In seconds; it stays 0 when not supplied.
	 */
	private int audioInterval;
	private List<String> audioTrackingUrls = new ArrayList<String>();

	public String getAudioUrl() {
		return audioUrl;
	}

	public int getAudioInterval() {
		return audioInterval;
	}

	public List<String> getAudioTrackingUrls() {
		return audioTrackingUrls;
	}

	@Override
	public String toString() {
		// The list prints through its own toString, as tracking=[a, b], or as [] when empty.
		return "PrerollAudio{audioUrl=" + audioUrl + ", interval=" + audioInterval + ", tracking=" + audioTrackingUrls + "}";
	}
}
