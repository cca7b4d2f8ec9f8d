/*
 * run reads the AlarmSetup from MainActivity, picks what to show (the sleep timer takes priority
 * over the alarm) and fills the activity's timer views. It schedules its own next call one second
 * later through the activity's handler. The tickPosted flag keeps at most one tick pending, so
 * calling run from outside does not start a second refresh chain. The loop stops whenever run
 * returns without posting, that is, with no setup or nothing to show.
 */
package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

/**
 * Fills the main screen's timer strip with the sleep timer ("min:sec" left) or, when none runs,
 * the alarm ("h min" left), refreshing it every second while it shows. When the sleep timer runs
 * out, playback stops and the timer is cleared.
 */
public class TimerViewSetup implements Runnable {
	private static final long TICK = 1000;

	private MainActivity activity;
	/**
	 * True while a tick is pending on the handler.
	 */
	private boolean tickPosted = false;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Cleared before run, so run may post the next tick.
			tickPosted = false;
			TimerViewSetup.this.run();
		}
	};

	public TimerViewSetup(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AlarmSetup alarmSetup = activity.getAlarmSetup();
		// Returns without posting a tick, which ends the refresh loop.
		if (alarmSetup == null) {
			return;
		}
		long now = Calendar.getInstance().getTimeInMillis();
		String label = null;
		String timer = null;
		String hint = null;

		// A positive delay means the sleep timer is running; shutdown sets it to -1.
		if (alarmSetup.getShutdownDelay() > 0) {
			long left = alarmSetup.getShutdownSetTime() + alarmSetup.getShutdownDelay() - now;
			if (left <= 0) {
				shutdown(alarmSetup);
			} else {
				// Rounds up to whole seconds: 61001 ms left gives (61001+999)/1000 = 62 s,
				// formatted with 1 and 2, and 1 ms left still shows one second, never zero.
				int totalSec = (int) ((left + 999) / 1000);
				timer = activity.getString(R.string.main_timer_shutdown_timer, totalSec / 60, totalSec % 60);
				hint = activity.getString(R.string.main_timer_shutdown_hint);
				label = activity.getString(R.string.main_timer_shutdown_label);
			}
		}

		// timer is still null when the sleep timer is off or has just run out, so the alarm shows
		// in its place.
		if (timer == null && (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal())) {
			Calendar alarm = Calendar.getInstance();
			alarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			alarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			alarm.set(Calendar.SECOND, 0);
			alarm.set(Calendar.MILLISECOND, 0);
			// An alarm time at or before now is taken as tomorrow's.
			if (alarm.getTimeInMillis() <= now) {
				alarm.add(Calendar.DAY_OF_MONTH, 1);
			}
			// whole minutes left, a started minute counts as one
			int totalMin = (int) ((alarm.getTimeInMillis() - now + 59999) / 60000);
			// For example, 90 min 30 s left rounds to 91 minutes, formatted with 91/60 = 1 and
			// 91%60 = 31.
			timer = activity.getString(R.string.main_timer_alarm_timer, totalMin / 60, totalMin % 60);
			hint = activity.getString(R.string.main_timer_alarm_hint);
			label = activity.getString(R.string.main_timer_alarm_label);
		}

		if (timer == null) {
			// Hides the strip without posting a tick, so refreshing stops until run is called
			// again.
			activity.timerLayout.setVisibility(View.GONE);
			return;
		}
		activity.timerLayout.setVisibility(View.VISIBLE);
		activity.timerTextLabel.setText(label);
		activity.timerTextTimer.setText(timer);
		activity.timerTextHint.setText(hint);

		if (!tickPosted) {
			tickPosted = true;
			activity.getHandlerWrapper().postDelayed(tick, TICK);
		}
	}

	/**
	 * Pauses the radio and the episode only if each is active, then clears the delay and writes
	 * the setup back through the storage DAO, so the stored copy no longer holds the timer.
	 */
	private void shutdown(AlarmSetup alarmSetup) {
		AudioServiceController audioServiceController = activity.getAudioServiceController();
		if (audioServiceController != null) {
			if (!audioServiceController.isRadioStopped()) {
				audioServiceController.pauseRadio();
			}
			if (audioServiceController.isEpisodePlaying()) {
				audioServiceController.pauseEpisode();
			}
		}
		alarmSetup.setShutdownDelay(-1);
		activity.getStorageDAO().backupData(AlarmSetup.class, alarmSetup);
	}
}
