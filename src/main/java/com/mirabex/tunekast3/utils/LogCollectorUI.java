package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;

import java.io.File;

/**
 * The debug options menu of an activity: save the app log to a file, or send it.
 */
public class LogCollectorUI {
	private final Context context;
	private final LogCollector logCollector;

	@Inject
	public LogCollectorUI(Context context, LogCollector logCollector) {
		this.context = context;
		this.logCollector = logCollector;
	}

	/**
	 * @return true when the item was one of the debug menu's
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.debug_menu_save_log) {
			File file = logCollector.saveLog(false);
			Toast.makeText(context, file != null ? file.getAbsolutePath() : "Can`t save the log", Toast.LENGTH_LONG).show();
			return true;
		}
		if (id == R.id.debug_menu_send_log) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " log");
			// The send option shares the kept log lines as text; no file is written.
			send.putExtra(Intent.EXTRA_TEXT, logCollector.getLastLogs());
			Intent chooser = Intent.createChooser(send, item.getTitle());
			// NEW_TASK is needed because the context may not be an activity.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
			return true;
		}
		return false;
	}
}
