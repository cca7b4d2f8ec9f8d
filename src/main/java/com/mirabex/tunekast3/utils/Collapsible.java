package com.mirabex.tunekast3.utils;

/**
 * Told when the app goes to the background and when it comes back to the foreground.
 */
public interface Collapsible {
	void onGoBackground();

	void onGoForeground();
}
