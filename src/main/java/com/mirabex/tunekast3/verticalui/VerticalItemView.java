package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import roboguice.RoboGuice;

/**
 * The base row view of the vertical main list: keeps its assigned size and reaches the
 * VerticalUiController.
 */
public class VerticalItemView extends RelativeLayout {

	/**
	 * Null until initialize() runs.
	 */
	protected VerticalUiController controller;
	private int viewWidth;
	private int viewHeight;

	public VerticalItemView(Context context) {
		super(context);
	}

	public VerticalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs once the child views exist (after inflation), before the row is filled.
	 */
	public void initialize() {
		// The controller comes from the injector of the view's context. It is a singleton, so
		// every row shares one instance.
		controller = RoboGuice.getInjector(getContext()).getInstance(VerticalUiController.class);
	}

	public void setSize(int width, int height) {
		// The factory passes WRAP_CONTENT as the height, so getViewHeight() can return that
		// negative constant rather than pixels.
		viewWidth = width;
		viewHeight = height;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	/**
	 * Called before a recycled row is filled again; stops what the previous item left running.
	 */
	public void clearBlockData() {
		clearAnimation();
	}
}
