package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.CarSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.service.media.BrowseResult;
import android.service.media.MediaBrowserService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.stationserver.StationServer;
import com.mirabex.tunekast3.auto.AutoMusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host as a user would open it. It starts the station server stub
 * on the sample station, creates the Application from the manifest, launches the LAUNCHER activity,
 * follows the screens it opens, then prints the visible screen's texts and writes a screenshot to
 * target/start-screen.png. With -Dstart=auto it binds the Android Auto service as the car does and
 * prints the browse tree, then plays the stream from it. Run as the README says
 * (mvn test -Dtest=AppStart); it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// The finally below stops this server however the run ends, including when a screen or the
		// browse throws.
		StationServer server = new StationServer(new File("stubs/station"), 8765);
		server.start();
		try
		{
			// The audio device's part: every data source plays, 30 s long, ready after 200 ms.
			ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
			{
				@Override
				public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
				{
					return new ShadowMediaPlayer.MediaInfo(30000, 200);
				}
			});
			// The host binds services in its own process: the media library's service answers binds.
			android.app.Application app = RuntimeEnvironment.getApplication();
			// This is set before any screen or service starts, so that their binds to
			// MediaPlayerService reach this one service.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
					Robolectric.setupService(MediaPlayerService.class).onBind(null));
			if ("auto".equals(System.getProperty("start")))
			{
				browse();
			}
			else
			{
				screen();
			}
		}
		finally
		{
			server.stop();
		}
	}

	private void screen() throws Exception
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, so it has laid out and can
		// be drawn.
		Activity activity = Robolectric.buildActivity(launcherClass(intent), intent).setup().get();
		// Follow the screens the app opens until one stays for three seconds.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 30000;
		// This ends at whichever comes first: 3 s with no new screen, or 30 s in all.
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000)
		{
			idle(100);
			// Each started intent is taken off the queue once, so every opened screen is built
			// only once.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
			{
				System.out.println("opens " + next.getComponent().getClassName());
				activity = Robolectric.buildActivity(launcherClass(next), next).setup().get();
				// A new screen starts the 3 s quiet wait over.
				quietSince = System.currentTimeMillis();
			}
		}
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + " ==");
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		if (ShadowToast.getTextOfLatestToast() != null)
		{
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// createBitmap throws on a zero width or height, so a view that has not been laid out
		// still gets a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		// The target directory must already exist for this file to open; under mvn test it does.
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private void browse() throws Exception
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(app.getPackageName());
		// This is null when the package declares no browser service, and the next line then
		// throws.
		ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
		Class<? extends MediaBrowserService> type = (Class<? extends MediaBrowserService>) Class.forName(info.serviceInfo.name);
		MediaBrowserService service = Robolectric.buildService(type, bind).create().bind().get();
		// The service gets 2 s to start loading its menu before the car asks for the root.
		idle(2000);
		MediaBrowserService.BrowserRoot root = service.onGetRoot("car", 1000, null);
		System.out.println("root " + root.getRootId());
		List<MediaBrowser.MediaItem> items = printChildren(service, root.getRootId(), "  ", 0);
		// The car plays the first playable item of the list (the stream) and shows the session's state.
		CarSession car = new CarSession(((AutoMusicService) service).getMediaSession());
		// If no item can be played, nothing starts and the wait below runs its full 15 s.
		for (MediaBrowser.MediaItem item : items)
		{
			if (item.isPlayable())
			{
				System.out.println("play " + item.getMediaId());
				car.playFromMediaId(item.getMediaId());
				break;
			}
		}
		long end = System.currentTimeMillis() + 15000;
		// This waits at most 15 s, then prints whatever state the session has reached.
		while ((car.state == null || car.state.getState() != PlaybackState.STATE_PLAYING) && System.currentTimeMillis() < end)
		{
			idle(100);
		}
		System.out.println("session: " + car.state + ", "
				+ (car.metadata == null ? null : car.metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)));
	}

	/**
	 * This returns only the asked list's own items, or null if no answer came; the lists below it
	 * are printed but not returned.
	 */
	private List<MediaBrowser.MediaItem> printChildren(MediaBrowserService service, String parentId, String indent, int depth) throws Exception
	{
		BrowseResult result = null;
		// A list that is still loading answers with its placeholder: ask again until it settles.
		for (int i = 0; i < 20; i++)
		{
			result = new BrowseResult(service);
			service.onLoadChildren(parentId, result);
			long end = System.currentTimeMillis() + 5000;
			while (!result.sent && System.currentTimeMillis() < end)
			{
				idle(100);
			}
			// The placeholder's id has the wait type (-2).
			if (result.items == null || result.items.size() != 1 || !result.items.get(0).getMediaId().startsWith("-2/"))
			{
				break;
			}
			idle(500);
		}
		if (result.items == null)
		{
			return null;
		}
		for (MediaBrowser.MediaItem item : result.items)
		{
			System.out.println(indent + item.getDescription().getTitle() + (item.isPlayable() ? "  [play]" : "") + "  (" + item.getMediaId() + ")");
			// The root is depth 0, so at most four levels of lists are printed.
			if (item.isBrowsable() && depth < 3)
			{
				printChildren(service, item.getMediaId(), indent + "  ", depth + 1);
			}
		}
		return result.items;
	}

	private static Class<? extends Activity> launcherClass(Intent intent) throws ClassNotFoundException
	{
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private static void idle(long ms) throws InterruptedException
	{
		// Real time passes first so the server and loader threads can progress, then the main
		// looper runs what was posted for those milliseconds.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void printTexts(View view)
	{
		// isShown is false when this view or any ancestor is hidden, and then the whole branch is
		// skipped.
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			// Newlines are flattened so each text prints on a single line.
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
