package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Creates the cell views of the vertical main list from their layouts, full screen width.
 */
@Singleton
public class VerticalViewFactory {

	@Inject
	private UiCalculations uiCalculations;

	public UiCalculations getUiCalculations() {
		return uiCalculations;
	}

	/**
	 * Inflates a cell layout whose root is a VerticalItemView and initializes it.
	 */
	public VerticalItemView createCell(Context context, int layout) {
		// Inflated without a parent, so the root's layout attributes from the XML are dropped; the
		// layout params are set below instead.
		VerticalItemView view = (VerticalItemView) LayoutInflater.from(context).inflate(layout, null);
		int width = uiCalculations.getScreenWidth();
		view.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The height is recorded as the WRAP_CONTENT constant, not pixels.
		view.setSize(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Runs last, once inflation has created the children.
		view.initialize();
		return view;
	}
}
