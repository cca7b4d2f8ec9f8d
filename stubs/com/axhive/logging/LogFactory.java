// Stand-in for the axhive logging library (not served by any Maven registry): LogFactory.
package com.axhive.logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * The app log. get() hands every line to the loggers the saved configuration enables: Android
 * logcat, the last lines in memory (for the crash report) and a plain log file.
 */
public class LogFactory {

	public enum LogNames {
		ANDROID, SAVE_LAST, SAVE_TO_FILE_NO_ENCRYPT
	}

	private static final String PREFS_NAME = "axhive_logging";
	private static final String LOG_FILE_NAME = "app_log.txt";

	private static ContextGetter contextGetter;
	private static Map<LogNames, Log> loggers;

	private static final Log ROOT = new Log() {
		@Override
		protected void write(String level, Class<?> cls, String message, Throwable t) {
			for (Log log : current()) {
				log.write(level, cls, message, t);
			}
		}

		@Override
		public void close() {
			for (Log log : current()) {
				log.close();
			}
		}
	};

	public static void setContextGetter(ContextGetter getter) {
		contextGetter = getter;
	}

	/**
	 * (Re)reads the configuration; loggers that stay enabled keep their state.
	 */
	public static synchronized void configure() {
		ConfigurationHelper helper = new ConfigurationHelper();
		Map<LogNames, Log> next = new EnumMap<LogNames, Log>(LogNames.class);
		for (LogNames name : LogNames.values()) {
			if (helper.isLoggerEnabled(name)) {
				Log log = loggers != null ? loggers.get(name) : null;
				if (log == null) {
					log = create(name);
				}
				if (log != null) {
					next.put(name, log);
				}
			}
		}
		loggers = next;
	}

	public static Log get() {
		return ROOT;
	}

	public static synchronized Log getBy(LogNames name) {
		return loggers != null ? loggers.get(name) : null;
	}

	private static synchronized List<Log> current() {
		if (loggers == null) {
			configure();
		}
		return new ArrayList<Log>(loggers.values());
	}

	private static Log create(LogNames name) {
		switch (name) {
			case ANDROID:
				return new AndroidLogger();
			case SAVE_LAST:
				return new SaveLastLogger();
			default:
				Context context = contextGetter != null ? contextGetter.getContext() : null;
				return context != null ? new FileLogger(new File(context.getFilesDir(), LOG_FILE_NAME)) : null;
		}
	}

	private static SharedPreferences prefs() {
		Context context = contextGetter != null ? contextGetter.getContext() : null;
		return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
	}

	/**
	 * Which loggers are on; logcat and the last lines are on unless the saved configuration says
	 * otherwise.
	 */
	public static class ConfigurationHelper {

		private final EnumSet<LogNames> enabled = EnumSet.of(LogNames.ANDROID, LogNames.SAVE_LAST);

		public ConfigurationHelper() {
			SharedPreferences prefs = prefs();
			if (prefs != null) {
				for (LogNames name : LogNames.values()) {
					if (prefs.getBoolean(name.name(), enabled.contains(name))) {
						enabled.add(name);
					} else {
						enabled.remove(name);
					}
				}
			}
		}

		public boolean isLoggerEnabled(LogNames name) {
			return enabled.contains(name);
		}

		public void enableLogger(LogNames name) {
			enabled.add(name);
		}

		public void saveConfig() {
			SharedPreferences prefs = prefs();
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				for (LogNames name : LogNames.values()) {
					editor.putBoolean(name.name(), enabled.contains(name));
				}
				editor.commit();
			}
		}
	}

	private static class AndroidLogger extends Log {
		@Override
		protected void write(String level, Class<?> cls, String message, Throwable t) {
			int priority = "E".equals(level) ? android.util.Log.ERROR : "W".equals(level) ? android.util.Log.WARN
					: "D".equals(level) ? android.util.Log.DEBUG : android.util.Log.INFO;
			String text = t != null ? message + "\n" + android.util.Log.getStackTraceString(t) : message;
			android.util.Log.println(priority, tag(cls), String.valueOf(text));
		}
	}

	/**
	 * Appends plain lines to a file; the file is opened again on the next line after close().
	 */
	private static class FileLogger extends Log {
		private final File file;
		private Writer writer;

		FileLogger(File file) {
			this.file = file;
		}

		@Override
		protected synchronized void write(String level, Class<?> cls, String message, Throwable t) {
			try {
				if (writer == null) {
					writer = new FileWriter(file, true);
				}
				writer.write(line(level, cls, message, t) + "\n");
				writer.flush();
			} catch (IOException e) {
				android.util.Log.e(tag(LogFactory.class), "can't write the log file", e);
			}
		}

		@Override
		public synchronized void close() {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				android.util.Log.e(tag(LogFactory.class), "can't close the log file", e);
			}
			writer = null;
		}
	}
}
