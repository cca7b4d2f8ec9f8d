package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The station's recently or most played songs.
 */
public class Playlist implements Serializable {

	/** One played song: title, artist, the time it played, its cover and its song-info address. */
	public static class Song implements Serializable {

		private String title;
		private String artist;
		/**
		 * Kept as the text received; nothing here parses or orders it.
		 */
		private String time;
		private String imageUrl;
		private String songInfoUrl;

		public String getTitle() {
			return title;
		}

		public String getArtist() {
			return artist;
		}

		public String getTime() {
			return time;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getSongInfoUrl() {
			return songInfoUrl;
		}
	}

	/**
	 * Kept in the order received. getItems returns this same list, so a caller's changes show
	 * here.
	 */
	private List<Song> items = new ArrayList<Song>();

	public List<Song> getItems() {
		return items;
	}
}
