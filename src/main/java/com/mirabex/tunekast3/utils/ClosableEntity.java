package com.mirabex.tunekast3.utils;

/**
 * An owner of posted work (activity, service, controller). Once it reports closed, its
 * HandlerWrapper drops the work that is still queued.
 */
public interface ClosableEntity {
	/**
	 * It is checked both when work is posted and when that work runs.
	 */
	boolean isClosed();
}
