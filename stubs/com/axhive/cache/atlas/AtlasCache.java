// Stand-in for the axhive image cache library (not served by any Maven registry): AtlasCache.
package com.axhive.cache.atlas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.LruCache;

import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;

/**
 * An image cache for one screen area: loads an image by URL (through the ImageLoader), decodes it
 * to the requested size and keeps the bitmaps in memory. cancelAll() drops the loads under way and
 * ignores new ones until activate().
 */
public class AtlasCache {

	public interface LoadDrawableCallback {
		/** drawable is null when the load failed */
		void loaded(Drawable drawable, Object context);
	}

	private final ImageLoader imageLoader;
	private final ImageDecoder imageDecoder;
	private final ExecutorService executor = ImageLoader.newExecutor(2);
	private final Drawable emptyDrawable = new ColorDrawable(Color.TRANSPARENT);
	private volatile int generation;
	private volatile boolean active = true;

	private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	@Inject
	public AtlasCache(ImageLoader imageLoader, ImageDecoder imageDecoder) {
		this.imageLoader = imageLoader;
		this.imageDecoder = imageDecoder;
	}

	/**
	 * Calls back through the handler (or on the loading thread without one). keep: hold the image in
	 * memory. logicalName names the cached copy (the URL when null); md5 tells a changed image.
	 */
	public void loadOrGetDrawable(final String url, final String logicalName, final String md5, final Integer width,
			final Integer height, final boolean keep, final Object context, final LoadDrawableCallback callback,
			final Handler handler) {
		if (!active) {
			return;
		}
		final String key = (logicalName != null ? logicalName : url) + "|" + md5 + "|" + width + "x" + height;
		Bitmap cached = bitmaps.get(key);
		if (cached != null) {
			deliver(cached, context, callback, handler);
			return;
		}
		final int startGeneration = generation;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (startGeneration != generation) {
					return;
				}
				ImageLoader.ImageLoaderResult result = imageLoader.loadImage(url, logicalName, md5, keep);
				Bitmap bitmap = result.hasRawImage() ? imageDecoder.decode(result.getRawImage(), width, height) : null;
				if (bitmap != null && keep) {
					bitmaps.put(key, bitmap);
				}
				if (startGeneration == generation) {
					deliver(bitmap, context, callback, handler);
				}
			}
		});
	}

	private void deliver(Bitmap bitmap, final Object context, final LoadDrawableCallback callback, Handler handler) {
		final Drawable drawable = bitmap != null ? new BitmapDrawable(Resources.getSystem(), bitmap) : null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.loaded(drawable, context);
				}
			});
		} else {
			callback.loaded(drawable, context);
		}
	}

	public Drawable getEmptyDrawable() {
		return emptyDrawable;
	}

	public void cancelAll() {
		active = false;
		generation++;
	}

	public void activate() {
		active = true;
	}
}
