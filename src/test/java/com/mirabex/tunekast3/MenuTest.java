/*
 * Tests the side menu of the main screen with a local TestStation whose navigation.json is built
 * from item() entries, so each test chooses its own menu. openMain() serves the files, builds the
 * splash from the launch intent, waits through next() for its MainActivity intent and builds that.
 * tap() finds a menu row by the item name on its MenuDownloadImageHelper tag and clicks it, and
 * next() then reads which screen that started. The tests cover opening and closing the menu, the
 * screen and title each web item gets, the main-screen actions, dialing and messaging, the web
 * screens on their own, and the joined RSS list.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.ui.utils.MenuDownloadImageHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu: its items through MenuBroadcastReceiver, the web screens, call and SMS, the RSS list. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	/**
	 * Feed with one item; openMain also serves a copy as more.xml with the title changed, so the
	 * RSS test can tell which feed a row came from.
	 */
	private static final String NEWS = "<rss version=\"2.0\"><channel><title>N</title>"
			+ "<item><title>Bridge opens</title><link>{URL}bridge.html</link></item></channel></rss>";

	private TestStation station;
	private android.app.Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every test assigns station, in openMain or directly, so stop() is always called on an
	 * object.
	 */
	@After
	public void tearDown()
	{
		station.stop();
	}

	/**
	 * Writes the arguments raw into JSON, so a caller can pass an escaped \n that JSON decodes
	 * into a newline.
	 */
	private static String item(String name, String url, String title, String viewType)
	{
		return "{\"name\":\"" + name + "\",\"nextScreenUrl\":\"" + url + "\",\"nextScreenTitle\":\"" + title + "\",\"viewType\":\"" + viewType + "\"}";
	}

	private MainActivity openMain(String... items) throws Exception
	{
		// The profile adds a display name, a website and a sharing URL, which the share and
		// header-logo checks read back; the page master carries only a page name.
		station = new TestStation()
				.file("station_profile.json", "{\"callSign\":\"KTST\",\"displayStationName\":\"Test FM\",\"streamUrlSrc\":\"{URL}stream.mp3\","
						+ "\"webSiteUrl\":\"{URL}home.html\",\"appSharingUrl\":\"{URL}app.html\","
						+ "\"navigationControlUrl\":\"{URL}navigation.json\",\"pageMasterUrl\":\"{URL}page_master.json\"}")
				.file("navigation.json", "{\"menuItems\":[" + android.text.TextUtils.join(",", items) + "]}")
				.file("page_master.json", "{\"pageName\":\"Test Main\"}")
				.file("news.xml", NEWS)
				.file("more.xml", NEWS.replace("Bridge opens", "Park opens"))
				.start(600000);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Unlike MainScreenTest.launch, no dialog is watched for: if the splash starts nothing,
		// next() returns null and the following line fails on it.
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		Intent main = next();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// Gives the main screen a second to load before the test acts on it.
		TestStation.idle(1000);
		return activity;
	}

	/** The next screen the app starts, waiting for it up to 15 s. */
	private Intent next() throws Exception
	{
		for (int i = 0; i < 150; i++)
		{
			// Checked before idling, so an intent already queued returns at once.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
			{
				return next;
			}
			TestStation.idle(100);
		}
		return null;
	}

	/**
	 * Message of the latest alert dialog Robolectric recorded.
	 */
	private static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Matches the item's name rather than the shown text, which comes from nextScreenTitle, by
	 * reading the MenuDownloadImageHelper each row carries as its tag. The second of idle lets the
	 * click's work run; an unknown name fails with an AssertionError.
	 */
	private void tap(MainActivity main, String name) throws Exception
	{
		ViewGroup items = (ViewGroup) main.findViewById(R.id.menu_items_layout);
		for (int i = 0; i < items.getChildCount(); i++)
		{
			if (name.equals(((MenuDownloadImageHelper) items.getChildAt(i).getTag()).item.getName()))
			{
				items.getChildAt(i).performClick();
				TestStation.idle(1000);
				return;
			}
		}
		throw new AssertionError("no menu entry " + name);
	}

	@Test
	public void theMenuOpensAndEachWebItemOpensItsScreenByNameOrViewType() throws Exception
	{
		String url = TestStation.URL + "page.html";
		// The expected table below gives the mapping: the web view type goes to WebInfoActivity
		// and WEB1 to WebControlsActivity with no title, while the first item keeps
		// WebContentActivity and its title despite its web1 type; the web3 item opens the browser.
		MainActivity main = openMain(item("Twitter", url, "Tweets", "web1"), item("FB", url, "Friends", ""),
				item("Contests", url, "Win", ""), item("About", url, "Us", "web"), item("Events", url, "Go", "WEB1"),
				item("Contact", url, "Call", "web2"), item("Gallery", url, "Pics", "slides"), item("Site", url, "Home", "web3"));
		// The player's menu icon toggles the menu, so a second click closes it.
		main.findViewById(R.id.player_menu_image_view).performClick();
		TestStation.idle(1000);
		assertTrue(main.getMenuController().isOpen());
		main.findViewById(R.id.player_menu_image_view).performClick();
		TestStation.idle(1000);
		assertTrue(main.getMenuController().isClose());
		// A drag to the left pulls the menu open.
		long t = SystemClock.uptimeMillis();
		// A synthetic left drag at y 300: down at x 650, then 15 moves from 620 to 200 in 30 px
		// steps with event times 30 to 450 ms after the down, then up at x 200 after 500 ms.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 650, 300, 0));
		for (int x = 620; x >= 200; x -= 30)
		{
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + 650 - x, MotionEvent.ACTION_MOVE, x, 300, 0));
		}
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 200, 300, 0));
		TestStation.idle(1000);
		assertTrue(main.getMenuController().isOpen());
		// The first row shows the first item's nextScreenTitle, not its name.
		assertEquals("Tweets", ((TextView) ((ViewGroup) main.findViewById(R.id.menu_items_layout)).getChildAt(0)
				.findViewById(R.id.menu_item_text)).getText().toString());

		// name, then the screen and the title it gets (a name wins over the view type)
		Object[][] expected = {{"Twitter", WebContentActivity.class, "Tweets"}, {"FB", WebContentActivity.class, "Friends"},
				{"Contests", WebContentActivity.class, "Win"}, {"About", WebInfoActivity.class, null},
				{"Events", WebControlsActivity.class, null}, {"Contact", WebContentActivity.class, "Call"},
				{"Gallery", WebContentActivity.class, "Pics"}};
		for (Object[] row : expected)
		{
			tap(main, (String) row[0]);
			Intent next = next();
			// The row's name is the assertion message, so a failure names the item.
			assertEquals((String) row[0], ((Class<?>) row[1]).getName(), next.getComponent().getClassName());
			assertEquals(url, next.getStringExtra("content_url"));
			assertEquals(row[2], next.getStringExtra("content_title"));
		}
		// After the taps the menu must be neither open nor still opening.
		assertFalse("a tap closes the menu", main.getMenuController().isOpenOrOpening());
		// The web3 item leaves the app: an ACTION_VIEW intent carrying the URL as its data, not as
		// a content_url extra.
		tap(main, "Site");
		Intent browser = next();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());

		// The header logo opens the station's website with the page controls.
		main.findViewById(R.id.menu_station_image).performClick();
		Intent site = next();
		assertEquals(WebControlsActivity.class.getName(), site.getComponent().getClassName());
		assertEquals(TestStation.URL + "home.html", site.getStringExtra("content_url"));
	}

	@Test
	public void carModeShareExitAndNielsenActOnTheMainScreenWithTheMenuClosed() throws Exception
	{
		MainActivity main = openMain(item("Car Mode", "", "Car", ""), item("Share", "", "Share", ""),
				item("Exit", "", "Exit", ""), item("Nielsen", "", "Nielsen", ""));
		// openMain leaves the menu closed, so the controller opens it before each tap.
		main.getMenuController().openMenu();
		TestStation.idle(1000);
		tap(main, "Car Mode");
		// Car mode shows on the main screen and the tap closes the menu at the same time.
		assertTrue(main.isCarModeShown());
		assertTrue(main.getMenuController().isClose());
		main.findViewById(R.id.car_mode_close).performClick();
		TestStation.idle(300);
		assertFalse("car mode closed", main.isCarModeShown());

		main.getMenuController().openMenu();
		TestStation.idle(1000);
		tap(main, "Share");
		assertTrue(main.getMenuController().isClose());
		main.findViewById(R.id.share_menu_share).performClick();
		// The share button starts a wrapper intent whose EXTRA_INTENT holds the ACTION_SEND, with
		// the profile's display name as subject and the sharing URL inside the text.
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Test FM", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(TestStation.URL + "app.html"));
		// The share panel's views leave the hierarchy after the share.
		assertNull("the panel closes", main.findViewById(R.id.share_menu_share));

		// The app's config has no audience-measurement module, so there is no opt-out page.
		tap(main, "Nielsen");
		assertEquals(main.getString(R.string.nielsen_no_opt_out_url), message());
		tap(main, "Exit");
		assertEquals(main.getString(R.string.continue_radio_in_background), message());
		// The neutral button is the one that exits; the main activity must be finishing
		// afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestStation.idle(200);
		assertTrue("Exit app closes the main screen", main.isFinishing());
	}

	@Test
	public void callAndSmsResolveTheStationsNumberAndTextTheStationSendsIt() throws Exception
	{
		MainActivity main = openMain(item("call station", "208 555 0134", "Call", ""), item("sms station", "tel:2085550135", "SMS", ""),
				item("Text The Station", "sms:2085550136", "Text us", ""));
		// A bare number in nextScreenUrl is dialed unchanged: ACTION_DIAL with tel: put in front
		// of the text, spaces kept.
		tap(main, "call station");
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:208 555 0134", dial.getDataString());

		// Without a messaging app a message says so; with one its editor opens on the number.
		tap(main, "sms station");
		assertEquals(main.getString(R.string.call_device_not_supperted), message());
		// A tel: URL is expected to become smsto: with the same digits; registering an app for
		// that intent makes the second tap resolve and start an intent equal to it by
		// filterEquals.
		Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:2085550135"));
		ResolveInfo messaging = new ResolveInfo();
		messaging.activityInfo = new ActivityInfo();
		messaging.activityInfo.packageName = "sms.app";
		messaging.activityInfo.name = "sms.app.Editor";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(sms, messaging);
		tap(main, "sms station");
		Intent editor = next();
		assertTrue(sms.filterEquals(editor));
		// The editor opens in compose mode with an empty body.
		assertEquals("", editor.getStringExtra("sms_body"));
		assertTrue(editor.getBooleanExtra("compose_mode", false));

		// This item opens the app's own texting screen, headed by the item's nextScreenTitle and
		// showing the profile's display name.
		tap(main, "Text The Station");
		Intent text = next();
		assertEquals(TextStationActivity.class.getName(), text.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(TextStationActivity.class, text).setup().get();
		assertEquals("Text us", ((TextView) screen.findViewById(R.id.header_title_textview)).getText().toString());
		assertEquals("Test FM", ((TextView) screen.findViewById(R.id.sms_station_name_textview)).getText().toString());
		// The device's SMS service and the permission
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default()
		{
			private final Binder binder = new Binder();

			@Override
			public IBinder asBinder()
			{
				return binder;
			}
		});
		shadowOf(app).grantPermissions(android.Manifest.permission.SEND_SMS);
		((EditText) screen.findViewById(R.id.sms_station_message_edittext)).setText("Hello studio");
		screen.findViewById(R.id.sms_station_send_button).performClick();
		TestStation.idle(500);
		// The message goes out as a multipart send, and the destination is the sms: URL's number
		// without its scheme.
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("2085550136", sent.getDestinationAddress());
		assertEquals("Hello studio", sent.getParts().get(0));
		// The screen finishes as soon as the message is handed over, before any sent result.
		assertTrue(screen.isFinishing());
		// Firing each part's sent PendingIntent with RESULT_OK drives the app's success path,
		// which shows the success toast.
		for (PendingIntent part : sent.getSentIntents())
		{
			part.send(Activity.RESULT_OK);
		}
		TestStation.idle(500);
		assertEquals(main.getString(R.string.sms_send_success_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWebScreensLoadTheirUrlUnderTheirTitle() throws Exception
	{
		// No openMain here; the unstarted station gives tearDown an object to stop.
		station = new TestStation();
		// content_url and content_title are the extras every screen in this file is opened with.
		Intent intent = new Intent().putExtra("content_url", TestStation.URL + "a.html").putExtra("content_title", "Page A");
		Activity content = Robolectric.buildActivity(WebContentActivity.class, intent).setup().get();
		assertEquals("Page A", ((TextView) content.findViewById(R.id.header_title_textview)).getText().toString());
		assertEquals(TestStation.URL + "a.html", shadowOf((WebView) content.findViewById(R.id.web_content_webview)).getLastLoadedUrl());

		Activity controls = Robolectric.buildActivity(WebControlsActivity.class, intent).setup().get();
		// WebControlsActivity also shows its control bar.
		assertEquals(View.VISIBLE, controls.findViewById(R.id.web_controls_layout).getVisibility());
		assertEquals(TestStation.URL + "a.html", shadowOf((WebView) controls.findViewById(R.id.web_content_webview)).getLastLoadedUrl());

		// A link on an information page opens in the browser.
		Activity info = Robolectric.buildActivity(WebInfoActivity.class, intent).setup().get();
		WebView page = (WebView) info.findViewById(R.id.web_content_webview);
		// Calls the WebViewClient directly: true means the info page does not load the link
		// itself, and an ACTION_VIEW for it is started instead.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, TestStation.URL + "b.html"));
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(TestStation.URL + "b.html", browser.getDataString());
	}

	@Test
	public void theRssListJoinsItsFeedsAndOpensATappedItem() throws Exception
	{
		// nextScreenUrl holds three feed URLs that the escaped \n separates into lines;
		// missing.xml is not among the served files.
		MainActivity main = openMain(item("rss_list_display", "{URL}news.xml\\n{URL}missing.xml\\n{URL}more.xml", "Local News", ""));
		tap(main, "rss_list_display");
		Intent rss = next();
		assertEquals(RssActivity.class.getName(), rss.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(RssActivity.class, rss).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.rss_listview);
		// Waits in 100 ms steps, at most 100 of them, for an adapter to be set.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++)
		{
			TestStation.idle(100);
		}
		assertEquals("Local News", ((TextView) screen.findViewById(R.id.rss_header_title_textview)).getText().toString());
		// A feed that fails leaves the others.
		assertEquals(2, list.getAdapter().getCount());
		TestStation.idle(300);
		// The second row is expected from more.xml, the third URL, after the failed second one.
		assertEquals("Park opens", ((TextView) list.getChildAt(1).findViewById(R.id.rss_title_textview)).getText().toString());
		// Drops intents queued earlier so next() returns the one the row click starts.
		shadowOf(app).clearNextStartedActivities();
		// A row's link is expected in WebControlsActivity.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent page = next();
		assertEquals(WebControlsActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(TestStation.URL + "bridge.html", page.getStringExtra("content_url"));

		// With no feed to read, the screen says so.
		rss.putExtra("SHARED_RSS_URL", TestStation.URL + "missing.xml");
		// The same intent rebuilt with SHARED_RSS_URL set to the unserved feed, so no row can load
		// and a connection-error toast is expected.
		Robolectric.buildActivity(RssActivity.class, rss).setup();
		TestStation.idle(2000);
		assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}
}
