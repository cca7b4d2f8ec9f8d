// Stand-in for the axhive utils library (not served by any Maven registry): TesterServiceAccessor,
// the link to an external tester app. No tester app exists here, so it never connects and the
// calls that would bind to it have nothing to do.
package com.axhive.utils;

import android.content.Context;

public class TesterServiceAccessor {

	private static final TesterServiceAccessor INSTANCE = new TesterServiceAccessor();

	public static TesterServiceAccessor get() {
		return INSTANCE;
	}

	public void setAppContext(Context appContext) {
	}

	public void start() {
	}

	public void stop() {
	}

	public void checkAndStartService() {
	}

	public boolean connected() {
		return false;
	}

	public boolean isDebugEnabled() {
		return false;
	}
}
