package com.mirabex.tunekast3.activities.utils;

import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.activities.BaseActivity;

/**
 * Closes a secondary screen after AUTO_CLOSE_DELAY ms without user input: startTimer in onResume,
 * reset on every key or touch, cancelTimer on pause.
 */
public class AutoCloseController {
	/**
	 * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
	 */
	public static final long AUTO_CLOSE_DELAY = 10 * 60 * 1000;

	/**
	 * On the main looper, so finish always runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started = false;
	private final Runnable closeRunnable;

	public AutoCloseController(final BaseActivity activity) {
		closeRunnable = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
	}

	public void startTimer() {
		started = true;
		restart();
	}

	/** input: the countdown begins again, if it runs */
	public void reset() {
		// Before startTimer or after cancelTimer, input schedules nothing.
		if (started) {
			restart();
		}
	}

	public void cancelTimer() {
		started = false;
		handler.removeCallbacks(closeRunnable);
	}

	private void restart() {
		// Removing first keeps at most one close pending.
		handler.removeCallbacks(closeRunnable);
		handler.postDelayed(closeRunnable, AUTO_CLOSE_DELAY);
	}
}
