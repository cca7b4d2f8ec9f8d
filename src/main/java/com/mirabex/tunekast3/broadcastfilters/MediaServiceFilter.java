package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the media service events of one play context (see getFilterContext). Each on* method
 * returns true when it consumed the event; the ones a filter does not override consume nothing.
 */
public abstract class MediaServiceFilter {

	protected final AudioServiceController controller;
	/**
	 * The play context this filter serves. Each subclass passes its own fixed number.
	 */
	private final int filterContext;

	protected MediaServiceFilter(AudioServiceController controller, int filterContext) {
		this.controller = controller;
		this.filterContext = filterContext;
	}

	public int getFilterContext() {
		return filterContext;
	}

	public String getName() {
		// The simple class name, such as "MediaServiceRadioFilter".
		return getClass().getSimpleName();
	}

	/**
	 * Defaults return false, so events a filter does not override are not consumed.
	 */
	public boolean onBufferingNative() {
		return false;
	}

	public boolean onBufferingClib() {
		return false;
	}

	public boolean onStreamBuffering(int percent) {
		return false;
	}

	public boolean onStartNative() {
		return false;
	}

	public boolean onStopNative(int stopContext, int position) {
		return false;
	}

	public boolean onPauseNative(int position) {
		return false;
	}

	public boolean onResumeNative() {
		return false;
	}

	public boolean onBufferingPercentNative(int percent) {
		return false;
	}

	public boolean onStartClib() {
		return false;
	}

	public boolean onStopClib(int stopContext) {
		return false;
	}
}
