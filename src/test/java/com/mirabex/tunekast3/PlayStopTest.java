/*
 * Tests the radio player of the main screen with Robolectric's ShadowMediaPlayer. open() serves a
 * minimal station with extra profile fields, installs a media-info provider that records each data
 * source the player is given in played, and launches through MainScreenTest.launch(). Tests poll
 * with waitFor on the state text or the player's first line and compare played with the order they
 * expect. server() adds a second local server on port 8766 for counting requests and for slow
 * replies.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The radio on the main screen: it starts by itself on a first start, the player's button stops
 * and starts it, breaking news and the pre-roll ad play before the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStopTest
{
	/**
	 * The one source the provider records as the stream; played is compared against this exact
	 * string.
	 */
	private static final String STREAM = TestStation.URL + "stream.mp3";

	private TestStation station;
	private Activity main;
	/** The data sources the audio device was given, in order. */
	private final List<String> played = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		// A fresh station per test; open() adds files and starts it, and some tests add files
		// first.
		station = new TestStation();
	}

	@After
	public void tearDown()
	{
		station.stop();
	}

	@Test
	public void thePlayerButtonStopsAndStartsTheStream() throws Exception
	{
		open("");
		waitForState(R.string.player_state_playing);
		// With no news or preroll in the profile, the first start plays only the stream.
		assertEquals(Arrays.asList(STREAM), played);
		assertEquals(STREAM, controller().getCurrentServiceUrl());

		main.findViewById(R.id.player_play_button).performClick();
		waitForState(R.string.player_state_stopped);
		assertTrue(controller().isStopped());

		main.findViewById(R.id.player_play_button).performClick();
		// Right after the click the state reads waiting, before the player is ready.
		assertEquals(main.getString(R.string.player_state_waiting), text(R.id.player_state_text));
		waitForState(R.string.player_state_playing);
		assertEquals(Arrays.asList(STREAM, STREAM), played);
		assertTrue(controller().isPlaying());
	}

	@Test
	public void newsAndThePrerollPlayBeforeTheStreamOncePerInterval() throws Exception
	{
		AtomicInteger tracked = new AtomicInteger();
		HttpServer tracker = server(0, tracked);
		try
		{
			// news.json gives two clips and preroll.json an ad whose tracking URL points at the
			// second server, which counts its hits in tracked.
			station.file("news.json", "{\"interval\":600,\"items\":[{\"audioUrl\":\"{URL}news1.mp3\",\"line1\":\"Breaking news\"},"
					+ "{\"audioUrl\":\"{URL}news2.mp3\"}]}")
					.file("preroll.json", "{\"audioUrl\":\"{URL}ad.mp3\",\"audioInterval\":600,\"audioTrackingUrls\":[\"http://127.0.0.1:8766/seen\"]}");
			open(",\"breakingNewsUrl\":\"{URL}news.json\",\"prerollAudioUrl\":\"{URL}preroll.json\"");
			waitFor(new Check()
			{
				public boolean ok()
				{
					return "Breaking news".equals(text(R.id.player_line1));
				}
			});
			waitFor(new Check()
			{
				public boolean ok()
				{
					// The stream must have been reached and the tracking URL hit exactly once.
					return played.contains(STREAM) && tracked.get() == 1;
				}
			});
			waitForState(R.string.player_state_playing);
			// Both news clips in list order, then the ad, then the stream.
			assertEquals(Arrays.asList(TestStation.URL + "news1.mp3", TestStation.URL + "news2.mp3", TestStation.URL + "ad.mp3", STREAM), played);

			// Within the intervals the station gave, a new start goes straight to the stream.
			main.findViewById(R.id.player_play_button).performClick();
			waitForState(R.string.player_state_stopped);
			main.findViewById(R.id.player_play_button).performClick();
			waitForState(R.string.player_state_playing);
			assertEquals(STREAM, played.get(played.size() - 1));
			// Four sources from the first play plus the one stream makes 5, and the tracker count
			// stays at 1.
			assertEquals(5, played.size());
			assertEquals(1, tracked.get());
		}
		finally
		{
			tracker.stop(0);
		}
	}

	@Test
	public void stoppingWhileTheNewsLoadsLetsTheNextPlayStartAgain() throws Exception
	{
		// The second server sleeps 2000 ms before answering, so the news request is still pending
		// when play is stopped.
		HttpServer slowNews = server(2000, new AtomicInteger());
		try
		{
			open(",\"breakingNewsUrl\":\"http://127.0.0.1:8766/news.json\"");
			TestStation.idle(500);
			main.findViewById(R.id.player_play_button).performClick();
			waitForState(R.string.player_state_stopped);
			// 2500 ms outlasts the slow reply, which is an empty news list and arrives while
			// stopped; the next play must still reach the stream.
			TestStation.idle(2500);
			main.findViewById(R.id.player_play_button).performClick();
			waitForState(R.string.player_state_playing);
			assertEquals(Arrays.asList(STREAM), played);
		}
		finally
		{
			slowNews.stop(0);
		}
	}

	@Test
	public void newsAndPrerollThatFailToLoadLeaveTheStreamPlaying() throws Exception
	{
		// Both URLs name a file the station does not serve.
		open(",\"breakingNewsUrl\":\"{URL}missing.json\",\"prerollAudioUrl\":\"{URL}missing.json\"");
		waitForState(R.string.player_state_playing);
		assertEquals(Arrays.asList(STREAM), played);
	}

	@Test
	public void aStreamThatFailsShowsTheErrorAndItsMessage() throws Exception
	{
		// Preparing the stream source throws, so the player ends in its error state and the app
		// shows its message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("no stream"));
		open("");
		waitForState(R.string.player_state_error);
		assertEquals(main.getString(R.string.stream_error_message), ShadowToast.getTextOfLatestToast());
		assertTrue(controller().isStopped());
	}

	@Test
	public void streamMetadataReloadsWhatPlaysNow() throws Exception
	{
		// Served before open(), so the first poll shows the first song.
		station.file("now.json", "{\"currentMasterItems\":[{\"line1\":\"First song\"}]}");
		open("");
		waitFor(new Check()
		{
			public boolean ok()
			{
				return "First song".equals(text(R.id.player_line1));
			}
		});
		// The next song; the stream announces new metadata 5 s after it starts.
		station.file("now.json", "{\"currentMasterItems\":[{\"line1\":\"Second song\"}]}");
		// Nothing in the test touches the station after this, so the change must be picked up
		// through the scheduled metadata info within waitFor's 20 s.
		waitFor(new Check()
		{
			public boolean ok()
			{
				return "Second song".equals(text(R.id.player_line1));
			}
		});
	}

	/** A second server on port 8766: counts its requests and answers an empty news list after the delay. */
	private HttpServer server(final long delayMs, final AtomicInteger requests) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// Counted before the delay, so a request is counted even when the sleep is
				// interrupted and no reply is sent.
				requests.incrementAndGet();
				try
				{
					Thread.sleep(delayMs);
				}
				catch (InterruptedException e)
				{
					return;
				}
				byte[] body = "{\"items\":[]}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		// A cached thread pool keeps one sleeping handler from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Serves the station (its profile gets the extra JSON fields) and opens the main screen. */
	private void open(String profileFields) throws Exception
	{
		// profileFields go right before the closing brace, so each non-empty value must start with
		// a comma.
		station.file("station_profile.json", "{\"callSign\":\"KTST\",\"streamUrlSrc\":\"" + STREAM + "\","
				+ "\"navigationControlUrl\":\"{URL}navigation.json\",\"pageMasterUrl\":\"{URL}page_master.json\"" + profileFields + "}")
				.file("navigation.json", "{\"menuItems\":[]}")
				.file("page_master.json", "{\"pageName\":\"Test Main\",\"layoutPollUrl\":\"{URL}now.json\"}")
				.start(1000);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				// Maps the data source back to a known URL; any other source is recorded as null,
				// so an unexpected one shows up in played.
				String url = dataSource.equals(DataSource.toDataSource(STREAM)) ? STREAM : null;
				for (String clip : new String[] {"news1.mp3", "news2.mp3", "ad.mp3"})
				{
					if (dataSource.equals(DataSource.toDataSource(TestStation.URL + clip)))
					{
						url = TestStation.URL + clip;
					}
				}
				played.add(url);
				// The stream gets 600000 ms of media and each clip 1000 ms, so clips complete and
				// hand over while the stream keeps playing; 100 is the preparation delay.
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(STREAM.equals(url) ? 600000 : 1000, 100);
				// Each source reports a metadata update 5000 ms in.
				info.scheduleInfoAtOffset(5000, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
				return info;
			}
		});
		main = MainScreenTest.launch();
		assertTrue("the launcher opens the main screen", main instanceof MainActivity);
	}

	private AudioServiceController controller()
	{
		// Fetches AudioServiceController from the main activity's RoboGuice injector.
		return RoboGuice.getInjector(main).getInstance(AudioServiceController.class);
	}

	private String text(int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private interface Check
	{
		boolean ok();
	}

	/**
	 * Checks every 100 ms and fails with "timed out" once 20 s have passed.
	 */
	private void waitFor(Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			TestStation.idle(100);
		}
	}

	/**
	 * Compares the state text with the given string resource.
	 */
	private void waitForState(final int text) throws Exception
	{
		waitFor(new Check()
		{
			public boolean ok()
			{
				return main.getString(text).equals(text(R.id.player_state_text));
			}
		});
	}
}
