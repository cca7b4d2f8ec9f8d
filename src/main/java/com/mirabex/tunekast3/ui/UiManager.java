/*
 * Owns the UI areas of the main screen and routes player state to them. Each create method injects
 * the new controller, gives it its context, handler and host view, calls setupView, then calls
 * addPlayer. addPlayer files the controller under its category and replays the last action seen
 * for that category, so it starts in the current state. receiveMessage records the action per
 * category and passes it to every player filed there. Removing a player takes it out of its list
 * and calls its finalization.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Creates the UI areas (main player, menu, car mode, share menu), keeps the players by slot (their
 * category) and hands each player message to the players of its category.
 */
@Singleton
public class UiManager {

	/**
	 * Several controllers can share a category: RadioPlayer and CarModePlayer both sit in the
	 * stream list, and both get each stream message.
	 */
	private HashMap<Integer, ArrayList<UiController>> players = new HashMap<Integer, ArrayList<UiController>>();
	/**
	 * The last action per category, so a player created later starts in the current state.
	 */
	private HashMap<Integer, Integer> lastActions = new HashMap<Integer, Integer>();
	private ShareController shareController;
	private MainActivity carModeActivity;

	public void createRadioPlayer(MainActivity activity, HandlerWrapper handlerWrapper, CurrentPlayingManager currentPlayingManager) {
		// A second call replaces the radio player: the old one is finalized, which removes its
		// view, before the new one is built.
		removePlayer(playerOfClass(UiController.Category.STREAM, RadioPlayer.class));
		RadioPlayer player = new RadioPlayer();
		RoboGuice.injectMembers(activity, player);
		player.setContext(activity);
		player.setHandlerWrapper(handlerWrapper);
		player.setCurrentPlayingManager(currentPlayingManager);
		player.setView(activity.findViewById(R.id.main_player_layout));
		// Injection and setView must come before setupView, which inflates into the host and uses
		// the injected members.
		player.setupView();
		addPlayer(player);
	}

	public MenuController createMainMenu(Activity activity, HandlerWrapper handlerWrapper, NavigationControl navigationControl) {
		removePlayer(playerOfClass(70, MenuController.class));
		MenuController menu = new MenuController();
		RoboGuice.injectMembers(activity, menu);
		menu.setHandlerWrapper(handlerWrapper);
		menu.setNavigationControl(navigationControl);
		menu.setView(activity.findViewById(R.id.mainRoot));
		menu.setupView();
		addPlayer(menu);
		return menu;
	}

	public void createCarModePlayer(RelativeLayout layout, MainActivity activity) {
		// Only one car mode player exists at a time; a repeated call leaves the shown one in
		// place.
		if (playerOfClass(UiController.Category.STREAM, CarModePlayer.class) != null) {
			return;
		}
		CarModePlayer player = new CarModePlayer();
		RoboGuice.injectMembers(activity, player);
		player.setContext(activity);
		player.setUiManager(this);
		player.setHandlerWrapper(activity.getHandlerWrapper());
		player.setView(layout);
		player.setupView();
		addPlayer(player);
		// Kept for the broadcast sent when car mode closes.
		carModeActivity = activity;
		activity.setCarModeShown(true);
	}

	/**
	 * Closing car mode is announced with ACTION_CAR_MODE_CLOSED, so the main screen restarts what
	 * it held back while car mode was shown.
	 */
	public void removeCarModePlayer() {
		UiController player = (UiController) playerOfClass(UiController.Category.STREAM, CarModePlayer.class);
		if (player == null) {
			return;
		}
		removePlayer(player);
		Intent intent = new Intent(MainActivity.ACTION_CAR_MODE_CLOSED);
		intent.putExtra(MainActivity.EXTRA_CAR_MODE_TYPE, MainActivity.TYPE_CAR_MODE);
		LocalBroadcastManager.getInstance(carModeActivity).sendBroadcast(intent);
		carModeActivity = null;
	}

	/**
	 * Returns the first player of the slot that is an instance of the class, or null.
	 */
	public Object playerOfClass(int slot, Class<?> type) {
		ArrayList<UiController> list = players.get(slot);
		if (list != null) {
			for (UiController player : list) {
				if (type.isInstance(player)) {
					return player;
				}
			}
		}
		return null;
	}

	public ShareController createShareMenu(Activity activity, HandlerWrapper handlerWrapper, RelativeLayout parent, int type,
			String text, String imageUrl, String url, String imageMd5, String title) {
		removeShareMenu();
		shareController = new ShareController(activity, parent, type, text, imageUrl, url, imageMd5, title);
		RoboGuice.injectMembers(activity, shareController);
		shareController.open(handlerWrapper);
		return shareController;
	}

	public void removeShareMenu() {
		if (shareController != null) {
			shareController.close();
			shareController = null;
		}
	}

	/**
	 * A category of -1 (a message without extras) reaches no player.
	 */
	public void receiveMessage(int category, int action, Bundle data) {
		lastActions.put(category, action);
		ArrayList<UiController> list = players.get(category);
		if (list != null) {
			// Iterates a copy, so a player that adds or removes players while handling the message
			// does not break the loop.
			for (UiController player : new ArrayList<UiController>(list)) {
				player.receiveMessage(action, data);
			}
		}
	}

	public void finalization() {
		removeShareMenu();
		for (ArrayList<UiController> list : players.values()) {
			for (UiController player : list) {
				player.finalization();
			}
		}
		// lastActions is not cleared, so players created after this start in the last known state.
		players.clear();
		carModeActivity = null;
	}

	private void addPlayer(UiController player) {
		ArrayList<UiController> list = players.get(player.getCategory());
		if (list == null) {
			list = new ArrayList<UiController>();
			players.put(player.getCategory(), list);
		}
		list.add(player);
		Integer action = lastActions.get(player.getCategory());
		if (action != null) {
			// Only the action is replayed; its data Bundle is not kept, so null is passed.
			player.receiveMessage(action, null);
		}
	}

	private void removePlayer(Object player) {
		if (player != null) {
			ArrayList<UiController> list = players.get(((UiController) player).getCategory());
			// Every caller passes a result of playerOfClass, so the list for its category exists.
			list.remove(player);
			((UiController) player).finalization();
		}
	}
}
