package com.mirabex.tunekast3.ui.utils;

import android.widget.ImageView;

import com.mirabex.tunekast3.models.MenuItem;

/**
 * Tag of a menu entry view: the entry's MenuItem and the view that shows its icon.
 */
public class MenuDownloadImageHelper {

	/**
	 * Both fields are set once here and read directly by the downloader and the click listener.
	 */
	public MenuItem item;
	public ImageView imageView;

	public MenuDownloadImageHelper(MenuItem item, ImageView imageView) {
		this.item = item;
		this.imageView = imageView;
	}
}
