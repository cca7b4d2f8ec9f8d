package com.mirabex.tunekast3.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.MainActivity;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The persisted alarm-clock and sleep-timer settings. The alarm fires at the pre-start time; the
 * alarm time is what the user chose (snooze moves only the pre-start time).
 */
public class AlarmSetup implements Serializable {

	private int alarmHour;
	private int alarmMinute;
	private int preStartHour;
	private int preStartMinute;
	private boolean alarmSet;
	private boolean alarmSetExternal;
	private boolean alarmPlayed;
	private boolean needPlayRadio;
	private boolean useGPS;
	/** 0 = radio and the beep, 1 = the sound file on the SD card. */
	private int preAlarmType;
	/** 0..1 of the alarm stream's volume. */
	private float alarmVolume = 1f;
	private int lastPendingIntentCode;
	/** Sleep timer in ms; -1 = none. */
	private long shutdownDelay = -1;
	private long shutdownSetTime;

	/**
	 * The time in ms of the next hour:minute (second 0) after now, or after the given time when
	 * one is passed: today if it is still ahead, otherwise tomorrow.
	 */
	public static long getNextAlarmTime(int hour, int minute, Calendar from) {
		// Works on a clone, so the caller's Calendar is left unchanged.
		Calendar now = from != null ? from : Calendar.getInstance();
		Calendar alarm = (Calendar) now.clone();
		alarm.set(Calendar.HOUR_OF_DAY, hour);
		alarm.set(Calendar.MINUTE, minute);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		// A time equal to now counts as passed. At 07:30:00.000, 7:30 gives tomorrow 07:30; at
		// 07:29:59, it gives today.
		if (!alarm.after(now)) {
			// Adding a day rolls over month and year ends, and Calendar keeps the wall-clock hour
			// across a daylight-saving change.
			alarm.add(Calendar.DAY_OF_MONTH, 1);
		}
		return alarm.getTimeInMillis();
	}

	/**
	 * Schedules the wake-up at sleepTime (ms, from getNextAlarmTime). It starts MainActivity with
	 * EXTRA_START_MAIN_AND_PLAY_ALARM, which then opens the ringing screen. A new request code
	 * leaves earlier wake-ups in place; the same code replaces one.
	 */
	public static void startWaitPediod(Context context, int hour, int minute, long sleepTime, int requestCode) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock ms and wakes the device when the time comes.
		alarmManager.set(AlarmManager.RTC_WAKEUP, sleepTime, createWaitIntent(context, requestCode));
		LogFactory.get().i(AlarmSetup.class, "Alarm set for " + hour + ":" + minute + ", code " + requestCode);
	}

	/** Drops the wake-up scheduled with this request code. */
	public static void cancelWaitPediod(Context context, int requestCode) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Matches only a PendingIntent built the same way, with the same request code, as
		// startWaitPediod built it.
		alarmManager.cancel(createWaitIntent(context, requestCode));
	}

	private static PendingIntent createWaitIntent(Context context, int requestCode) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(MainActivity.EXTRA_START_MAIN_AND_PLAY_ALARM, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The intents differ only by request code. FLAG_UPDATE_CURRENT puts this extra into an
		// existing one, and FLAG_IMMUTABLE keeps receivers from altering it.
		return PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Opens the ringing-alarm screen, which loads alarmUrl; newTask when context is not an activity. */
	public static void openAlarmActivity(Context context, String alarmUrl, boolean newTask) {
		Intent intent = new Intent(context, ActivatedAlarmActivity.class);
		intent.putExtra("alarm_url", alarmUrl);
		if (newTask) {
			// Starting an activity from a context that is not an activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public int getAlarmHour() {
		return alarmHour;
	}

	public void setAlarmHour(int alarmHour) {
		this.alarmHour = alarmHour;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	public void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}

	public int getPreStartHour() {
		return preStartHour;
	}

	public void setPreStartHour(int preStartHour) {
		this.preStartHour = preStartHour;
	}

	public int getPreStartMinute() {
		return preStartMinute;
	}

	public void setPreStartMinute(int preStartMinute) {
		this.preStartMinute = preStartMinute;
	}

	public boolean isAlarmSet() {
		return alarmSet;
	}

	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}

	public boolean isAlarmSetExternal() {
		return alarmSetExternal;
	}

	public void setAlarmSetExternal(boolean alarmSetExternal) {
		this.alarmSetExternal = alarmSetExternal;
	}

	public boolean isAlarmPlayed() {
		return alarmPlayed;
	}

	public void setAlarmPlayed(boolean alarmPlayed) {
		this.alarmPlayed = alarmPlayed;
	}

	public boolean isNeedPlayRadio() {
		return needPlayRadio;
	}

	public void setNeedPlayRadion(boolean needPlayRadio) {
		this.needPlayRadio = needPlayRadio;
	}

	public boolean isUseGPS() {
		return useGPS;
	}

	public void setUseGPS(boolean useGPS) {
		this.useGPS = useGPS;
	}

	public int getPreAlarmType() {
		return preAlarmType;
	}

	public void setPreAlarmType(int preAlarmType) {
		this.preAlarmType = preAlarmType;
	}

	public float getAlarmVolume() {
		return alarmVolume;
	}

	public void setAlarmVolume(float alarmVolume) {
		this.alarmVolume = alarmVolume;
	}

	public int getLastPendingIntentCode() {
		return lastPendingIntentCode;
	}

	public void setLastPendingIntentCode(int lastPendingIntentCode) {
		this.lastPendingIntentCode = lastPendingIntentCode;
	}

	public long getShutdownDelay() {
		return shutdownDelay;
	}

	public void setShutdownDelay(long shutdownDelay) {
		this.shutdownDelay = shutdownDelay;
	}

	public long getShutdownSetTime() {
		return shutdownSetTime;
	}

	public void setShutdownSetTime(long shutdownSetTime) {
		this.shutdownSetTime = shutdownSetTime;
	}
}
