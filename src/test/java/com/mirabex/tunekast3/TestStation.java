package com.mirabex.tunekast3;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.stationserver.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A small station for a test: files written into a temporary folder, served by the station server
 * stub on the address of config.properties, with the host's part done (the media library's service
 * answers binds; every data source plays for the given length).
 */
public class TestStation
{
	public static final String URL = "http://127.0.0.1:8765/";

	public final File folder;
	private StationServer server;

	public TestStation() throws Exception
	{
		folder = Files.createTempDirectory("station").toFile();
	}

	/** Writes a file of the station; {URL} in the text becomes the server's address. */
	public TestStation file(String path, String text) throws Exception
	{
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.replace("{URL}", URL).getBytes("UTF-8"));
		out.close();
		return this;
	}

	public TestStation start(final int mediaDurationMs) throws Exception
	{
		server = new StationServer(folder, 8765);
		server.start();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				return new ShadowMediaPlayer.MediaInfo(mediaDurationMs, 100);
			}
		});
		// The local broadcasts of an earlier test's application (its receivers still registered)
		// live in a static instance that the host keeps between tests: start from a new one.
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				Robolectric.setupService(MediaPlayerService.class).onBind(null));
		return this;
	}

	public void stop()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/** Lets real time and the main looper's clock run on together. */
	public static void idle(long ms) throws InterruptedException
	{
		for (long done = 0; done < ms; done += 50)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
