/*
 * Builds the share panel inside the parent layout and loads the optional logo in the background.
 * On share it sends a text/plain ACTION_SEND through the system chooser, reports it to
 * OmnitureHelper and closes the panel. open must be called before the panel shows; close removes
 * it and may be called any number of times.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

/**
 * The share panel: shows what is shared (title, logo) and hands the text and url to the
 * system's share chooser.
 */
public class ShareController {

	/**
	 * Type 1 shares the app itself: the message is built from the title and the app url.
	 */
	public static final int SHARE_APP = 1;

	@Inject
	private ImageLoader imageLoader;
	@Inject
	private OmnitureHelper omnitureHelper;

	private Activity activity;
	private RelativeLayout parent;
	private View menuView;
	private int type;
	private String text;
	private String imageUrl;
	private String url;
	private String imageMd5;
	private String title;
	/**
	 * True from the end of open until the first close; it guards removeView so the panel is
	 * removed only once.
	 */
	private boolean open = false;

	public ShareController(Activity activity, RelativeLayout parent, int type, String text, String imageUrl, String url,
			String imageMd5, String title) {
		this.activity = activity;
		this.parent = parent;
		this.type = type;
		this.text = text;
		this.imageUrl = imageUrl;
		this.url = url;
		this.imageMd5 = imageMd5;
		this.title = title;
	}

	public void open(final HandlerWrapper handlerWrapper) {
		menuView = LayoutInflater.from(activity).inflate(R.layout.share_menu, parent, false);
		parent.addView(menuView);
		((TextView) menuView.findViewById(R.id.share_menu_title)).setText(title);
		menuView.findViewById(R.id.share_menu_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		menuView.findViewById(R.id.share_menu_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		open = true;

		if (!TextUtils.isEmpty(imageUrl)) {
			final ImageView imageView = (ImageView) menuView.findViewById(R.id.share_menu_image);
			// The callback decodes the bitmap and hands only the finished bitmap to the handler,
			// which sets it on the view; a failed or empty load leaves the image view as it is.
			imageLoader.asyncLoadImage(imageUrl, "logo-icon", imageMd5, true, new ImageLoader.LoadedCallback() {
				@Override
				public void loaded(ImageLoader.ImageLoaderResult item) {
					final Bitmap bitmap = item != null ? MirabexAppUtils.loadNonPurgeableBitmap(item.getRawImage()) : null;
					if (bitmap != null) {
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				}
			}, handlerWrapper.getHandler());
		}
	}

	private void share() {
		String message;
		if (type == SHARE_APP) {
			message = activity.getString(R.string.share_menu_app_message, title, url);
		} else {
			// Other types join text and url with a space, e.g. text "Hello" and url "U" give
			// "Hello U"; an empty text sends the url alone.
			message = TextUtils.isEmpty(text) ? url : text + " " + url;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_menu_share)));
		omnitureHelper.onShared(activity);
		// Closing here removes the panel; a later removeShareMenu then finds it closed and does
		// nothing.
		close();
	}

	public void close() {
		if (open) {
			open = false;
			parent.removeView(menuView);
		}
	}

	public boolean isOpen() {
		return open;
	}
}
