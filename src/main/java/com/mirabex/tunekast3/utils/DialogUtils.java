package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple message dialogs with one OK button.
 */
public class DialogUtils {
	public static void showMessageBox(Context context, String message) {
		showMessageBox(context, message, null);
	}

	/**
	 * onClose runs once the dialog is gone, whether by OK, back or a touch outside.
	 */
	public static void showMessageBox(Context context, String message, final Runnable onClose) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK only dismisses the dialog; onClose runs from the dismiss listener, so
						// it fires once whichever way the dialog closes.
						dialog.dismiss();
					}
				})
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onClose != null) {
					onClose.run();
				}
			}
		});
		dialog.show();
	}
}
