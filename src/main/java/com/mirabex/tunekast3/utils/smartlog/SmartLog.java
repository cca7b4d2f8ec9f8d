package com.mirabex.tunekast3.utils.smartlog;

import com.axhive.logging.LogFactory;

/**
 * Short logger for an activity: writes to the app log under the SmartLog tag.
 */
public class SmartLog {
	public void i(String message) {
		// Logged under the SmartLog class, whichever activity calls it.
		LogFactory.get().i(SmartLog.class, message);
	}
}
