// Stand-in for the axhive utils library (not served by any Maven registry): ImageUtils.
package com.axhive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * A BitmapDrawable of the asset, or null when the asset is missing or not an image.
	 */
	public static Drawable loadDrawableFromAssets(Context context, String assetName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
