// Stand-in for the axhive logging library (not served by any Maven registry): SaveLastLogger.
package com.axhive.logging;

import java.util.LinkedList;

/**
 * Keeps the most recent log lines in memory, for the crash report.
 */
public class SaveLastLogger extends Log {

	private static final int MAX_LINES = 200;

	private final LinkedList<String> lines = new LinkedList<String>();

	@Override
	protected synchronized void write(String level, Class<?> cls, String message, Throwable t) {
		lines.add(line(level, cls, message, t));
		if (lines.size() > MAX_LINES) {
			lines.removeFirst();
		}
	}

	public synchronized String getLastLogs() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}
}
