package com.mirabex.tunekast3.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ellipsizing TextView for list rows; the text is cut with "…" at maxLines.
 */
public class AutoEllipsizedTextView extends EllipsizingTextView {

	public AutoEllipsizedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextWithEllipsizing(String text) {
		// Ellipsizing comes from the base class; this method only sets the text.
		setText(text);
	}
}
