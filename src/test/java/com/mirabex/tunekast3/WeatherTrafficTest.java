/*
 * Checks the weather and traffic features against a local station, recording each data source the
 * media player is given in played, so tests can assert the order of playback. Each test sets up
 * location with locate, then calls open. open writes the profile and menu, starts the server and
 * installs a provider that logs each source, giving the stream ten minutes and every clip one
 * second. It then runs the launch screen and the main screen until the radio plays. The car side
 * binds AutoMusicService as a media browser service and plays items through a CarSession over its
 * media session. Waits poll TestStation.idle up to a deadline before asserting.
 */
package com.mirabex.tunekast3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadata;
import android.media.session.CarSession;
import android.service.media.MediaBrowserService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.auto.AutoMusicService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.utils.MenuDownloadImageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Weather and traffic: the weather page for the device's location (player button and menu item),
 * the weather audio with its pre-roll (played from the car), the traffic reports, and the radio
 * coming back after each.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTrafficTest
{
	/**
	 * The profile's radio stream; the provider logs it under this exact string.
	 */
	private static final String STREAM = TestStation.URL + "stream.mp3";
	/**
	 * The clips the provider can name; any other source is logged as null.
	 */
	private static final String[] CLIPS = {"pre.mp3", "w1.mp3", "w2.mp3", "far.mp3", "t1.mp3", "t2.mp3"};

	/**
	 * JUnit builds a new instance for each test, so this and played start fresh every time.
	 */
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private TestStation station;
	private Activity main;
	/** The data sources the audio device was given, in order. */
	private final List<String> played = new ArrayList<String>();
	/**
	 * Set only once a test plays from the car; tearDown unbinds and destroys it.
	 */
	private ServiceController<AutoMusicService> auto;
	/**
	 * Built on the first car play and reused by later plays in the same test.
	 */
	private CarSession car;

	@Before
	public void setUp() throws Exception
	{
		// The weather answer files are named by latitude and longitude; 43.6 and -116.2 are the
		// fix locate(true) gives. The traffic page has two reports.
		station = new TestStation()
				.file("weather/43.6_-116.2.json", "{\"weather\":[\"{URL}w1.mp3\",\"{URL}w2.mp3\"],\"prerollAudio\":{\"audioUrl\":\"{URL}pre.mp3\"}}")
				.file("weather/10_10.json", "{\"weather\":[\"{URL}far.mp3\"]}")
				.file("traffic.json", "{\"pageTitle\":\"Roads\",\"city\":\"Boise\",\"items\":[{\"id\":\"t1\",\"line1\":\"Bridge closed\","
						+ "\"audioUrl\":\"{URL}t1.mp3\"},{\"id\":\"t2\",\"line1\":\"Lane open\",\"audioUrl\":\"{URL}t2.mp3\"}]}");
	}

	@After
	public void tearDown()
	{
		// Null when the test never used the car.
		if (auto != null)
		{
			auto.unbind().destroy();
		}
		station.stop();
	}

	@Test
	public void theWeatherButtonAndMenuItemOpenTheWeatherPageAtTheLocation() throws Exception
	{
		locate(true);
		open();
		main.findViewById(R.id.player_weather_image_view).performClick();
		// The profile's weatherUrl ends "lat=&lon="; the button opens it with the fix filled in as
		// lat=43.6&lon=-116.2.
		assertEquals(TestStation.URL + "weather.html?lat=43.6&lon=-116.2", opened(WeatherActivity.class).getStringExtra("content_url"));
		// The menu item fills its own nextScreenUrl the same way and passes its nextScreenTitle as
		// the page title.
		menuItem("Weather").performClick();
		Intent page = opened(WeatherActivity.class);
		assertEquals(TestStation.URL + "menu_weather.html?lat=43.6&lon=-116.2", page.getStringExtra("content_url"));
		assertEquals("Weather", page.getStringExtra("content_title"));
	}

	@Test
	public void theWeatherAudioPlaysItsPrerollThenItsClipsAndTheRadioComesBack() throws Exception
	{
		locate(true);
		open();
		carPlaysWeather();
		waitFor(5);
		// The stream open started, then the pre-roll, the two clips of one second each, and then
		// the stream again.
		assertEquals(Arrays.asList(STREAM, TestStation.URL + "pre.mp3", TestStation.URL + "w1.mp3", TestStation.URL + "w2.mp3", STREAM), played);
	}

	@Test
	public void aWeatherAnswerThatFailsOrHasNoClipsReachesItsCallback() throws Exception
	{
		locate(true);
		open();
		// With both answers gone, the weather request fails.
		new java.io.File(station.folder, "weather/43.6_-116.2.json").delete();
		new java.io.File(station.folder, "weather/10_10.json").delete();
		// The car is told weather is not available, and again for an answer whose list of clips is
		// empty.
		waitForCarTitle(carPlaysWeather(), R.string.auto_weather_not_available_title);
		station.file("weather/43.6_-116.2.json", "{\"weather\":[]}");
		waitForCarTitle(carPlaysWeather(), R.string.auto_weather_not_available_title);
		// Neither failure stops the radio.
		assertTrue(controller().isRadioPlaying());
	}

	@Test
	public void withoutALocationTheWeatherTellsOfTheGpsProblem() throws Exception
	{
		// The permission is granted and GPS is on, but there is no last known location.
		locate(false);
		open();
		waitForCarTitle(carPlaysWeather(), R.string.auto_weather_no_gps_title);

		// Without the permission it is asked for; refused, the weather page does not open.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.findViewById(R.id.player_weather_image_view).performClick();
		TestStation.idle(500);
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// -1 is PackageManager.PERMISSION_DENIED, delivered to the activity as the user's refusal.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
		TestStation.idle(500);
		assertEquals(main.getString(R.string.gps_get_location_problems), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Drains every started intent and checks that none is the weather page.
		assertNoWeatherPage();

		// Allowed, but still no fix: the same message.
		ShadowAlertDialog.reset();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		menuItem("Weather").performClick();
		TestStation.idle(500);
		assertEquals(main.getString(R.string.gps_get_location_problems), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNoWeatherPage();
	}

	@Test
	public void theTrafficReportsPlayOneOrAllInTurnThenTheRadioComesBack() throws Exception
	{
		open();
		menuItem("Traffic").performClick();
		Activity traffic = Robolectric.buildActivity(TrafficActivity.class, opened(TrafficActivity.class)).setup().get();
		final ListView list = (ListView) traffic.findViewById(R.id.content_listview);
		// The list shows three rows for the two reports, and the wait lasts until all three are
		// there.
		for (long end = System.currentTimeMillis() + 20000; list.getCount() < 3 && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertEquals(3, list.getCount());

		// Row 2 plays t2 alone, and the stream comes back: three sources in all.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		waitFor(3);
		// Row 0 plays t1 and then t2 in turn, and the stream comes back: six sources in all.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(6);
		assertEquals(Arrays.asList(STREAM, TestStation.URL + "t2.mp3", STREAM, TestStation.URL + "t1.mp3", TestStation.URL + "t2.mp3", STREAM), played);
	}

	/** Grants the location permission with GPS on, and a fix at 43.6,-116.2 or none. */
	private void locate(boolean fix)
	{
		// GPS is enabled in both cases; only the fix differs.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (fix)
		{
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(43.6);
			location.setLongitude(-116.2);
			// The fix is stamped with the current time.
			location.setTime(System.currentTimeMillis());
			shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		}
	}

	/** Serves the station and opens the main screen; the radio starts by itself. */
	private void open() throws Exception
	{
		// weatherUrl, weatherAudioUrl and the Weather menu item all end "lat=&lon=", for the app
		// to fill in the device's location. start(1000) installs a provider that open replaces
		// right after.
		station.file("station_profile.json", "{\"callSign\":\"KTST\",\"streamUrlSrc\":\"" + STREAM + "\","
				+ "\"navigationControlUrl\":\"{URL}navigation.json\",\"pageMasterUrl\":\"{URL}page_master.json\","
				+ "\"weatherUrl\":\"{URL}weather.html?lat=&lon=\",\"weatherAudioUrl\":\"{URL}weather.json?lat=&lon=\",\"trafficUrl\":\"{URL}traffic.json\"}")
				.file("navigation.json", "{\"menuItems\":[{\"name\":\"Weather\",\"nextScreenTitle\":\"Weather\",\"nextScreenUrl\":\"{URL}menu_weather.html?lat=&lon=\"},"
						+ "{\"name\":\"Traffic\"}]}")
				.file("page_master.json", "{\"pageName\":\"Test Main\"}")
				.start(1000);
		// Matches the source against a DataSource built from STREAM and from each clip's URL, and
		// logs the match or null. The stream gets 600000 ms and anything else 1000 ms, so a clip
		// ends after about a second of idling.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				String url = dataSource.equals(DataSource.toDataSource(STREAM)) ? STREAM : null;
				for (String clip : CLIPS)
				{
					if (dataSource.equals(DataSource.toDataSource(TestStation.URL + clip)))
					{
						url = TestStation.URL + clip;
					}
				}
				played.add(url);
				return new ShadowMediaPlayer.MediaInfo(STREAM.equals(url) ? 600000 : 1000, 100);
			}
		});
		// Starts from the screen the package manager gives as the app's launcher, which then
		// starts MainActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		main = Robolectric.buildActivity(MainActivity.class, opened(MainActivity.class)).setup().get();
		// The first source is the stream, which the main screen starts by itself.
		waitFor(1);
		for (long end = System.currentTimeMillis() + 20000; !controller().isRadioPlaying() && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertTrue(controller().isRadioPlaying());
	}

	private Intent opened(Class<? extends Activity> screen) throws Exception
	{
		Intent next = null;
		for (int i = 0; i < 200 && (next == null || !screen.getName().equals(next.getComponent().getClassName())); i++)
		{
			TestStation.idle(100);
			next = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private void assertNoWeatherPage()
	{
		// Takes every intent started since the last check; intents with no component are accepted.
		for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity())
		{
			assertTrue(next.getComponent() == null || !WeatherActivity.class.getName().equals(next.getComponent().getClassName()));
		}
	}

	private AudioServiceController controller()
	{
		// The controller comes from the main screen's RoboGuice injector, so its state shows what
		// that screen plays.
		return RoboGuice.getInjector(main).getInstance(AudioServiceController.class);
	}

	/** The car binds AutoMusicService as it does and, once its menu is there, plays the weather item. */
	private CarSession carPlaysWeather() throws Exception
	{
		if (car == null)
		{
			// Binds with MediaBrowserService.SERVICE_INTERFACE, wraps the service's media session,
			// and waits until the first metadata arrives before playing anything.
			auto = Robolectric.buildService(AutoMusicService.class, new Intent(MediaBrowserService.SERVICE_INTERFACE)).create().bind();
			car = new CarSession(auto.get().getMediaSession());
			for (long end = System.currentTimeMillis() + 20000; car.metadata == null && System.currentTimeMillis() < end; )
			{
				TestStation.idle(100);
			}
		}
		// Cleared so waitForCarTitle sees only metadata sent after this play.
		car.metadata = null;
		car.playFromMediaId("50/Weather");
		return car;
	}

	/** The menu item's view, found by the item it shows. */
	private View menuItem(String name)
	{
		// Breadth first: views are added to the list as it is walked, and the first view whose tag
		// holds an item of that name is returned.
		List<View> views = new ArrayList<View>(Arrays.asList(main.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++)
		{
			View view = views.get(i);
			if (view.getTag() instanceof MenuDownloadImageHelper && name.equals(((MenuDownloadImageHelper) view.getTag()).item.getName()))
			{
				return view;
			}
			for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++)
			{
				views.add(((ViewGroup) view).getChildAt(c));
			}
		}
		throw new AssertionError("no menu item " + name);
	}

	/** Waits until the audio device was given count sources and the last one is playing. */
	private void waitFor(int count) throws Exception
	{
		// Waits until count sources were given and the controller is playing. The exact count is
		// then asserted, so an extra source also fails.
		for (long end = System.currentTimeMillis() + 20000; (played.size() < count || !controller().isPlaying()) && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertEquals(count, played.size());
	}

	private void waitForCarTitle(CarSession session, int title) throws Exception
	{
		String text = app.getString(title);
		// Polls up to 20 seconds for the session's display title to equal the string resource,
		// then asserts it.
		for (long end = System.currentTimeMillis() + 20000; (session.metadata == null
				|| !text.equals(session.metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))) && System.currentTimeMillis() < end; )
		{
			TestStation.idle(100);
		}
		assertEquals(text, session.metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE));
	}
}
