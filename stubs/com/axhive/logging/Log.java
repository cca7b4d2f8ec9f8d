// Stand-in for the axhive logging library (not served by any Maven registry): Log.
package com.axhive.logging;

/**
 * A logger: every level hands one line to write(); the class gives the tag.
 */
public abstract class Log {

	public void i(Class<?> cls, String message) {
		write("I", cls, message, null);
	}

	public void w(Class<?> cls, String message) {
		write("W", cls, message, null);
	}

	public void w(Class<?> cls, String message, Throwable t) {
		write("W", cls, message, t);
	}

	public void e(Class<?> cls, String message) {
		write("E", cls, message, null);
	}

	public void e(Class<?> cls, String message, Throwable t) {
		write("E", cls, message, t);
	}

	public void close() {
	}

	protected abstract void write(String level, Class<?> cls, String message, Throwable t);

	static String tag(Class<?> cls) {
		return cls != null ? cls.getSimpleName() : "(no class)";
	}

	static String line(String level, Class<?> cls, String message, Throwable t) {
		String text = System.currentTimeMillis() + " " + level + "/" + tag(cls) + ": " + message;
		if (t != null) {
			text += "\n" + android.util.Log.getStackTraceString(t);
		}
		return text;
	}
}
