package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A multi-line TextView that ends its text with "…" when it does not fit in maxLines.
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set after the base constructor reads the attributes, so END overrides any ellipsize
		// value given in the layout XML.
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
