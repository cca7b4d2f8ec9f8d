/*
 * Shows a message as a standard short-duration Android toast.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
