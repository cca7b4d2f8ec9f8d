/*
 * Checks a cold start of the app. A station is started that serves a profile, a navigation menu
 * and a main page. The test then checks the Application class the manifest names and two of its
 * injected caches, builds the launcher activity from the package's launch intent, and waits for it
 * to start MainActivity. The station is stopped after each test.
 */
package com.mirabex.tunekast3;

import android.content.Intent;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.mirabex.tunekast3.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest
{
	private TestStation station;

	@After
	public void tearDown()
	{
		station.stop();
	}

	@Test
	public void theLauncherLoadsTheStationAndOpensTheMainScreen() throws Exception
	{
		station = new TestStation()
				.file("station_profile.json", "{\"callSign\":\"KTST\",\"streamUrlSrc\":\"{URL}stream.mp3\","
						+ "\"navigationControlUrl\":\"{URL}navigation.json\",\"pageMasterUrl\":\"{URL}page_master.json\"}")
				.file("navigation.json", "{\"menuItems\":[{\"name\":\"Playlist\",\"nextScreenUrl\":\"{URL}playlist.json\"}]}")
				.file("page_master.json", "{\"pageName\":\"Test Main\"}")
				.start(1000);
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The Application named in the manifest, with the app's Guice module from roboguice_modules.
		assertEquals(Application.class, app.getClass());
		// Both caches come from the same base injector, so assertNotSame shows that the names
		// titles and current_master are bound to two different instances, not one shared cache.
		AtlasCache titles = RoboGuice.getBaseApplicationInjector(app).getInstance(Key.get(AtlasCache.class, Names.named("titles")));
		assertNotSame(titles, RoboGuice.getBaseApplicationInjector(app).getInstance(Key.get(AtlasCache.class, Names.named("current_master"))));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is read from the launch intent by name, so the test follows whichever
		// activity the manifest marks as launcher.
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
		Intent next = null;
		// The next screen may start after setup() returns, so this polls up to 100 times at 100
		// ms, about 10 s in all, and stops at the first started activity.
		for (int i = 0; i < 100 && next == null; i++)
		{
			TestStation.idle(100);
			next = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("the launcher opens the main screen", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
