/*
 * Inflates the car mode layout into the host given by setView, wires the shared player views and a
 * close button, and follows now-playing data until UiManager finalizes it.
 */
package com.mirabex.tunekast3.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;

/**
 * Full-screen player with large controls for use while driving; shown in the car mode host of
 * the main screen until its close button (or back) removes it.
 */
public class CarModePlayer extends BasePlayer {

	private ViewGroup hostView;
	private View playerView;
	private UiManager uiManager;

	public void setUiManager(UiManager uiManager) {
		this.uiManager = uiManager;
	}

	@Override
	public void setView(View view) {
		hostView = (ViewGroup) view;
	}

	@Override
	public View getView() {
		return playerView;
	}

	@Override
	public void setupView() {
		super.setupView();
		// Inflated without attaching, so that addView adds it exactly once; finalization removes
		// it again.
		playerView = LayoutInflater.from(context).inflate(R.layout.car_mode_player, hostView, false);
		hostView.addView(playerView);
		setupPlayerViews(playerView);
		playerView.findViewById(R.id.car_mode_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uiManager.removeCarModePlayer();
			}
		});

		// The context must be the MainActivity; the last loaded data fills the lines before the
		// listener delivers updates.
		CurrentPlayingManager currentPlayingManager = ((MainActivity) context).getCurrentPlayingManager();
		showNowPlaying(currentPlayingManager.getLastLoaded());
		currentPlayingManager.registerListener(nowPlayingListener);
	}

	@Override
	public void finalization() {
		super.finalization();
		hostView.removeView(playerView);
	}
}
