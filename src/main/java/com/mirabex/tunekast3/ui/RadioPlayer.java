package com.mirabex.tunekast3.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.ui.controls.MainPlayerMenuButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerWeatherButton;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

/**
 * The main player area at the bottom of the main screen: play/stop, stream state, now playing,
 * and the menu and weather buttons.
 */
public class RadioPlayer extends BasePlayer {

	/**
	 * Ids of the controls, used as their keys in controls.
	 */
	public static class Controls {
		public static final int MENU_BUTTON = 1000;
		public static final int WEATHER_BUTTON = 1001;
	}

	@Inject
	private UiCalculations uiCalculations;

	private ViewGroup hostView;
	private View playerView;
	private CurrentPlayingManager currentPlayingManager;

	public void setCurrentPlayingManager(CurrentPlayingManager currentPlayingManager) {
		this.currentPlayingManager = currentPlayingManager;
	}

	/**
	 * The host is the player area of the main screen, which holds the menu and weather buttons;
	 * the play control and texts are added at its left.
	 */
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
		// Inflated without attaching, because the params below are set when it is added.
		playerView = LayoutInflater.from(context).inflate(R.layout.radio_player, hostView, false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// These rules take effect only in a RelativeLayout host. LEFT_OF needs a sibling
		// player_weather_layout there, so the player fills the space left of the weather area.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.LEFT_OF, R.id.player_weather_layout);
		hostView.addView(playerView, params);
		setupPlayerViews(playerView);

		// Created after super.setupView() has cleared controls. The buttons are set up under the
		// host, not the player view.
		MainPlayerMenuButton menuButton = new MainPlayerMenuButton(this, Controls.MENU_BUTTON);
		menuButton.initialize();
		menuButton.setupView(uiCalculations, hostView);
		controls.put(menuButton.getId(), menuButton);

		MainPlayerWeatherButton weatherButton = new MainPlayerWeatherButton(this, Controls.WEATHER_BUTTON);
		// The weather button gets its context before initialize.
		weatherButton.setContext(context);
		weatherButton.initialize();
		weatherButton.setupView(uiCalculations, hostView);
		controls.put(weatherButton.getId(), weatherButton);

		// setCurrentPlayingManager must be called before setupView. The last loaded data is shown
		// first so the lines are filled at once.
		showNowPlaying(currentPlayingManager.getLastLoaded());
		currentPlayingManager.registerListener(nowPlayingListener);
	}

	@Override
	public void finalization() {
		super.finalization();
		hostView.removeView(playerView);
	}
}
