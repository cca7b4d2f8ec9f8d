package com.mirabex.tunekast3.utils.ads;

/**
 * Receives the progress of an interstitial request. Status codes: 1 received, 2 fail to receive,
 * 4 fail to show, 5 started, 6 closed (see Status). For 1 the answer 101 means "display", any
 * other answer (100) means "do not".
 */
public interface AdStatusListener {
	/**
	 * When called by AdMarvelRequestController, args holds only the request's tag.
	 */
	int onStatusChanged(int status, Object... args);
}
