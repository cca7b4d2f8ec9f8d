// Reports to the app log in place of the Google Analytics SDK, which the app does not include.
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.SystemClock;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics hits (session, screen views, events) for the configured tracking ids. Without an
 * analytics service the hits are dispatched to the app log: at once, or, when configured so,
 * batched every updatePeriod seconds and at the end of the session.
 */
public class GoogleAnalytics {
	public static boolean isSessionStarted = false;
	public static final List<String> GA_TRACKING_IDS = new ArrayList<String>();

	private static boolean sendHitsImmediately = true;
	private static long updatePeriodMs = 0;
	private static long lastDispatch = 0;
	private static final List<String> pendingHits = new ArrayList<String>();

	/**
	 * Null arguments keep the defaults: hits sent immediately.
	 */
	public static synchronized void initialize(Context context, Boolean sendHitsImmediately, Integer updatePeriod) {
		if (sendHitsImmediately != null) {
			GoogleAnalytics.sendHitsImmediately = sendHitsImmediately;
		}
		if (updatePeriod != null) {
			// Seconds become milliseconds with a long multiply: 30 gives 30000 ms, and large
			// periods can't overflow int.
			updatePeriodMs = updatePeriod * 1000L;
		}
		lastDispatch = SystemClock.elapsedRealtime();
		LogFactory.get().i(GoogleAnalytics.class, "initialized for " + GA_TRACKING_IDS
				+ ", immediately=" + GoogleAnalytics.sendHitsImmediately + ", period=" + updatePeriodMs + "ms");
	}

	public static void start(Context context) {
		hit("session start");
	}

	public static synchronized void stop(Context context) {
		hit("session end");
		// Session end flushes everything still queued, whatever the batching mode.
		dispatch();
	}

	public static void sendScreenName(Context context, String screenName) {
		hit("screen " + screenName);
	}

	public static void sendEvent(Context context, String eventName) {
		hit("event " + eventName);
	}

	private static synchronized void hit(String hit) {
		// With no tracking ids a hit is neither queued nor sent later.
		if (GA_TRACKING_IDS.isEmpty()) {
			return;
		}
		pendingHits.add(hit);
		// When batching, a hit flushes the whole queue once updatePeriodMs has passed since the
		// last dispatch, and a period of 0 flushes on every hit. With a 30 s period, hits at 10 s
		// and 20 s wait, and a hit at 31 s sends all three.
		if (sendHitsImmediately || SystemClock.elapsedRealtime() - lastDispatch >= updatePeriodMs) {
			dispatch();
		}
	}

	/**
	 * Callers hold the class lock. Every dispatch restarts the period timer.
	 */
	private static void dispatch() {
		for (String hit : pendingHits) {
			LogFactory.get().i(GoogleAnalytics.class, "hit " + GA_TRACKING_IDS + ": " + hit);
		}
		pendingHits.clear();
		lastDispatch = SystemClock.elapsedRealtime();
	}
}
