/*
 * Robolectric tests of the alarm clock and sleep timer, driven through the real screens of the
 * app. startMain serves a station profile, with or without an intro, launches the package's launch
 * activity and builds the MainActivity it starts; openSetup opens the alarm setup screen through
 * the menu's broadcast; saveAlarm sets a time two minutes ahead and checks the wake-up scheduled;
 * ring closes the main screen, fires that wake-up and follows the screens the app starts. Each
 * step takes the next started intent through next, which fails the test if a different screen
 * comes, so the helpers must be called in the order the app opens screens. tearDown stops the
 * station.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.AlarmActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm clock and the sleep timer as the user sets them in the setup screen; the wake-up is
 * fired through the host's alarm manager at the time it was scheduled for.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
	/**
	 * The station the running test started, or null; tearDown stops it.
	 */
	private TestStation station;
	/**
	 * The application, set by startMain and used by the helpers that read started screens and
	 * alarms.
	 */
	private android.app.Application app;
	/**
	 * Written into the page master's adPoll by startMain; it is 0 unless a test sets it first.
	 */
	private int adPoll;

	@After
	public void tearDown()
	{
		if (station != null)
		{
			station.stop();
		}
	}

	@Test
	public void theNextAlarmTimeIsTheNextSuchTimeOfDayAtSecondZero()
	{
		// "now" is 7:00:30, thirty seconds into the 7:00 minute.
		Calendar now = new GregorianCalendar(2024, Calendar.DECEMBER, 31, 7, 0, 30);
		// 7:01 is still ahead, so the result is that minute today at second zero.
		assertEquals(new GregorianCalendar(2024, Calendar.DECEMBER, 31, 7, 1, 0).getTimeInMillis(), AlarmSetup.getNextAlarmTime(7, 1, now));
		// a time of day already begun or past is tomorrow's, here in the next year
		assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 1, 7, 0, 0).getTimeInMillis(), AlarmSetup.getNextAlarmTime(7, 0, now));
		// 6:59 lies before "now", so it also moves to the next day.
		assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 1, 6, 59, 0).getTimeInMillis(), AlarmSetup.getNextAlarmTime(6, 59, now));
	}

	@Test
	public void theAlarmStartsTheAppAndPlaysTheIntroThenTheRadioUntilOff() throws Exception
	{
		// Set before startMain, which reads it while building the page master.
		adPoll = 1;
		ActivityController<MainActivity> main = startMain(true);
		ActivityController<AlarmActivity> setup = openSetup(main);
		ShadowAlarmManager.ScheduledAlarm alarm = saveAlarm(main, setup, false);
		// After saving, the main screen shows the alarm label in its timer area.
		assertEquals(app.getString(R.string.main_timer_alarm_label), ((TextView) main.get().findViewById(R.id.timerTextViewLabel)).getText().toString());
		assertTrue(main.get().findViewById(R.id.timerLayout).isShown());
		// Tapping the timer area reopens the setup screen; next checks the class of the screen
		// started.
		main.get().findViewById(R.id.timerLayout).performClick();
		next(AlarmActivity.class);

		ActivityController<ActivatedAlarmActivity> screen = ring(main, alarm);
		ActivatedAlarmActivity ringing = screen.get();
		AudioServiceController audio = audio(ringing);
		// The ringing screen's web view loads the profile's alarmUrl, with {URL} replaced by the
		// station's address.
		assertEquals(TestStation.URL + "weather.html?lat=&lon=", shadowOf((WebView) ringing.findViewById(R.id.activated_alarm__webview)).getLastLoadedUrl());
		// The intro has a 1000 ms duration (see startMain), so the radio should follow within the
		// next loop's ten seconds.
		for (int i = 0; i < 50 && !audio.isAlarmIntroPlay(); i++)
		{
			TestStation.idle(100);
		}
		assertTrue("the intro plays first", audio.isAlarmIntroPlay());
		for (int i = 0; i < 100 && !audio.isRadioPlaying(); i++)
		{
			TestStation.idle(100);
		}
		assertTrue("then the radio", audio.isRadioPlaying());

		ringing.findViewById(R.id.activated_alarm__off_button).performClick();
		TestStation.idle(500);
		// Turning the alarm off stops the radio, clears the stored alarm and marks it played, yet
		// leaves the ringing screen open.
		assertTrue(audio.isRadioStopped());
		AlarmSetup stored = storage(ringing);
		assertFalse(stored.isAlarmSet());
		assertTrue(stored.isAlarmPlayed());
		assertFalse(ringing.isFinishing());

		// While the user is away from the screen, its banner asks for no ad; back, it asks again.
		screen.pause();
		TestStation.idle(200);
		// The log is cleared after the pause has settled, so only requests made in the next 2.5 s
		// are counted.
		ShadowLog.clear();
		TestStation.idle(2500);
		assertEquals(0, adRequests());
		screen.resume();
		TestStation.idle(500);
		assertTrue(adRequests() > 0);
		screen.pause();
	}

	@Test
	public void theAlarmSoundLoopsAfterTheIntroUntilTheRadioTakesOver() throws Exception
	{
		// With the sound-first option, the controller's own player loops the alarm sound until the
		// radio starts.
		ActivityController<MainActivity> main = startMain(true);
		ActivatedAlarmActivity ringing = ring(main, saveAlarm(main, openSetup(main), true)).get();
		AudioServiceController audio = audio(ringing);
		MediaPlayer sound = null;
		// The player may still be null or unprepared, so it is read again after each 100 ms step,
		// for up to 50 steps.
		for (int i = 0; i < 50 && (sound == null || !sound.isPlaying()); i++)
		{
			TestStation.idle(100);
			sound = alarmSound(audio);
		}
		TestStation.idle(1000);
		assertTrue(sound.isPlaying());
		assertTrue("the sound loops", sound.isLooping());
		for (int i = 0; i < 100 && !audio.isRadioPlaying(); i++)
		{
			TestStation.idle(100);
		}
		assertTrue("then the radio", audio.isRadioPlaying());
		// Once the radio plays, the alarm sound is stopped.
		assertFalse(sound.isPlaying());
	}

	@Test
	public void snoozeSilencesTheAlarmAndSetsItTenMinutesOn() throws Exception
	{
		// No intro here, so the alarm sound is the first thing the ringing screen prepares.
		ActivityController<MainActivity> main = startMain(false);
		ActivatedAlarmActivity ringing = ring(main, saveAlarm(main, openSetup(main), true)).get();
		AudioServiceController audio = audio(ringing);
		MediaPlayer sound = alarmSound(audio);
		// at once, while the alarm sound is still being made ready
		long now = System.currentTimeMillis();
		ringing.findViewById(R.id.activated_alarm_snooze_button).performClick();
		assertTrue(ringing.isFinishing());
		// Six seconds give any pending preparation time to finish; the sound must still not start.
		TestStation.idle(6000);
		assertFalse("the sound does not start later", sound.isPlaying());
		assertFalse(audio.isRadioPlaying());

		AlarmSetup stored = storage(ringing);
		assertTrue(stored.isAlarmSet());
		ShadowAlarmManager.ScheduledAlarm again = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmSetup.getNextAlarmTime(stored.getPreStartHour(), stored.getPreStartMinute(), null), again.getTriggerAtMs());
		// The new time is kept at second zero, so it falls up to a minute short of ten minutes:
		// snoozing at 8:00:45 gives 8:10:00, 9 min 15 s later.
		assertTrue(again.getTriggerAtMs() > now + 9 * 60000 && again.getTriggerAtMs() <= now + 10 * 60000);
	}

	@Test
	public void theSleepTimerStopsTheRadioWhenItRunsOut() throws Exception
	{
		ActivityController<MainActivity> main = startMain(false);
		AudioServiceController audio = audio(main.get());
		for (int i = 0; i < 100 && !audio.isRadioPlaying(); i++)
		{
			TestStation.idle(100);
		}
		ActivityController<AlarmActivity> setup = openSetup(main);
		((Spinner) setup.get().findViewById(R.id.sleep_timer_spinner)).setSelection(1);
		// Spinner position 1 stands for a 15-minute sleep timer, as the stored delay shows below.
		setup.get().findViewById(R.id.alarm_save_button).performClick();
		setup.pause().stop().destroy();
		// 15 minutes pass, but for three seconds
		AlarmSetup stored = storage(main.get());
		assertEquals(15 * 60000, stored.getShutdownDelay());
		// The set time is moved back so that only 3 s of the 15 minutes remain.
		stored.setShutdownSetTime(System.currentTimeMillis() - stored.getShutdownDelay() + 3000);
		// Written back through StorageDAO so the main screen reads the changed time when it
		// resumes.
		RoboGuice.getInjector(main.get()).getInstance(StorageDAO.class).backupData(AlarmSetup.class, stored);
		main.resume();
		TestStation.idle(200);
		TextView label = (TextView) main.get().findViewById(R.id.timerTextViewLabel);
		assertEquals(app.getString(R.string.main_timer_shutdown_label), label.getText().toString());
		assertTrue(audio.isRadioPlaying());
		// Polls up to 10 s for the timer to stop the radio; afterwards the timer area hides and
		// the stored delay returns to -1.
		for (int i = 0; i < 100 && audio.isRadioPlaying(); i++)
		{
			TestStation.idle(100);
		}
		assertTrue(audio.isRadioStopped());
		assertFalse(main.get().findViewById(R.id.timerLayout).isShown());
		assertEquals(-1, storage(main.get()).getShutdownDelay());
	}

	/** Starts the app on a small station, with a one-second alarm intro or none; returns its main screen. */
	private ActivityController<MainActivity> startMain(boolean intro) throws Exception
	{
		station = new TestStation()
				.file("station_profile.json", "{\"callSign\":\"KTST\",\"streamUrlSrc\":\"{URL}stream.mp3\",\"alarmUrl\":\"{URL}weather.html?lat=&lon=\","
						+ (intro ? "\"alarmIntro\":\"{URL}intro.mp3\"," : "")
						+ "\"navigationControlUrl\":\"{URL}navigation.json\",\"pageMasterUrl\":\"{URL}page_master.json\"}")
				.file("navigation.json", "{\"menuItems\":[{\"name\":\"Alarm\"}]}")
				.file("page_master.json", "{\"pageName\":\"Test Main\",\"adPoll\":" + adPoll + "}")
				.start(60000);
		// The intro gets a 1000 ms duration and every other source, such as the stream, 60000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				return new ShadowMediaPlayer.MediaInfo(dataSource.equals(DataSource.toDataSource(TestStation.URL + "intro.mp3")) ? 1000 : 60000, 100);
			}
		});
		app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Builds the package's declared launch activity, which in turn starts the main screen
		// picked up below.
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		return Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
	}

	/** The menu's Alarm item opens the setup screen over the main screen. */
	private ActivityController<AlarmActivity> openSetup(ActivityController<MainActivity> main) throws Exception
	{
		// The same broadcast action and extra the side menu sends for its Alarm item.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mirabex.KFNZAM.menuItemClicked")
				.putExtra("com.mirabex.KFNZAM.menuItemExtras", "Alarm"));
		// The setup screen covers the main screen, so the main screen is paused first.
		main.pause();
		return Robolectric.buildActivity(AlarmActivity.class, next(AlarmActivity.class)).setup();
	}

	/** Turns the alarm on for two minutes ahead and saves; returns the wake-up scheduled. */
	private ShadowAlarmManager.ScheduledAlarm saveAlarm(ActivityController<MainActivity> main, ActivityController<AlarmActivity> setup,
			boolean soundFirst) throws Exception
	{
		Calendar at = Calendar.getInstance();
		// Two minutes ahead keeps the chosen hour and minute later than now, even if a minute
		// boundary passes while the test runs.
		at.add(Calendar.MINUTE, 2);
		AlarmActivity screen = setup.get();
		// A click toggles the checkbox, turning the alarm on from its unset state.
		screen.findViewById(R.id.alarm_enable_checkbox).performClick();
		((TimePicker) screen.findViewById(R.id.alarm_time_picker)).setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		((TimePicker) screen.findViewById(R.id.alarm_time_picker)).setCurrentMinute(at.get(Calendar.MINUTE));
		if (soundFirst)
		{
			screen.findViewById(R.id.alarm_sound_first_checkbox).performClick();
		}
		screen.findViewById(R.id.alarm_save_button).performClick();
		assertTrue(screen.isFinishing());
		// The setup screen ends and the main screen resumes, as after the user saves.
		setup.pause().stop().destroy();
		main.resume();
		TestStation.idle(200);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// A wall-clock wake-up, due at the chosen time at second zero.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmSetup.getNextAlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), null), alarm.getTriggerAtMs());
		return alarm;
	}

	/** The user has left the app when the wake-up fires: the app starts for the alarm and opens the ringing screen. */
	private ActivityController<ActivatedAlarmActivity> ring(ActivityController<MainActivity> main, ShadowAlarmManager.ScheduledAlarm alarm) throws Exception
	{
		// Destroying the main screen models the user having left the app before the wake-up fires.
		main.pause().stop().destroy();
		alarms().fireAlarm(alarm);
		// Firing starts a new main screen, which then starts the ringing screen; it is paused
		// because the ringing screen covers it.
		ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
		Intent ringing = next(ActivatedAlarmActivity.class);
		started.pause();
		return Robolectric.buildActivity(ActivatedAlarmActivity.class, ringing).setup();
	}

	/** The intent of the next screen the app starts, which must be of the given class. */
	private Intent next(Class<? extends Activity> screen) throws Exception
	{
		// Up to 150 polls of 100 ms each, about 15 s of idling, for the app to start a screen.
		for (int i = 0; i < 150; i++)
		{
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
			{
				assertEquals(screen.getName(), next.getComponent().getClassName());
				return next;
			}
			TestStation.idle(100);
		}
		fail("no " + screen.getSimpleName() + " started");
		// Never reached after fail; the method still needs a return value.
		return null;
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static AudioServiceController audio(Activity activity)
	{
		return RoboGuice.getInjector(activity).getInstance(AudioServiceController.class);
	}

	private static AlarmSetup storage(Activity activity)
	{
		// The AlarmSetup last saved through StorageDAO, as the screens stored it.
		return (AlarmSetup) RoboGuice.getInjector(activity).getInstance(StorageDAO.class).restoreData(AlarmSetup.class);
	}

	/** The ringing screen's banner requests, each answered "no ad" by the ad service's stand-in. */
	private static int adRequests()
	{
		// ShadowLog keeps lines until cleared, so callers clear it first to count only a chosen
		// window.
		int requests = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdMarvelFactory"))
		{
			requests += item.msg.startsWith("ActivatedAlarmActivity") ? 1 : 0;
		}
		return requests;
	}

	/** The controller's own player of the alarm sound. */
	private static MediaPlayer alarmSound(AudioServiceController audio) throws Exception
	{
		// Read by reflection; it is null until the controller creates the player.
		Field field = AudioServiceController.class.getDeclaredField("additionalMediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(audio);
	}
}
