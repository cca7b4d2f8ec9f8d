/*
 * Drives the app's screens under Robolectric against a small local station, checking what each
 * menu screen shows and where its taps lead. setUp writes the station's files, starts the server,
 * runs the splash screen and builds the main screen from the intent the splash started. Each test
 * then taps a menu entry on that main screen through open, which finds the entry view by its
 * MenuDownloadImageHelper tag and takes the intent it started. The app loads its data in the
 * background, so every wait polls TestStation.idle, which moves real time and the main looper's
 * clock on together, up to a deadline, and then asserts.
 */
package com.mirabex.tunekast3;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MultistationActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.utils.MenuDownloadImageHelper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import roboguice.RoboGuice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu's Playlist (with a song's screen), Schedule, Settings, Record message and Stations
 * screens, and the main list's station cell, on the main screen of a small group of two stations.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest
{
	/**
	 * The served station; its folder also receives the recorded message, which the recording test
	 * reads back from there.
	 */
	private TestStation station;
	private android.app.Application app;
	/**
	 * Kept so a test can build more main screens from the same intent, as the settings test does
	 * to see the hint's new state.
	 */
	private Intent mainIntent;
	/**
	 * A controller rather than the activity, so tests can pause, stop and destroy the main screen
	 * and hand it results.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception
	{
		// station_profile.json is KAAA, station 2 is KBBB, and station 3's profile is not JSON.
		// Index 1 of stations.json, "Off Air", points at that profile so a switch to it can fail.
		// page_master.json puts one cell of contentType 7 on the main list that points at station
		// 2. start(600000) makes every data source play for ten minutes, so a stream keeps playing
		// through a whole test.
		station = new TestStation()
				.file("station_profile.json", profile("KAAA", "A Radio"))
				.file("station_profile/2.json", profile("KBBB", "B Radio"))
				.file("station_profile/3.json", "not a profile")
				.file("stations.json", "{\"menuItems\":[{\"name\":\"A Radio\",\"nextScreenUrl\":\"1\"},"
						+ "{\"name\":\"Off Air\",\"nextScreenUrl\":\"3\"},{\"name\":\"B Radio\",\"nextScreenUrl\":\"2\"}]}")
				.file("navigation.json", "{\"menuItems\":[{\"name\":\"Most Played\",\"nextScreenUrl\":\"{URL}top.json\",\"nextScreenTitle\":\"Top\"},"
						+ "{\"name\":\"Schedule\",\"nextScreenUrl\":\"{URL}schedule.json\"},{\"name\":\"Settings\"},"
						+ "{\"name\":\"Record message\"},{\"name\":\"Stations\"}]}")
				.file("top.json", "{\"items\":[{\"title\":\"Song One\",\"artist\":\"Band\",\"time\":\"9 plays\",\"songInfoUrl\":\"{URL}one.json\"}]}")
				.file("one.json", "{\"audioUrl\":\"{URL}one.mp3\",\"videoUrl\":\"{URL}one.mp4\",\"line1\":\"Song\",\"line2\":\"One\","
						+ "\"line3\":\"Artist\",\"line4\":\"Band\",\"line5\":\"Album\",\"line6\":\"Hits\",\"line7\":\"Tracks\",\"songs\":[\"One\",\"Two\"]}")
				.file("schedule.json", "[{\"title\":\"Morning Show\",\"day\":\"Monday\",\"time\":\"6:00\",\"host\":\"Dana\"}]")
				.file("page_master.json", "{\"pageName\":\"Main\",\"cellItems\":[{\"title\":\"B Radio\",\"contentType\":7,\"url\":\"2\"}]}")
				.start(600000);
		app = RuntimeEnvironment.getApplication();
		// Declares a microphone on the device before any screen starts, for the recording test.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		// The splash screen only starts the main screen; next() takes the intent it started so the
		// main screen is built with its extras.
		Robolectric.buildActivity(SplashActivity.class).setup();
		mainIntent = next(MainActivity.class);
		main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
	}

	@After
	public void tearDown()
	{
		// Frees port 8765 for the next test's server.
		station.stop();
	}

	@Test
	public void playlistAndScheduleListTheirMenuItemsUrl() throws Exception
	{
		Activity playlist = Robolectric.buildActivity(PlaylistActivity.class, open("Most Played", PlaylistActivity.class)).setup().get();
		// The header comes from the menu item's nextScreenTitle and the subtitle from the
		// profile's displayStationName.
		assertEquals("Top", ((TextView) playlist.findViewById(R.id.header_title_textview)).getText().toString());
		assertEquals("A Radio", ((TextView) playlist.findViewById(R.id.content_subtitle_textview)).getText().toString());
		// The row's first line is the song title. The second line is the time, two spaces and the
		// artist.
		assertEquals("Song One / 9 plays  Band", firstRow(playlist));

		Activity schedule = Robolectric.buildActivity(ScheduleActivity.class, open("Schedule", ScheduleActivity.class)).setup().get();
		assertEquals("Morning Show / Monday 6:00  Dana", firstRow(schedule));
	}

	@Test
	public void settingsTurnTheMainScreensStartHintOffAndOn() throws Exception
	{
		// The checkbox starts checked. Each click flips the setting, and a main screen built
		// afterwards shows the first-start layout to match: GONE after the first click, VISIBLE
		// after the second.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, open("Settings", SettingsActivity.class)).setup().get();
		CheckBox hint = (CheckBox) settings.findViewById(R.id.settings_start_hint_checkbox);
		assertTrue(hint.isChecked());
		hint.performClick();
		assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get()
				.findViewById(R.id.main_first_start_layout).getVisibility());
		hint.performClick();
		assertEquals(View.VISIBLE, Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get()
				.findViewById(R.id.main_first_start_layout).getVisibility());
	}

	@Test
	public void aMessageRecordsWithTheMicrophoneUpToTheStationsLimitAndReachesTheStation() throws Exception
	{
		Intent intent = open("Record message", AudioRecorderActivity.class);
		// The profile's audioMessageDuration of 30 reaches the screen in this extra.
		assertEquals(30, intent.getIntExtra("SHARED_MAX_RECORD_DURATION", 0));
		AudioRecorderActivity screen = Robolectric.buildActivity(AudioRecorderActivity.class, intent).setup().get();
		Button record = (Button) screen.findViewById(R.id.recorder_record_button);

		// the user refuses the microphone: nothing records
		record.performClick();
		// The click asks for RECORD_AUDIO; answered with a refusal, the screen never creates its
		// recorder.
		answerPermission(screen, PackageManager.PERMISSION_DENIED);
		assertNull(ReflectionHelpers.getField(screen, "recorder"));

		record.performClick();
		// The grant is given to the application first, so the screen's own permission check passes
		// once the dialog's answer comes back.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		answerPermission(screen, PackageManager.PERMISSION_GRANTED);
		MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
		// The 30 second limit becomes a MediaRecorder max duration of 30000 ms.
		assertEquals(30000, shadowOf(recorder).getMaxDuration());
		assertFalse(screen.findViewById(R.id.recorder_send_button).isEnabled());

		// the device's part: the recorder writes the file, then reports the limit reached
		byte[] message = "recorded voice".getBytes("UTF-8");
		// The shadow recorder writes no file, so the test puts known bytes at its output path to
		// compare with what reaches the station.
		FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath());
		out.write(message);
		out.close();
		// Reaching the limit makes the screen release its recorder and enable playback.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertNull(ReflectionHelpers.getField(screen, "recorder"));
		assertTrue(screen.findViewById(R.id.recorder_play_button).isEnabled());

		screen.findViewById(R.id.recorder_send_button).performClick();
		// The screen finishes once the send is done; the loop gives up after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !screen.isFinishing() && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		// The profile's audioMessageUrl posts to the served folder, and exactly one file with the
		// recorded bytes is expected in its uploads directory.
		File[] uploads = new File(station.folder, "uploads").listFiles();
		assertEquals(1, uploads.length);
		assertArrayEquals(message, Files.readAllBytes(uploads[0].toPath()));
	}

	@Test
	public void theChosenStationOpensTheMainScreenAgainAndOneThatFailsKeepsTheStationBefore() throws Exception
	{
		// The intent is kept to hand the stations screen's result back to the main screen as the
		// answer to this request.
		Intent pick = open("Stations", MultistationActivity.class);
		// Paused as it would be while the stations screen covers it.
		main.pause();
		MultistationActivity stations = Robolectric.buildActivity(MultistationActivity.class, pick).setup().get();
		ListView list = (ListView) stations.findViewById(R.id.multistation_listview);
		// The list fills only after stations.json loads; its three entries include the one that
		// fails.
		for (long end = System.currentTimeMillis() + 20000; list.getCount() == 0 && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertEquals(3, list.getCount());
		String keyBefore = StationLoaderHelper.getLastStationProfileKey(app);
		// The last dialog before the tap, so the failing station's dialog can be told apart from
		// any earlier one.
		Dialog dialogBefore = ShadowDialog.getLatestDialog();

		// Index 1 is "Off Air", whose profile does not parse. A new dialog appears, the screen
		// stays open and the saved station key is unchanged.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		for (long end = System.currentTimeMillis() + 20000; ShadowDialog.getLatestDialog() == dialogBefore && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertNotSame(dialogBefore, ShadowDialog.getLatestDialog());
		assertFalse(stations.isFinishing());
		assertEquals(keyBefore, StationLoaderHelper.getLastStationProfileKey(app));

		// Index 2 is B Radio, which loads; the screen then finishes with result code 600.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		for (long end = System.currentTimeMillis() + 20000; !stations.isFinishing() && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertEquals(600, shadowOf(stations).getResultCode());
		// Delivering that result makes the main screen finish and start a new MainActivity, which
		// comes up on KBBB.
		shadowOf(main.get()).receiveResult(pick, 600, shadowOf(stations).getResultIntent());
		assertTrue(main.get().isFinishing());
		assertEquals("KBBB", Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get().getStationProfile().getCallSign());
	}

	@Test
	public void theMainListsStationCellRestartsTheMainScreenOnThatStationsStream() throws Exception
	{
		ListView list = (ListView) main.get().findViewById(R.id.verticalList);
		View cell = null;
		// The station cell is the last item of the main list. Each pass scrolls to the end, idles
		// for the rows to lay out, and keeps the last child that has a
		// vertical_view_playlist_title view.
		for (long end = System.currentTimeMillis() + 20000; cell == null && System.currentTimeMillis() < end; )
		{
			list.setSelection(list.getAdapter().getCount() - 1);
			TestStation.idle(200);
			for (int i = 0; i < list.getChildCount(); i++)
			{
				cell = list.getChildAt(i).findViewById(R.id.vertical_view_playlist_title) != null ? list.getChildAt(i) : cell;
			}
		}
		cell.performClick();
		// The click starts a new MainActivity and finishes the current one.
		Intent restart = next(MainActivity.class);
		assertTrue(main.get().isFinishing());
		// The old screen goes through pause, stop and destroy before the restarted one is built.
		main.pause().stop().destroy();
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		AudioServiceController audio = RoboGuice.getInjector(restarted).getInstance(AudioServiceController.class);
		String stream = TestStation.URL + "KBBB.mp3";
		// Waits until the radio is playing and the service URL is that stream.
		for (long end = System.currentTimeMillis() + 20000; !(audio.isRadioPlaying() && stream.equals(audio.getCurrentServiceUrl()))
				&& System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertEquals("KBBB", restarted.getStationProfile().getCallSign());
		assertEquals(stream, audio.getCurrentServiceUrl());
		assertTrue(audio.isRadioPlaying());
	}

	@Test
	public void aPlaylistRowOpensItsSongWhoseSamplePlaysAndStopsAndWhoseVideoOpens() throws Exception
	{
		Activity playlist = Robolectric.buildActivity(PlaylistActivity.class, open("Most Played", PlaylistActivity.class)).setup().get();
		// Called only to wait until the rows have loaded.
		firstRow(playlist);
		ListView rows = (ListView) playlist.findViewById(R.id.content_listview);
		// Tapping row 0 opens the song from its songInfoUrl, one.json.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Activity song = Robolectric.buildActivity(SongInfoActivity.class, next(SongInfoActivity.class)).setup().get();
		TextView title = (TextView) song.findViewById(R.id.song_title_textview);
		// The title stays empty until one.json has loaded.
		for (long end = System.currentTimeMillis() + 20000; title.length() == 0 && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		// The expected texts are line1 to line6 of one.json, the three button labels, the "Tracks"
		// heading from line7 and the songs numbered from 1, each followed by |.
		assertEquals("Song|One|Artist|Band|Album|Hits|Play sample|Watch video|Buy|Tracks|1. One|2. Two|",
				MainScreenTest.texts(song.findViewById(R.id.song_info_layout)));
		assertFalse("no purchase address", song.findViewById(R.id.buy_button).isEnabled());

		AudioServiceController audio = RoboGuice.getInjector(song).getInstance(AudioServiceController.class);
		Button sample = (Button) song.findViewById(R.id.audiosample_button);
		// The first click plays the song's audioUrl as an episode and turns the label to its
		// playing text. The second click stops it and turns the label back.
		sample.performClick();
		waitForLabel(sample, R.string.audio_sample_button_playing_text);
		assertEquals(TestStation.URL + "one.mp3", audio.getCurrentServiceUrl());
		assertTrue(audio.isEpisodePlaying());
		sample.performClick();
		waitForLabel(sample, R.string.audio_sample_button);
		assertFalse(audio.isEpisodePlaying());

		song.findViewById(R.id.videosample_button).performClick();
		// The video button starts VideoActivity with the song's videoUrl.
		assertEquals(TestStation.URL + "one.mp4", next(VideoActivity.class).getStringExtra(VideoActivity.URI_PARAMETER));
	}

	/**
	 * Polls up to 20 seconds for the button to show the string resource, then asserts, so a
	 * timeout fails showing both texts.
	 */
	private static void waitForLabel(Button button, int label) throws Exception
	{
		String text = button.getContext().getString(label);
		for (long end = System.currentTimeMillis() + 20000; !text.equals(button.getText().toString()) && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertEquals(text, button.getText().toString());
	}

	/**
	 * Builds a station profile whose stream is {URL} followed by the call sign and ".mp3". Both
	 * stations share multistationCallSign KAAA, the navigation menu, the page master, the station
	 * list and a 30 second message limit. TestStation.file replaces {URL} when the profile is
	 * written.
	 */
	private static String profile(String callSign, String name)
	{
		return "{\"callSign\":\"" + callSign + "\",\"multistationCallSign\":\"KAAA\",\"displayStationName\":\"" + name + "\","
				+ "\"streamUrlSrc\":\"{URL}" + callSign + ".mp3\",\"navigationControlUrl\":\"{URL}navigation.json\",\"pageMasterUrl\":\"{URL}page_master.json\","
				+ "\"multistationUrl\":\"{URL}stations.json\",\"audioMessageDuration\":30,\"audioMessageUrl\":\"{URL}upload/message.m4a\"}";
	}

	/** Taps the main screen's menu entry of the item and gives the screen it starts. */
	private Intent open(String item, Class<? extends Activity> screen) throws Exception
	{
		// Searches the whole window, so the entry is found wherever the menu lays it out.
		menuEntry(main.get().getWindow().getDecorView(), item).performClick();
		return next(screen);
	}

	/**
	 * Depth first: returns the first view whose MenuDownloadImageHelper tag holds an item of that
	 * name, or null when none does.
	 */
	private static View menuEntry(View view, String item)
	{
		if (view.getTag() instanceof MenuDownloadImageHelper && ((MenuDownloadImageHelper) view.getTag()).item.getName().equals(item))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = menuEntry(((ViewGroup) view).getChildAt(i), item);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Polls the started activities for up to 30 seconds, idling 100 ms each time. Intents for
	 * other screens are taken off the queue and dropped, so a later call cannot find them.
	 */
	private Intent next(Class<? extends Activity> screen) throws Exception
	{
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && screen.getName().equals(started.getComponent().getClassName()))
			{
				return started;
			}
		}
		// Names the screen so a timeout says which start was missed.
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	private static String firstRow(Activity screen) throws Exception
	{
		// Waits up to 20 seconds for rows, then builds row 0 through the adapter and joins its two
		// lines with " / ".
		ListView list = (ListView) screen.findViewById(R.id.content_listview);
		for (long end = System.currentTimeMillis() + 20000; list.getCount() == 0 && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(R.id.content_row_line1)).getText() + " / " + ((TextView) row.findViewById(R.id.content_row_line2)).getText();
	}

	/** The user answers the system's permission dialog the screen opened. */
	private static void answerPermission(Activity screen, int answer) throws Exception
	{
		// Under Robolectric, a permission request goes out as an activity started for result. The
		// answer comes back as that result, with the requested names and one result code, and 200
		// ms of idle lets the screen act on it.
		Intent dialog = shadowOf(screen).getNextStartedActivityForResult().intent;
		String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
		shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(names, dialog.getStringArrayExtra(names))
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {answer}));
		TestStation.idle(200);
	}
}
