// Stand-in for the video player SDK (not served by any Maven registry): the player interface.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	void loadVideo(String videoId);

	boolean isPlaying();

	void pause();

	void release();
}
