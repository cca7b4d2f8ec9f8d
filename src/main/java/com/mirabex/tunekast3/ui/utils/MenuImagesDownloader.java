/*
 * Fetches a menu entry's icon asynchronously and sets it on the entry's ImageView. download skips
 * items without an image address; otherwise it asks the controller's image loader for the icon
 * under a key built from the item name. The callback decodes the bytes and posts the drawable
 * through the controller's handler.
 */
package com.mirabex.tunekast3.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

/**
 * Loads the menu entry icons through the menu's image loader (cached by file name and MD5) and
 * sets them on the entry views on the UI thread.
 */
public class MenuImagesDownloader {

	private Context context;
	private MenuController controller;

	public MenuImagesDownloader(Context context, MenuController controller) {
		this.context = context;
		this.controller = controller;
	}

	public void download(final MenuDownloadImageHelper helper) {
		String url = helper.item.getImageUrl();
		// No image address means no request, and the entry keeps whatever its layout shows.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		controller.getImageLoader().asyncLoadImage(url, "menu-" + MirabexAppUtils.encodeParameter(helper.item.getName()),
				helper.item.getImageMd5(), true, new ImageLoader.LoadedCallback() {
					@Override
					public void loaded(ImageLoader.ImageLoaderResult item) {
						// A null result and bytes that don't decode both end here with a log line,
						// leaving the icon unchanged.
						final Bitmap bitmap = item != null ? MirabexAppUtils.loadNonPurgeableBitmap(item.getRawImage()) : null;
						if (bitmap == null) {
							LogFactory.get().i(MenuImagesDownloader.class, "Fail to load menu icon " + helper.item.getName());
							return;
						}
						controller.getHandler().post(new Runnable() {
							@Override
							public void run() {
								helper.imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
							}
						});
					}
				}, controller.getHandler());
	}
}
