package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;

/**
 * Posts work to a Handler (the main thread for the injected form) on behalf of an owner. Work is
 * dropped, both when posted and when its turn comes, once the owner is closed or after dispose().
 */
public class HandlerWrapper {
	private final Handler handler;
	private final ClosableEntity owner;
	/**
	 * volatile so that a dispose() on one thread is seen by the checks on the handler's thread.
	 */
	private volatile boolean disposed = false;

	/**
	 * Injected form: the main-thread handler, owned by the injecting context when it is a
	 * ClosableEntity (the app's activities are).
	 */
	@Inject
	public HandlerWrapper(Context context) {
		this(context, new Handler(Looper.getMainLooper()),
				context instanceof ClosableEntity ? (ClosableEntity) context : null);
	}

	public HandlerWrapper(Context context, Handler handler, ClosableEntity owner) {
		this.handler = handler;
		this.owner = owner;
	}

	public Handler getHandler() {
		return handler;
	}

	public void post(Runnable runnable) {
		postDelayed(runnable, 0);
	}

	public void postDelayed(final Runnable runnable, long delayMillis) {
		if (isActive()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// This is checked again at run time, because the owner may have closed, or
					// dispose() may have run, while the work waited in the queue.
					if (isActive()) {
						runnable.run();
					}
				}
			}, delayMillis);
		}
	}

	/**
	 * Drops everything still queued on the handler and refuses later posts.
	 */
	public void dispose() {
		disposed = true;
		// The null token removes every callback and message of this Handler instance only; other
		// handlers on the same looper keep theirs.
		handler.removeCallbacksAndMessages(null);
	}

	private boolean isActive() {
		return !disposed && (owner == null || !owner.isClosed());
	}
}
