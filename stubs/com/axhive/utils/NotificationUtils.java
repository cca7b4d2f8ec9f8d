// Stand-in for the axhive utils library (not served by any Maven registry): NotificationUtils.
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class NotificationUtils {

	/**
	 * Shows the message as a toast, posted through the handler (its thread must be the UI one).
	 */
	public static void showMessage(final Context context, Handler handler, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
