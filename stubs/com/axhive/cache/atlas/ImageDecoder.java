// Stand-in for the axhive image cache library (not served by any Maven registry): ImageDecoder.
package com.axhive.cache.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.inject.Singleton;

/**
 * Decodes image bytes to a bitmap of the requested size. With one side given the other keeps the
 * aspect ratio; with none the image keeps its own size.
 */
@Singleton
public class ImageDecoder {

	public Bitmap decode(byte[] data, Integer width, Integer height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		boolean byWidth = width != null && width > 0;
		boolean byHeight = height != null && height > 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		if (byWidth || byHeight) {
			while ((!byWidth || bounds.outWidth / (options.inSampleSize * 2) >= width)
					&& (!byHeight || bounds.outHeight / (options.inSampleSize * 2) >= height)) {
				options.inSampleSize *= 2;
			}
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null || (!byWidth && !byHeight)) {
			return bitmap;
		}
		int w = byWidth ? width : Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
		int h = byHeight ? height : Math.max(1, bitmap.getHeight() * w / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
