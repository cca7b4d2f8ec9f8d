package com.mirabex.tunekast3.controllers;

/**
 * Receives data once it is ready.
 */
public interface OnDataReady<T> {
	/**
	 * The thread this runs on is chosen by whoever delivers the data.
	 */
	void onReady(T data);
}
