/*
 * Drives the app end to end under Robolectric against a local TestStation that serves profile,
 * navigation, page master, now-playing and RSS files. launch() builds the splash activity from the
 * package's launch intent, then polls until either an alert dialog appears or the splash starts
 * MainActivity, which it then builds. The other test classes reuse launch(), smallStation() and
 * texts(). The tests check the main list's rows and what a tap on each opens, the delayed profile
 * refresh and its stored copy, and the error dialog when nothing answers.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The launcher loads the station from its server and the main screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	private TestStation station;

	@After
	public void tearDown()
	{
		// The connection-error test never assigns station, so it is null there and nothing is
		// stopped.
		if (station != null)
		{
			station.stop();
		}
	}

	/**
	 * Builds a station whose profile carries the given call sign; callers start it. The tests
	 * expect each {URL} placeholder to come back as TestStation.URL, since taps are asserted to
	 * open TestStation.URL plus the file name. The page master lists two cells, one web1 and one
	 * web, and points to now.json for the now-playing poll and news.xml for the RSS row.
	 */
	static TestStation smallStation(String callSign) throws Exception
	{
		return new TestStation()
				.file("station_profile.json", profile(callSign))
				.file("navigation.json", "{\"menuItems\":[{\"name\":\"Playlist\",\"nextScreenUrl\":\"{URL}playlist.json\"}]}")
				.file("page_master.json", "{\"pageName\":\"Test Main\",\"layoutPollUrl\":\"{URL}now.json\",\"rssUrl\":\"{URL}news.xml\","
						+ "\"cellItems\":[{\"title\":\"Contest\",\"destType\":\"web1\",\"url\":\"{URL}contest.html\"},"
						+ "{\"title\":\"Follow us\",\"webView\":true,\"destType\":\"web\",\"url\":\"{URL}social.html\"}]}")
				.file("now.json", "{\"currentMasterItems\":[{\"line1\":\"Song A\",\"line2\":\"Artist A\","
						+ "\"cellAtmType\":\"web\",\"cellAtmUrl\":\"{URL}song_a.html\"}]}")
				.file("news.xml", "<rss version=\"2.0\"><channel><title>News</title>"
						+ "<item><title>Bridge opens</title><link>{URL}bridge.html</link></item></channel></rss>");
	}

	/**
	 * Profile with loadComplete true whose URLs point at the other files smallStation serves, so
	 * replacing only this file later changes only the call sign.
	 */
	static String profile(String callSign)
	{
		return "{\"loadComplete\":true,\"callSign\":\"" + callSign + "\",\"streamUrlSrc\":\"{URL}stream.mp3\","
				+ "\"navigationControlUrl\":\"{URL}navigation.json\",\"pageMasterUrl\":\"{URL}page_master.json\"}";
	}

	/** Starts the launcher and follows it to the main screen (the launcher itself when it shows a message). */
	static Activity launch() throws Exception
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs the splash through create, start and resume; its loading goes on during the
		// idle steps below.
		Activity launcher = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// Up to 150 rounds of 100 ms, about 15 s. The dialog check comes first, so a connection
		// error ends the wait even though no activity is started.
		for (int i = 0; i < 150; i++)
		{
			TestStation.idle(100);
			if (ShadowAlertDialog.getLatestAlertDialog() != null)
			{
				break;
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
			{
				// MainActivity is the only screen the splash may start; any other fails here.
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
				// The recorded intent is only a record, so the main activity is built by hand from
				// it with the same extras.
				return Robolectric.buildActivity(MainActivity.class, next).setup().get();
			}
		}
		// Reached when a dialog appeared or the wait ran out; callers tell the cases apart by the
		// activity's type.
		return launcher;
	}

	@Test
	public void theMainScreenListsTheStationsContentAndOpensATappedItem() throws Exception
	{
		station = smallStation("KTST").start(600000);
		Activity main = launch();
		ListView list = (ListView) main.findViewById(R.id.verticalList);
		View nowPlaying = null;
		View rss = null;
		// The list fills asynchronously from now.json and news.xml, so its rows are searched again
		// after each 200 ms idle for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while ((nowPlaying == null || rss == null) && System.currentTimeMillis() < end)
		{
			TestStation.idle(200);
			// getChildCount covers only the rows currently laid out, not every adapter item.
			for (int i = 0; i < list.getChildCount(); i++)
			{
				// The now-playing slide is the current master's image.
				if (list.getChildAt(i).findViewById(R.id.currentMasterImageView) != null)
				{
					nowPlaying = list.getChildAt(i);
				}
				if (texts(list.getChildAt(i)).contains("Bridge opens"))
				{
					rss = list.getChildAt(i);
				}
			}
		}
		assertTrue("the now-playing slide", nowPlaying != null);
		assertTrue("an RSS row shows the page master's feed", rss != null);

		// A tap sends the item (the current master's from the server) to
		// SliderOrCurrentMasterBroadcastReceiver, which opens its screen.
		nowPlaying.performClick();
		// The now-playing item's web type is expected in WebInfoActivity, while the RSS link opens
		// WebControlsActivity; assertOpens also requires that each tap opened exactly one screen.
		assertOpens(WebInfoActivity.class, TestStation.URL + "song_a.html");
		rss.performClick();
		assertOpens(WebControlsActivity.class, TestStation.URL + "bridge.html");

		// The page master's cells follow: a link cell and a web-link cell, each sending its item.
		View link = null;
		View web = null;
		end = System.currentTimeMillis() + 20000;
		while ((link == null || web == null) && System.currentTimeMillis() < end)
		{
			// Jumping to the last adapter position lays out the lower rows, which may not be
			// children yet.
			list.setSelection(list.getAdapter().getCount() - 1);
			TestStation.idle(200);
			for (int i = 0; i < list.getChildCount(); i++)
			{
				if (list.getChildAt(i).findViewById(R.id.vertical_view_playlist_title) != null)
				{
					link = list.getChildAt(i);
				}
				if (list.getChildAt(i).findViewById(R.id.vertical_view_webview_title) != null)
				{
					web = list.getChildAt(i);
				}
			}
		}
		// texts() ends each TextView's text with a bar, so a row with one text view reading
		// Contest gives "Contest|"; a second text view would add another segment.
		assertEquals("Contest|", texts(link));
		assertEquals("Follow us|", texts(web));
		// As with the now-playing item, the web1 cell is expected in WebControlsActivity and the
		// web cell in WebInfoActivity.
		link.performClick();
		assertOpens(WebControlsActivity.class, TestStation.URL + "contest.html");
		web.performClick();
		assertOpens(WebInfoActivity.class, TestStation.URL + "social.html");
	}

	@Test
	public void theProfileIsRefreshedFiveSecondsAfterResumeAndALaterStartUsesWhatWasStored() throws Exception
	{
		station = smallStation("KTST").start(600000);
		Activity main = launch();
		assertTrue(main instanceof MainActivity);
		// Only the served file changes; the app keeps KTST until its refresh runs.
		station.file("station_profile.json", profile("KNEW"));
		// Three seconds is inside the five-second delay the test name gives, so the old call sign
		// must still be held.
		TestStation.idle(3000);
		assertEquals("KTST", StationLoaderHelper.getCallSign(main));
		long end = System.currentTimeMillis() + 20000;
		while (!"KNEW".equals(StationLoaderHelper.getCallSign(main)) && System.currentTimeMillis() < end)
		{
			TestStation.idle(200);
		}
		assertEquals("KNEW", StationLoaderHelper.getCallSign(main));

		// The server is gone: the next start opens the main screen on the stored profile.
		station.stop();
		Activity later = launch();
		assertTrue("a later start opens the main screen", later instanceof MainActivity);
		assertEquals("KNEW", ((MainActivity) later).getStationProfile().getCallSign());
	}

	@Test
	public void aServerThatDoesNotAnswerShowsTheConnectionErrorAndCloses() throws Exception
	{
		// No station is served here, so the splash's load fails and launch() returns the splash
		// once the dialog shows.
		Activity launcher = launch();
		assertTrue("no main screen without a station", launcher instanceof SplashActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals(launcher.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
		// The positive button is expected to finish the splash; one idle step lets the click's
		// work run before isFinishing is checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestStation.idle(100);
		assertTrue(launcher.isFinishing());
	}

	/**
	 * Reads the next started intent after a 200 ms idle, checks its target class and content_url
	 * extra, then requires the queue to be empty, which proves a single screen opened and leaves
	 * the queue clear for the next tap.
	 */
	private static void assertOpens(Class<?> screen, String url) throws Exception
	{
		TestStation.idle(200);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null)
		{
			fail("nothing opened for " + url);
		}
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(url, next.getStringExtra("content_url"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Depth-first walk joining each TextView's text followed by a bar; a TextView returns before
	 * any children are visited, and other plain views give an empty string. Example: a layout with
	 * text views "A" and "B" yields "A|B|".
	 */
	static String texts(View view)
	{
		if (view instanceof TextView)
		{
			return ((TextView) view).getText() + "|";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
