package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

/**
 * Play/stop button, state text and now-playing lines shared by the main player and the car mode
 * player. The state follows the stream messages (category 10) that UiManager hands on.
 */
public abstract class BasePlayer extends UiController {

	@Inject
	protected AudioUiController audioUiController;

	protected Context context;

	private ImageView playButton;
	private ProgressBar progress;
	private TextView stateText;
	private TextView line1;
	private TextView line2;
	/**
	 * Starts as waiting, so the progress shows until the first stream message.
	 */
	private int action = Action.WAITING;
	/**
	 * Set on finalization, so now-playing updates that arrive after closing are ignored.
	 */
	private boolean closed = false;

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int getCategory() {
		return Category.STREAM;
	}

	/**
	 * Finds the common player views under root (the same ids in both player layouts).
	 */
	protected void setupPlayerViews(View root) {
		// Both player layouts must contain all five ids.
		playButton = (ImageView) root.findViewById(R.id.player_play_button);
		progress = (ProgressBar) root.findViewById(R.id.player_progress);
		stateText = (TextView) root.findViewById(R.id.player_state_text);
		line1 = (TextView) root.findViewById(R.id.player_line1);
		line2 = (TextView) root.findViewById(R.id.player_line2);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlay();
			}
		});
		// Shows the stored state now that the views exist.
		showState();
	}

	/**
	 * Playing or buffering radio is paused; otherwise the radio starts and the player waits for
	 * the stream.
	 */
	private void togglePlay() {
		AudioServiceController controller = audioUiController.getController();
		// With no controller available, the tap does nothing.
		if (controller == null) {
			return;
		}
		if (controller.isRadioPlaying()) {
			controller.pauseRadio();
		} else {
			// Shows waiting at once, before the stream reports back.
			receiveMessage(Action.WAITING, null);
			controller.playRadio();
		}
	}

	@Override
	public void receiveMessage(int action, Bundle data) {
		// Playing, stopped and error are kept as they are. Reconnect, ad video and audio start all
		// count as waiting. Any other action changes neither the state nor the views.
		switch (action) {
			case Action.PLAYING:
			case Action.STOPPED:
			case Action.ERROR:
				this.action = action;
				break;
			case Action.WAITING:
			case Action.RECONNECT:
			case Action.AD_VIDEO_REQUESTED:
			case Action.AUDIO_START:
				this.action = Action.WAITING;
				break;
			default:
				return;
		}
		showState();
	}

	private void showState() {
		// Before setupPlayerViews there are no views. The state is kept and shown once they exist.
		if (playButton == null) {
			return;
		}
		boolean waiting = action == Action.WAITING;
		progress.setVisibility(waiting ? View.VISIBLE : View.GONE);
		// Shows the pause icon while waiting too, not only while playing.
		playButton.setImageResource(action == Action.PLAYING || waiting
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		int text;
		switch (action) {
			case Action.PLAYING:
				text = R.string.player_state_playing;
				break;
			case Action.STOPPED:
				text = R.string.player_state_stopped;
				break;
			case Action.ERROR:
				text = R.string.player_state_error;
				break;
			// Covers waiting, the only other value the action can hold.
			default:
				text = R.string.player_state_waiting;
				break;
		}
		stateText.setText(text);
	}

	/**
	 * Shows the lines of the first now-playing item; no data keeps the lines empty.
	 */
	protected void showNowPlaying(CurrentMaster currentMaster) {
		CurrentMasterItem item = null;
		// Only item 0 is shown. Null or empty data, or null lines, give empty text.
		if (currentMaster != null && currentMaster.getSize() > 0) {
			item = currentMaster.getCurrentMasterItem(0);
		}
		line1.setText(item != null && item.getLine1() != null ? item.getLine1() : "");
		line2.setText(item != null && item.getLine2() != null ? item.getLine2() : "");
	}

	/**
	 * Registered with the CurrentPlayingManager, which runs it on the UI thread with the new data;
	 * a closed player ignores it.
	 */
	protected RunnableWithParams<CurrentMaster> nowPlayingListener = new RunnableWithParams<CurrentMaster>() {
		@Override
		public void run() {
			if (!closed) {
				showNowPlaying(getParam());
			}
		}
	};

	@Override
	public void finalization() {
		// Set before the base cleanup, so an update that comes in during it is ignored.
		closed = true;
		super.finalization();
	}
}
