/*
 * Shows the stored AlarmSetup in the form and, on save, writes the form back, replaces the
 * scheduled wake-up and stores the setup. The setup comes from onLoad, and onCreate reads it at
 * once. The sleep timer is changed only when the spinner's selection differs from the one shown at
 * open. Nothing is stored on pause; only the save button writes.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

import roboguice.inject.InjectView;

/**
 * Sets up the alarm clock (on/off, time, volume, weather for the device's place) and the sleep
 * timer. Save stores the AlarmSetup, schedules the alarm and starts the sleep timer; the main
 * screen's timer strip then counts down.
 */
public class AlarmActivity extends BaseActivity {

	@InjectView(R.id.header_back_button)
	private Button backButton;

	@InjectView(R.id.header_back_button_area)
	private View backButtonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.alarm_enable_checkbox)
	private CheckBox alarmEnableCheckBox;

	@InjectView(R.id.alarm_time_picker)
	private TimePicker alarmTimePicker;

	@InjectView(R.id.alarm_sound_first_checkbox)
	private CheckBox soundFirstCheckBox;

	@InjectView(R.id.alarm_volume_seekbar)
	private SeekBar alarmVolumeSeekBar;

	@InjectView(R.id.alarm_use_gps_checkbox)
	private CheckBox useGpsCheckBox;

	@InjectView(R.id.sleep_timer_spinner)
	private Spinner sleepTimerSpinner;

	@InjectView(R.id.alarm_save_button)
	private Button saveButton;

	private AlarmSetup alarmSetup;
	private int[] sleepTimerMinutes;
	private int shownSleepTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_activity);

		titleTextView.setText(R.string.h5_alarm_title);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		expandTouchArea(backButtonArea, backButton);

		// alarmSetup must already have been restored by onLoad; onCreate would throw on a null
		// setup here.
		alarmEnableCheckBox.setChecked(alarmSetup.isAlarmSet());
		alarmTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		alarmTimePicker.setCurrentHour(alarmSetup.getAlarmHour());
		alarmTimePicker.setCurrentMinute(alarmSetup.getAlarmMinute());
		// Only pre-alarm type 1 shows as checked, and saving writes back 1 or 0.
		soundFirstCheckBox.setChecked(alarmSetup.getPreAlarmType() == 1);
		// Volume is stored as a fraction and shown as a percent: 0.75 shows as 75, and 75 saves
		// back as 0.75.
		alarmVolumeSeekBar.setProgress(Math.round(alarmSetup.getAlarmVolume() * 100));
		useGpsCheckBox.setChecked(alarmSetup.isUseGPS());

		// A running sleep timer shows as its length; left as it is, it keeps running on save.
		sleepTimerMinutes = getResources().getIntArray(R.array.h5_sleep_timer_minutes);
		shownSleepTimer = 0;
		for (int i = 0; i < sleepTimerMinutes.length; i++) {
			// The delay is stored in milliseconds, so a 30-minute entry matches 1800000. If no
			// entry matches, index 0 is shown; if several match, the last one wins.
			if (alarmSetup.getShutdownDelay() == sleepTimerMinutes[i] * 60000L) {
				shownSleepTimer = i;
			}
		}
		sleepTimerSpinner.setSelection(shownSleepTimer);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
	}

	private void save() {
		int hour = alarmTimePicker.getCurrentHour();
		int minute = alarmTimePicker.getCurrentMinute();
		boolean alarmOn = alarmEnableCheckBox.isChecked();

		alarmSetup.setAlarmHour(hour);
		alarmSetup.setAlarmMinute(minute);
		alarmSetup.setPreAlarmType(soundFirstCheckBox.isChecked() ? 1 : 0);
		alarmSetup.setAlarmVolume(alarmVolumeSeekBar.getProgress() / 100f);
		alarmSetup.setUseGPS(useGpsCheckBox.isChecked());
		// The wake-up scheduled before goes; a new one gets a new code.
		AlarmSetup.cancelWaitPediod(this, alarmSetup.getLastPendingIntentCode());
		// The new schedule uses the code one above the cancelled one; for example, 4 is cancelled
		// and 5 is used.
		alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
		alarmSetup.setAlarmSet(alarmOn);
		if (alarmOn) {
			// Only when the alarm is on are the pre-start time copied from the alarm time and the
			// played flag cleared; turning it off leaves both as they were.
			alarmSetup.setPreStartHour(hour);
			alarmSetup.setPreStartMinute(minute);
			alarmSetup.setAlarmPlayed(false);
		}

		int selected = sleepTimerSpinner.getSelectedItemPosition();
		// An untouched spinner keeps the running timer and its set time; for example, a 30-minute
		// timer left as shown is not restarted.
		if (selected != shownSleepTimer) {
			if (sleepTimerMinutes[selected] > 0) {
				// 15 minutes becomes 900000 ms, counted from the time of saving.
				alarmSetup.setShutdownDelay(sleepTimerMinutes[selected] * 60000L);
				alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
			} else {
				// An entry of 0 or less stores -1, which turns the timer off.
				alarmSetup.setShutdownDelay(-1);
			}
		}

		// Stored before scheduling, so the saved code is the one the new schedule uses and the
		// next save cancels.
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		if (alarmOn) {
			AlarmSetup.startWaitPediod(this, hour, minute, AlarmSetup.getNextAlarmTime(hour, minute, null),
					alarmSetup.getLastPendingIntentCode());
		}
	}

	@Override
	protected void onLoad() {
		// onRestore reloads through the same path.
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
	}

	@Override
	protected void onRestore() {
		onLoad();
	}

	@Override
	protected void onSave() {
	}
}
