package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Keeps the playback position (ms) of each episode id, in preferences, and which episode plays.
 */
@Singleton
public class EpisodeHistoryController {

	private final SharedPreferences positions;
	private String currentPlayingEpisodeId;

	@Inject
	public EpisodeHistoryController(Application application) {
		positions = application.getSharedPreferences("EpisodeHistory", Context.MODE_PRIVATE);
	}

	public void setCurrentPlayingEpisodeId(String episodeId) {
		currentPlayingEpisodeId = episodeId;
	}

	/** @return the saved position, or -1 when none is saved */
	public int getEpisodePosition(String episodeId) {
		// A null id gives -1 without a lookup, the same as an id with nothing saved.
		return episodeId == null ? -1 : positions.getInt(episodeId, -1);
	}

	/**
	 * Without a current episode the position is dropped; commit writes it to disk before
	 * returning.
	 */
	public void savePositionForCurrentEpisode(int position) {
		if (currentPlayingEpisodeId != null) {
			positions.edit().putInt(currentPlayingEpisodeId, position).commit();
		}
	}
}
