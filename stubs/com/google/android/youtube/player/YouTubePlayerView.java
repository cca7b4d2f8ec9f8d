// Stand-in for the video player SDK's player view (not served by any Maven registry): a plain
// View. It initialises (a developer key is needed), takes the video id and keeps the player state;
// nothing is played. It draws a placeholder: a grey 16:9 area, with the video id once one is loaded.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String shownVideoId;

	/**
	 * Any Context is taken here; the SDK's view throws IllegalStateException unless its Activity
	 * extends YouTubeBaseActivity.
	 */
	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF505050);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
	}

	/** As wide as laid out; a height left open (wrap_content) is the 16:9 of the width. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(width * 9 / 16, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shownVideoId != null) {
			canvas.drawText(shownVideoId, getWidth() / 2f, getHeight() / 2f, textPaint);
		}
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

	private class Player implements YouTubePlayer {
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
			shownVideoId = videoId;
			invalidate();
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
