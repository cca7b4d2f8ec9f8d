/*
 * Robolectric tests that start a small test station and the app's screens, then drive the ad
 * library's callbacks, the crash handler and the background-test screen by hand, checking what
 * follows: radio state, banner visibility, log lines and toasts. The station and the audio
 * controller of the launched main screen are kept in fields, so tearDown can stop the station and
 * waitForRadio can poll the controller. tearDown also resets process-wide static state (the cached
 * first-start flag, the showing-ad flag and the interstitial answer), which would otherwise carry
 * into the next test in the same process. Each wait idles the station in small steps until a
 * condition holds or a wall-clock limit passes, then asserts that condition, so a timeout fails
 * with the actual state.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelView;
import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The ad banner and video interstitial, the optional modules, the crash handler, the background-test screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsModulesTest
{
	/**
	 * The station the running test started, or null if it started none.
	 */
	private TestStation station;
	/**
	 * Taken from the launched main screen's injector; waitForRadio reads it.
	 */
	private AudioServiceController audio;

	@After
	public void tearDown()
	{
		// Null when a test, such as the crash-handler one, started no station.
		if (station != null)
		{
			station.stop();
		}
		// Process-wide state that a new process would not keep.
		ReflectionHelpers.setStaticField(StationLoaderHelper.class, "firstStart", null);
		MirabexAppUtils.setShowingAd(false, RuntimeEnvironment.getApplication());
		AdMarvelInterstitialAds.setAnswer(null);
	}

	/**
	 * Serves a small station whose page master is the given JSON, launches the main screen and
	 * keeps its audio controller.
	 */
	private Activity startMain(String pageMaster) throws Exception
	{
		station = MainScreenTest.smallStation("KTST").file("page_master.json", pageMaster).start(600000);
		Activity main = MainScreenTest.launch();
		audio = RoboGuice.getInjector(main).getInstance(AudioServiceController.class);
		return main;
	}

	@Test
	public void theInterstitialsStatusesLeadTheMainScreenToPauseOrPlayTheRadio() throws Exception
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		// A later start (the first one plays at once, with no interstitial).
		StationLoaderHelper.isFirstStart(app);
		// isFirstStart has just recorded one start; clearing its cached static result lets the
		// launch below decide afresh, so it counts as a later start.
		ReflectionHelpers.setStaticField(StationLoaderHelper.class, "firstStart", null);
		// One-element arrays let the anonymous answer hand the request text and its listener back
		// to the test, since captured locals must be final.
		final String[] request = new String[1];
		final AdMarvelInterstitialAds.AdMarvelInterstitialAdListener[] listener = new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener[1];
		// The answer takes the place of the ad request: it records partner, site and targeting,
		// and keeps the listener so the test can report each status itself.
		AdMarvelInterstitialAds.setAnswer(new AdMarvelInterstitialAds.Answer()
		{
			@Override
			public void answer(Map<String, Object> targetParams, String partnerId, String siteId,
					AdMarvelInterstitialAds.AdMarvelInterstitialAdListener adListener)
			{
				request[0] = partnerId + " " + siteId + " " + targetParams;
				listener[0] = adListener;
			}
		});
		InterstitialController interstitials = RoboGuice.getBaseApplicationInjector(app).getInstance(InterstitialController.class);
		station = MainScreenTest.smallStation("KTST").file("station_profile.json", "{\"loadComplete\":true,\"callSign\":\"KTST\","
				+ "\"streamUrlSrc\":\"{URL}stream.mp3\",\"pageMasterUrl\":\"{URL}page_master.json\","
				+ "\"adPrerollVideoSiteId\":\"video-site\",\"adPrerollVideoPartnerId\":\"partner\","
				+ "\"adPrerollVideoParameters\":\"format=>video\"}").start(600000);
		Activity main = MainScreenTest.launch();
		audio = RoboGuice.getInjector(main).getInstance(AudioServiceController.class);
		// The profile's parameter string "format=>video" reaches the request as the map
		// {format=video}, so "=>" splits key from value.
		assertEquals("partner video-site {format=video}", request[0]);
		TestStation.idle(1000);
		// Even after a second of idling, the radio stays off while the interstitial is pending.
		assertFalse("the radio waits for the interstitial", audio.isPlaying());

		AdMarvelInterstitialAds.AdMarvelInterstitialAdListener ad = listener[0];
		// From here each "displayed" status must pause the radio, and each close or failure must
		// start it again; waitForRadio gives every change up to 15 seconds.
		assertTrue("a received ad is displayed", ad.onReceiveInterstitialAd());
		ad.onInterstitialDisplayed();
		assertTrue(MirabexAppUtils.isShowingAd());
		ad.onCloseInterstitialAd();
		waitForRadio(true);
		// Closing the ad stores a positive value in the interstitial preference showAdVideo.
		assertTrue(interstitials.prefs().showAdVideo().getLong() > 0);
		ad.onInterstitialDisplayed();
		waitForRadio(false);
		ad.onFailedToDisplayInterstitialAd();
		waitForRadio(true);
		ad.onInterstitialDisplayed();
		waitForRadio(false);
		ad.onFailedToReceiveInterstitialAd(AdMarvelInterstitialAds.ERROR_NO_AD_FOUND);
		waitForRadio(true);
	}

	/**
	 * Idles 100 ms at a time until the radio's state matches or 15 wall-clock seconds pass; the
	 * final assert reports a timeout.
	 */
	private void waitForRadio(boolean playing) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (audio.isPlaying() != playing && System.currentTimeMillis() < end)
		{
			TestStation.idle(100);
		}
		assertEquals(playing, audio.isPlaying());
	}

	@Test
	public void theBannerShowsOnAnAdAndHidesWhenTheNextPollBringsNone() throws Exception
	{
		// The page master asks for a 320x50 banner polled with adPoll 1 and gives a poll address,
		// so the list also gets the current-master block.
		Activity main = startMain("{\"pageName\":\"Test Main\",\"adWidth\":\"320\",\"adHeight\":\"50\",\"adPoll\":1,"
				+ "\"adSiteId\":\"banner-site\",\"adPartnerId\":\"partner\",\"layoutPollUrl\":\"{URL}now.json\"}");
		View container = main.findViewById(R.id.admarvel_view_layout);
		AdMarvelView adView = (AdMarvelView) main.findViewById(R.id.admarvel_view);
		TestStation.idle(500);
		// No ad has arrived yet, so the container stays hidden.
		assertEquals(View.GONE, container.getVisibility());
		// The listener the app registered on the view, read by reflection so the test can report
		// an ad as received.
		AdMarvelView.AdMarvelViewListener listener = ReflectionHelpers.getField(adView, "listener");
		listener.onReceiveAd(adView);
		assertEquals(View.VISIBLE, container.getVisibility());
		// No further ad is reported, so the next poll must hide the container; the loop waits up
		// to 10 seconds for that.
		long end = System.currentTimeMillis() + 10000;
		while (container.getVisibility() != View.GONE && System.currentTimeMillis() < end)
		{
			TestStation.idle(100);
		}
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void aModuleSwitchedOnInConfigReportsTheScreensComingToTheForeground() throws Exception
	{
		// ComScore is switched on in config.properties and initialized by Application.
		Robolectric.buildActivity(WebContentActivity.class, new Intent().putExtra("content_url", "about:blank")).setup();
		// Exactly one matching line shows the foreground report is made once for one screen start.
		int lines = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ComScoreHelper"))
		{
			lines += item.msg.contains("enter foreground WebContentActivity") ? 1 : 0;
		}
		assertEquals(1, lines);
	}

	@Test
	public void aCrashReachesThePreviousHandlerWithTheLastLogLines() throws Exception
	{
		// The default handler is process-wide, so it is saved here and restored in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handed = new Throwable[1];
		try
		{
			// Acts as the previous handler and only records what it receives.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				@Override
				public void uncaughtException(Thread thread, Throwable e)
				{
					handed[0] = e;
				}
			});
			((Application) RuntimeEnvironment.getApplication()).setOurUncaughtedExceptionsHandlerBeforeCurrent();
			LogFactory.get().i(AdsModulesTest.class, "the line before the crash");
			IllegalStateException crash = new IllegalStateException("boom");
			// Called directly instead of throwing on a thread, so the handler runs before the
			// asserts.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertTrue(handed[0] instanceof IllegalStateException);
			// The handed message starts with the original message and "\nlogs:\n", followed by
			// recent log lines; the original crash is kept as the cause.
			assertTrue(handed[0].getMessage(), handed[0].getMessage().startsWith("boom\nlogs:\n"));
			assertTrue(handed[0].getMessage().contains("the line before the crash"));
			assertSame(crash, handed[0].getCause());
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void theBackgroundTestScreenClosesAfterItsTimeoutOrOnTheStopBroadcast() throws Exception
	{
		// A timeout of 2000 ms is shown to the user as "2 sec".
		Activity byTimeout = blank(BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT, 2000);
		assertEquals("Activity will stop after : 2 sec", ((TextView) byTimeout.findViewById(R.id.additional_text_view)).getText().toString());
		// The second screen starts before the first finishes, so the test can check that one
		// screen's timeout does not close the other.
		Activity byBroadcast = blank(BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST, 0);
		waitUntilFinishing(byTimeout);
		assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
		// Once done, its countdown stops.
		ShadowToast.reset();
		// Toasts were reset and 1.5 s idled; a count of zero shows the finished screen's countdown
		// stopped.
		TestStation.idle(1500);
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(byBroadcast.isFinishing());

		// The stop broadcast goes out through the application, not to the screen directly.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP));
		waitUntilFinishing(byBroadcast);
	}

	/**
	 * Starts the background-test screen with the given stop type and timeout in ms, fully set up.
	 */
	private static Activity blank(int stopType, int timeout)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivityForBackgroundTests.class);
		intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, stopType);
		intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, timeout);
		return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup().get();
	}

	/**
	 * Idles 100 ms at a time for up to 10 wall-clock seconds until the screen is finishing, then
	 * asserts it.
	 */
	private static void waitUntilFinishing(Activity activity) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end)
		{
			TestStation.idle(100);
		}
		assertTrue(activity.isFinishing());
	}
}
