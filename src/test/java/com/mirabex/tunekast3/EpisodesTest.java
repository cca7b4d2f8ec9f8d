/*
 * Tests podcast episodes, downloads and video screens through the app's real activities. open()
 * starts a station with a stream, a pre-roll ad and one show of three episodes, a, b and c. It
 * installs a media info provider that logs each data source the player opens in played, launches
 * the app and waits for the radio. Tests then click list entries in PodcastActivity or
 * DownloadsActivity, or build the video screens, and check both the played log and the
 * AudioServiceController from the main activity's injector. Every wait goes through waitFor, which
 * polls a condition for up to 20 s.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

import com.axhive.utils.RunnableWithParams;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.YoutubeEpisodeActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Podcast episodes in the app's player (pre-roll, saved position, the show as next/previous list),
 * downloads, and the video screens that pause the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodesTest
{
	private static final String STREAM = TestStation.URL + "stream.mp3";
	/**
	 * The provider gives the ad 1 s of length and every other source 600 s, so the pre-roll ends
	 * quickly and no episode ends during a test.
	 */
	private static final String AD = TestStation.URL + "ad.mp3";

	private TestStation station;
	private Activity main;
	/** The addresses the test knows; the audio device's data sources are named by them. */
	private final List<String> sources = new ArrayList<String>(Arrays.asList(STREAM, AD, url("a"), url("b"), url("c")));
	/**
	 * Each source the player opened, in order, with null for an address not in sources. The
	 * provider appends to it under its lock, and last() reads it under the same lock.
	 */
	private final List<String> played = new ArrayList<String>();

	@After
	public void tearDown()
	{
		station.stop();
	}

	@Test
	public void anEpisodeStartsAfterThePrerollAndResumesAtItsOwnSavedPosition() throws Exception
	{
		open();
		ListView list = episodes();
		click(list, 1);
		waitForEpisode(url("b"));
		// The entry just before the episode must be the ad, which shows that the pre-roll played
		// first.
		assertEquals(AD, played.get(played.size() - 2));
		TestStation.idle(2000);
		controller().pauseEpisode();
		waitFor(new Check() { public boolean ok() { return controller().isPaused(); } });
		int saved = controller().getEpisodePosition();
		// After 2 s of play, the saved position must be at least 1.5 s, which leaves room for
		// start-up time.
		assertTrue(saved >= 1500);
		controller().stopEpisode();

		// another episode starts at its own (none saved: the start), the first one where it stopped
		click(list, 2);
		waitForEpisode(url("c"));
		// Episode c has no saved position, so it starts below b's saved point; b must then resume
		// at or after that point.
		assertTrue(controller().getEpisodePosition() < saved);
		click(list, 1);
		waitForEpisode(url("b"));
		assertTrue(controller().getEpisodePosition() >= saved);
	}

	@Test
	public void nextAndPreviousWrapAroundTheShowsEpisodes() throws Exception
	{
		open();
		click(episodes(), 0);
		waitForEpisode(url("a"));
		// In a show of three, previous from a wraps round to c, while next from a gives a as
		// current and b as next.
		assertEquals("c", switchEpisode(false).nextEpisode.getId());
		AudioServiceController.SwitchEpisodeInfo next = switchEpisode(true);
		assertEquals("a", next.currentEpisode.getId());
		assertEquals("b", next.nextEpisode.getId());

		controller().playDownloadItem(switchEpisode(false).nextEpisode);
		waitForEpisode(url("c"));
		// Once c is playing, asking for next wraps back round to a.
		assertEquals("a", switchEpisode(true).nextEpisode.getId());
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsFileAndFromTheStationWithoutIt() throws Exception
	{
		open();
		ListView list = episodes();
		// A long click on episode a starts its download. a.mp3 is the only episode file the
		// station holds, and its content is "episode a".
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		final StorageDAO storage = RoboGuice.getInjector(main).getInstance(StorageDAO.class);
		// The download runs in the background, so this waits until the stored DownloadMaster holds
		// exactly one item.
		waitFor(new Check() { public boolean ok() { return storage.restoreData(DownloadMaster.class).size() == 1; } });
		DownloadItem item = storage.restoreData(DownloadMaster.class).getItems().get(0);
		assertTrue(item.isDownloadComplete());
		assertEquals("episode a", new String(Files.readAllBytes(new File(item.getFilePath()).toPath()), "UTF-8"));
		// The file path becomes a known source, so the provider logs it by name and not as null.
		sources.add(item.getFilePath());

		ListView downloads = (ListView) Robolectric.buildActivity(DownloadsActivity.class).setup().get().findViewById(R.id.content_listview);
		assertEquals(1, downloads.getCount());
		click(downloads, 0);
		waitForEpisode(item.getFilePath());

		// With its file deleted, the same download entry must fall back to the station address of
		// episode a.
		assertTrue(new File(item.getFilePath()).delete());
		click(downloads, 0);
		waitForEpisode(url("a"));
	}

	@Test
	public void theVideoScreensPauseTheRadioAndGiveItBack() throws Exception
	{
		open();
		ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
				new Intent().putExtra(VideoActivity.URI_PARAMETER, TestStation.URL + "clip.mp4")).setup();
		// Left and back, the video goes on from where it was.
		VideoView view = (VideoView) video.get().findViewById(R.id.video_view);
		view.seekTo(5000);
		// The full pause, stop, restart and resume cycle checks that the screen keeps the 5 s
		// position it was seeked to.
		video.pause().stop().restart().resume();
		assertTrue(view.isPlaying());
		assertEquals(5000, view.getCurrentPosition());
		radioPausedThenBack(video);

		ActivityController<YoutubeEpisodeActivity> youtube = Robolectric.buildActivity(YoutubeEpisodeActivity.class,
				new Intent().putExtra("EXTRA_VIDEO_ID", "v1")).setup();
		radioPausedThenBack(youtube);

		// without a video id the screen closes at once, and the radio comes back all the same
		youtube = Robolectric.buildActivity(YoutubeEpisodeActivity.class).create();
		assertTrue(youtube.get().isFinishing());
		waitForRadio();
		youtube.destroy();
	}

	private void radioPausedThenBack(ActivityController<? extends Activity> screen) throws Exception
	{
		// The video screen must stop the radio first. The count of played sources taken before
		// finishing shows that a new source was opened when the radio came back.
		waitFor(new Check() { public boolean ok() { return controller().isRadioStopped(); } });
		int before = played.size();
		screen.get().finish();
		screen.pause().stop().destroy();
		waitForRadio();
		assertTrue(played.size() > before);
	}

	private void waitForRadio() throws Exception
	{
		// The radio counts as back only when the controller reports radio and playing, and the
		// last source the player opened is the stream.
		waitFor(new Check() { public boolean ok() { return controller().isRadioPlaying() && controller().isPlaying() && STREAM.equals(last()); } });
	}

	private AudioServiceController.SwitchEpisodeInfo switchEpisode(boolean next) throws Exception
	{
		// A one-element array lets the anonymous callback hand back its result. waitFor then polls
		// until the callback has run.
		final AudioServiceController.SwitchEpisodeInfo[] result = new AudioServiceController.SwitchEpisodeInfo[1];
		controller().switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>()
		{
			@Override
			public void run()
			{
				result[0] = getParam();
			}
		}, next);
		waitFor(new Check() { public boolean ok() { return result[0] != null; } });
		return result[0];
	}

	/** The show's podcast list, then its episodes a, b, c. */
	private ListView episodes() throws Exception
	{
		// PodcastActivity loads its list from nxt_scrn_url; the title extra is only the screen's
		// heading.
		Intent intent = new Intent().putExtra("nxt_scrn_url", TestStation.URL + "podcasts.json").putExtra("nxt_scrn_title", "Shows");
		final ListView list = (ListView) Robolectric.buildActivity(PodcastActivity.class, intent).setup().get().findViewById(R.id.content_listview);
		waitFor(new Check() { public boolean ok() { return list.getAdapter() != null && list.getCount() == 1; } });
		click(list, 0);
		// Clicking the show reloads the same ListView with the show's episodes, so the test waits
		// for three entries.
		waitFor(new Check() { public boolean ok() { return list.getCount() == 3; } });
		return list;
	}

	private static void click(ListView list, int position)
	{
		// Each item's view is built through the adapter, and its position is passed as both the
		// position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private void waitForEpisode(final String source) throws Exception
	{
		waitFor(new Check() { public boolean ok() { return source.equals(last()) && controller().isEpisodePlaying() && controller().isPlaying(); } });
	}

	private String last()
	{
		synchronized (played)
		{
			return played.isEmpty() ? null : played.get(played.size() - 1);
		}
	}

	private void open() throws Exception
	{
		station = new TestStation()
				.file("station_profile.json", "{\"callSign\":\"KTST\",\"streamUrlSrc\":\"" + STREAM + "\",\"prerollAudioUrl\":\"{URL}preroll.json\","
						+ "\"navigationControlUrl\":\"{URL}navigation.json\",\"pageMasterUrl\":\"{URL}page_master.json\"}")
				.file("navigation.json", "{\"menuItems\":[]}")
				.file("page_master.json", "{\"pageName\":\"Test Main\"}")
				.file("preroll.json", "{\"audioUrl\":\"{URL}ad.mp3\",\"audioInterval\":600}")
				.file("podcasts.json", "{\"podcastItems\":[{\"podcastId\":\"1\",\"podcastName\":\"Show\",\"nxtScrnUrl\":\"{URL}episodes.json\"}]}")
				.file("episodes.json", "{\"podcastId\":\"1\",\"podcastName\":\"Show\",\"episodes\":[{\"id\":\"a\",\"audioUrl\":\"{URL}a.mp3\"},"
						+ "{\"id\":\"b\",\"audioUrl\":\"{URL}b.mp3\"},{\"id\":\"c\",\"audioUrl\":\"{URL}c.mp3\"}]}")
				.file("a.mp3", "episode a")
				.start(1000);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				String name = null;
				for (String source : sources)
				{
					// Every known address is compared with the data source, and the last match
					// names it. An address that matches none is logged as null.
					if (dataSource.equals(DataSource.toDataSource(source)))
					{
						name = source;
					}
				}
				synchronized (played)
				{
					played.add(name);
				}
				// The second argument is the preparation delay of 100 ms given to every source.
				return new ShadowMediaPlayer.MediaInfo(AD.equals(name) ? 1000 : 600000, 100);
			}
		});
		main = MainScreenTest.launch();
		// The launch helper must end on MainActivity, because controller() takes its injector from
		// this activity.
		assertTrue("the launcher opens the main screen", main instanceof MainActivity);
		waitForRadio();
	}

	private AudioServiceController controller()
	{
		return RoboGuice.getInjector(main).getInstance(AudioServiceController.class);
	}

	private static String url(String episode)
	{
		return TestStation.URL + episode + ".mp3";
	}

	private interface Check
	{
		boolean ok();
	}

	private static void waitFor(Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok())
		{
			// The condition is checked before each wait, so one that already holds returns at
			// once. After 20 s, assertFalse fails the test with "timed out".
			assertFalse("timed out", System.currentTimeMillis() > end);
			TestStation.idle(100);
		}
	}
}
