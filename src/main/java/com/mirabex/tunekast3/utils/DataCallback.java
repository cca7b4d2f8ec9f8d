package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * Result of an asynchronous load: exactly one of the three methods is called.
 */
public interface DataCallback<T> {
	void onReady(T data);

	void onError(Exception exception);

	/**
	 * Both connect and read timeouts arrive here rather than in onError.
	 */
	void onTimeout(SocketTimeoutException exception);
}
