// Stand-in for the axhive utils library (not served by any Maven registry): RunnableWithParams.
package com.axhive.utils;

/**
 * A Runnable that carries one value to its run().
 */
public abstract class RunnableWithParams<T> implements Runnable {

	private T param;

	public void setParam(T param) {
		this.param = param;
	}

	public T getParam() {
		return param;
	}
}
