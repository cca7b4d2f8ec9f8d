// Stand-in for the video player SDK's player view (not served by any Maven registry): a plain
// View. It initialises (a developer key is needed), takes the video id and keeps the player state;
// nothing is played.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Answers the listener on the main thread: a player, or DEVELOPER_KEY_INVALID for an empty key.
	 */
	@Override
	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (developerKey == null || developerKey.length() == 0) {
					listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
				} else {
					listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
				}
			}
		});
	}

	private static class Player implements YouTubePlayer {
		private String videoId;
		private boolean playing;
		private boolean released;

		@Override
		public void loadVideo(String videoId) {
			if (released) {
				throw new IllegalStateException("This player has been released");
			}
			this.videoId = videoId;
			playing = videoId != null;
		}

		@Override
		public boolean isPlaying() {
			return playing;
		}

		@Override
		public void pause() {
			playing = false;
		}

		@Override
		public void release() {
			released = true;
			playing = false;
			videoId = null;
		}
	}
}
