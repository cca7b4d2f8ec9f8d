// Stand-in for the axhive image cache library (not served by any Maven registry): ImageLoader.
package com.axhive.cache.atlas;

import android.os.Handler;
import android.util.LruCache;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches image bytes by URL. Kept copies are held in memory under the file name (or the URL)
 * together with their MD5; a request with another MD5 fetches the image again.
 */
@Singleton
public class ImageLoader {

	public interface LoadedCallback {
		void loaded(ImageLoaderResult item);
	}

	public static class ImageLoaderResult {
		private final byte[] rawImage;

		ImageLoaderResult(byte[] rawImage) {
			this.rawImage = rawImage;
		}

		public boolean hasRawImage() {
			return rawImage != null && rawImage.length > 0;
		}

		public byte[] getRawImage() {
			return rawImage;
		}
	}

	private static class Entry {
		final byte[] raw;
		final String md5;

		Entry(byte[] raw, String md5) {
			this.raw = raw;
			this.md5 = md5;
		}
	}

	private final ExecutorService executor = newExecutor(3);

	private final LruCache<String, Entry> memory = new LruCache<String, Entry>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Entry value) {
			return value.raw.length;
		}
	};

	/**
	 * Synchronous; the result has no raw image when the load failed. keep: hold the bytes in memory.
	 */
	public ImageLoaderResult loadImage(String url, String fileName, String md5, boolean keep) {
		String key = fileName != null ? fileName : url;
		if (key != null) {
			Entry cached = memory.get(key);
			if (cached != null && (md5 == null || md5.equals(cached.md5))) {
				return new ImageLoaderResult(cached.raw);
			}
		}
		byte[] raw = null;
		if (url != null && url.length() > 0) {
			try {
				raw = download(url);
			} catch (IOException e) {
				LogFactory.get().w(ImageLoader.class, "can't load image " + url, e);
			}
		}
		if (raw != null && keep && key != null) {
			memory.put(key, new Entry(raw, md5));
		}
		return new ImageLoaderResult(raw);
	}

	/**
	 * Loads on a worker thread and calls back through the handler (or on the worker without one)
	 * with the result, or null when the load failed.
	 */
	public void asyncLoadImage(final String url, final String fileName, final String md5, final boolean keep,
			final LoadedCallback callback, final Handler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ImageLoaderResult result = loadImage(url, fileName, md5, keep);
				final ImageLoaderResult item = result.hasRawImage() ? result : null;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.loaded(item);
						}
					});
				} else {
					callback.loaded(item);
				}
			}
		});
	}

	private static byte[] download(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(30000);
		try {
			if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != 200) {
				throw new IOException("status " + ((HttpURLConnection) connection).getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	static ExecutorService newExecutor(int threads) {
		return Executors.newFixedThreadPool(threads, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "atlas-image");
				thread.setDaemon(true);
				return thread;
			}
		});
	}
}
