/*
 * Drives AutoMusicService the way a car would. Each test starts a station that serves a profile, a
 * menu with one podcast show of one episode, and a traffic page. It binds the service, reads lists
 * through onLoadChildren and sends commands through a CarSession wrapped around the service's
 * media session. Media ids have the form number/id, such as 10/Stream, 30/Podcasts or 62/t1, and
 * lists are browsed by those ids. Helpers poll until the root leaves its placeholder or the
 * session reaches a state, and tearDown unbinds and destroys any service still held.
 */
package com.mirabex.tunekast3;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.CarSession;
import android.media.session.PlaybackState;
import android.service.media.BrowseResult;
import android.service.media.MediaBrowserService;

import com.mirabex.tunekast3.auto.AutoMusicService;
import com.mirabex.tunekast3.auto.MediaMenuItem;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Android Auto: the car binds AutoMusicService, browses its menu, plays from it and controls what
 * plays; the menu is kept under AUTO_MENU_STORAGE and reloaded when stale.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTest
{
	private TestStation station;
	/**
	 * Set by bind(). A test that destroys the service itself sets this to null, so that tearDown
	 * does not unbind it a second time.
	 */
	private ServiceController<AutoMusicService> service;

	@Before
	public void setUp() throws Exception
	{
		station = new TestStation()
				.file("station_profile.json", "{\"displayStationName\":\"KTST Radio\",\"streamUrlSrc\":\"{URL}stream.mp3\","
						+ "\"navigationControlUrl\":\"{URL}navigation.json\",\"trafficUrl\":\"{URL}traffic.json\"}")
				.file("navigation.json", "{\"menuItems\":[{\"name\":\"Podcasts\",\"nextScreenUrl\":\"{URL}podcasts.json\"}]}")
				.file("podcasts.json", "{\"eol\":true,\"podcastItems\":[{\"podcastId\":\"p1\",\"podcastName\":\"Talk\","
						+ "\"nxtScrnUrl\":\"{URL}episodes.json\"}]}")
				.file("episodes.json", "{\"eol\":true,\"podcastId\":\"p1\",\"episodes\":[{\"id\":\"e1\",\"audioUrl\":\"{URL}e1.mp3\","
						+ "\"episodeTitle\":\"Monday\"}]}");
		// The traffic page has its own helper so that a test can later replace it with a different
		// item and see whether the service loads it again.
		traffic("t1", "Bridge closed");
		station.start(40000);
	}

	@After
	public void tearDown() throws Exception
	{
		if (service != null)
		{
			service.unbind().destroy();
		}
		station.stop();
	}

	private void traffic(String id, String line) throws Exception
	{
		// The id becomes both the item's media id (62/id) and its audio file name (id.mp3).
		// Calling this while the station runs changes what the service will get on its next
		// traffic load.
		station.file("traffic.json", "{\"pageTitle\":\"Traffic\",\"playAllUrl\":\"{URL}all.mp3\",\"items\":[{\"id\":\"" + id + "\",\"line1\":\"" + line
				+ "\",\"audioUrl\":\"{URL}" + id + ".mp3\"}]}");
	}

	/** Binds the service as the car does and waits until the root list is more than its placeholder. */
	private AutoMusicService bind() throws Exception
	{
		service = Robolectric.buildService(AutoMusicService.class, new Intent(MediaBrowserService.SERVICE_INTERFACE)).create().bind();
		// Until the menu is loaded, the first child of the root has an id starting with -2/. This
		// polls every 200 ms for up to 20 s. If time runs out, the loop just ends and the test's
		// own assertions report the failure.
		for (long end = System.currentTimeMillis() + 20000; browse("0/Root").get(0).startsWith("-2/") && System.currentTimeMillis() < end; )
		{
			TestStation.idle(200);
		}
		return service.get();
	}

	/** The children of a list as "mediaId title", a browsable one marked with a trailing " >". */
	private List<String> browse(String parentId)
	{
		// result.items is read right after the call, so this sees only what the service sends at
		// once; callers poll wherever a list loads later.
		BrowseResult result = new BrowseResult(service.get());
		service.get().onLoadChildren(parentId, result);
		List<String> items = new ArrayList<String>();
		for (MediaBrowser.MediaItem item : result.items)
		{
			items.add(item.getMediaId() + " " + item.getDescription().getTitle() + (item.isBrowsable() ? " >" : ""));
		}
		return items;
	}

	private void restart() throws Exception
	{
		// A new instance is created and bound, so whatever it shows must come from what was stored
		// under AUTO_MENU_STORAGE or from the station, not from the old instance's memory.
		service.unbind().destroy();
		service = null;
		bind();
	}

	private static void waitFor(CarSession car, int state) throws Exception
	{
		// Polls every 100 ms for up to 20 s. car.state stays null until the session publishes a
		// state, and the final assertEquals turns a timeout into a wrong-state failure.
		for (long end = System.currentTimeMillis() + 20000; (car.state == null || car.state.getState() != state) && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertEquals(state, car.state.getState());
	}

	@Test
	public void theCarBrowsesStreamOnDemandAndTraffic() throws Exception
	{
		bind();
		// The root has three entries: a playable stream and two browsable lists, marked with a
		// trailing >, and the number before each slash tells the kind of entry.
		assertEquals("[10/Stream KTST Radio, 30/Podcasts On Demand >, 60/Traffic Traffic >]", browse("0/Root").toString());
		assertEquals("[31/p1 Talk >]", browse("30/Podcasts").toString());
		assertEquals("[32/e1 Monday]", browse("31/p1").toString());
		// The traffic list puts a play-all entry (61), built from playAllUrl, before one entry
		// (62) for each item of traffic.json.
		assertEquals("[61/Traffic: Play All Play all, 62/t1 Bridge closed]", browse("60/Traffic").toString());
	}

	@Test
	public void playingTheStreamFromTheListStartsItAndTheSessionShowsIt() throws Exception
	{
		CarSession car = new CarSession(bind().getMediaSession());
		car.playFromMediaId("10/Stream");
		waitFor(car, PlaybackState.STATE_PLAYING);
		// Besides the session's state, the app's own controller must agree that it is the radio
		// stream that plays.
		assertTrue(RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class).isRadioPlaying());
		assertEquals("KTST Radio", car.metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE));

		// When the car lets the service go, its session goes with it.
		service.unbind().destroy();
		service = null;
		assertTrue(car.released);
	}

	@Test
	public void skipMovesTheEpisode30sOnButNotPastItsEnd() throws Exception
	{
		CarSession car = new CarSession(bind().getMediaSession());
		car.playFromMediaId("32/e1");
		waitFor(car, PlaybackState.STATE_PLAYING);
		assertEquals("32/e1", car.metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
		AudioServiceController controller = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class);
		// The first skip must move the episode at least 30 s past where it stood before the skip.
		int before = controller.getEpisodePosition();
		car.skipToNext();
		TestStation.idle(200);
		assertTrue(controller.getEpisodePosition() >= before + 30000);
		// 30 s more would pass the end (40 s): it goes to 5 s before the end.
		car.skipToNext();
		TestStation.idle(200);
		int position = controller.getEpisodePosition();
		// Worked case: after the first skip the position is at least 30 s, and another 30 s would
		// pass the 40 s end, so the episode goes to 40 − 5 = 35 s. The 2 s window allows for play
		// during the 200 ms idle.
		assertTrue("position " + position, position >= 35000 && position < 37000);
	}

	@Test
	public void playAllFromTheCarLoadsTheStationsTrafficAndPlaysIt() throws Exception
	{
		CarSession car = new CarSession(bind().getMediaSession());
		car.playFromMediaId("61/Traffic: Play All");
		waitFor(car, PlaybackState.STATE_PLAYING);
		// The session must report the chosen play-all entry as the current media id, even though
		// that entry stands for a list rather than one item.
		assertEquals("61/Traffic: Play All", car.metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
	}

	@Test
	public void theMenuIsKeptADayAndItsTrafficTenMinutes() throws Exception
	{
		bind();
		StorageDAO storage = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class);
		// The stored menu is read back, edited and stored again, so the next service starts from a
		// menu that differs from the station's. Its stream title can only have come from storage,
		// and the traffic list's time under tag 20 is set 11 minutes back.
		MediaMenuItem menu = (MediaMenuItem) storage.restoreSerializableFromFiles(AutoMusicService.AUTO_MENU_STORAGE);
		menu.findWithId("10/Stream").setTitle("Kept");
		menu.findWithId("60/Traffic").putTag(20, System.currentTimeMillis() - 11 * 60000);
		storage.backupSerializableToFiles(AutoMusicService.AUTO_MENU_STORAGE, menu);
		// The station now serves a different traffic item, so a reload can be told apart from the
		// stored list.
		traffic("t2", "Lane open");

		// A menu younger than a day shows at once; its traffic, older than 10 minutes, is loaded again.
		restart();
		assertEquals("10/Stream Kept", browse("0/Root").get(0));
		// The traffic list is loaded again after the stored root is shown, so this polls up to 20
		// s until the new item t2 appears.
		for (long end = System.currentTimeMillis() + 20000; !browse("60/Traffic").contains("62/t2 Lane open") && System.currentTimeMillis() < end; )
		{
			TestStation.idle(200);
		}
		assertEquals("[61/Traffic: Play All Play all, 62/t2 Lane open]", browse("60/Traffic").toString());

		// A menu older than a day is loaded again.
		menu = (MediaMenuItem) storage.restoreSerializableFromFiles(AutoMusicService.AUTO_MENU_STORAGE);
		// Setting the whole menu's time 25 hours back makes it older than a day, so the stored
		// title Kept must give way to the station's KTST Radio.
		menu.putTag(20, System.currentTimeMillis() - 25 * 3600000L);
		storage.backupSerializableToFiles(AutoMusicService.AUTO_MENU_STORAGE, menu);
		restart();
		assertEquals("10/Stream KTST Radio", browse("0/Root").get(0));
	}
}
