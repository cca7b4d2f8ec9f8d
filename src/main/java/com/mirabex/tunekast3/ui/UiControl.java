package com.mirabex.tunekast3.ui;

import android.view.View;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * A piece of UI inside a UiController: finds its views under the parent view, sizes them and
 * reports them by name.
 */
public abstract class UiControl {

	/**
	 * The controller that owns this control.
	 */
	protected UiController player;
	private int id;

	public UiControl(UiController player, int id) {
		this.player = player;
		this.id = id;
	}

	/**
	 * No-op by default. RadioPlayer calls initialize before setupView.
	 */
	public void initialize() {
	}

	public void setupView(UiCalculations calculations, View parentView) {
	}

	public abstract String getName();

	public abstract HashMap<String, View> listUsedViews();

	/**
	 * Key of this control in its controller's controls map.
	 */
	public int getId() {
		return id;
	}
}
