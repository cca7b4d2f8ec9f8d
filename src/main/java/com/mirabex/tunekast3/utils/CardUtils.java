package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders on the external storage (SD card).
 */
public class CardUtils {
	public static final String ALARMS_DIR = "alarms";

	public boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return the file fileName in the app's alarms folder on the external storage
	 */
	public File getPathToAlarmsDir(Context context, String fileName) {
		File dir = context.getExternalFilesDir(ALARMS_DIR);
		// getExternalFilesDir returns null when external storage can't be used; the internal files
		// dir takes its place, so the file may not be on the card.
		if (dir == null) {
			dir = new File(context.getFilesDir(), ALARMS_DIR);
		}
		dir.mkdirs();
		return new File(dir, fileName);
	}
}
