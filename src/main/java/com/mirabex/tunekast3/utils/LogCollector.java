package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.os.Debug;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

/**
 * Saves the last lines of the app log (and, when asked, a heap dump) into the logs folder of the
 * app's external files dir, after a crash or on request.
 */
@Singleton
public class LogCollector {
	public static final String LOGS_DIR = "logs";

	private final Application application;

	@Inject
	public LogCollector(Application application) {
		this.application = application;
	}

	/**
	 * @return the written log file, or null when it could not be written
	 */
	public File saveLog(boolean writeHprof) {
		File dir = getLogsDir();
		// The .txt file and the .hprof file of one save share this millisecond time stamp, so
		// saves at least a millisecond apart never overwrite each other.
		String name = "log_" + System.currentTimeMillis();
		File file = new File(dir, name + ".txt");
		try {
			Writer writer = new FileWriter(file);
			try {
				writer.write(getLastLogs());
			} finally {
				writer.close();
			}
			// The heap dump is written after the text, so a failed dump returns null even though
			// the .txt file is already on disk.
			if (writeHprof) {
				Debug.dumpHprofData(new File(dir, name + ".hprof").getAbsolutePath());
			}
			return file;
		} catch (Exception e) {
			android.util.Log.e(LogCollector.class.getSimpleName(), "Can`t save the log", e);
			return null;
		}
	}

	/**
	 * @return the lines kept by the log's SAVE_LAST logger, "" when it is off
	 */
	public String getLastLogs() {
		Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
		return log instanceof SaveLastLogger ? ((SaveLastLogger) log).getLastLogs() : "";
	}

	private File getLogsDir() {
		// This falls back to the internal files dir when external storage is unavailable.
		File dir = application.getExternalFilesDir(LOGS_DIR);
		if (dir == null) {
			dir = new File(application.getFilesDir(), LOGS_DIR);
		}
		dir.mkdirs();
		return dir;
	}
}
