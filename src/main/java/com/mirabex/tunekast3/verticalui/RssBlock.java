/*
 * Shows RSS headlines in the vertical list. updateContent fetches the page's feeds, capped at
 * maxItems. When they arrive it stores the items, marks the block complete and refreshes the list
 * adapter. Until then the block has a single row, a text cell in loading state. Once complete
 * there is one row per item: an image cell when the item has at least one image, a text cell
 * otherwise. Images load through the titles AtlasCache and are applied on the controller's handler
 * only while the view still shows that url.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * The RSS headlines of the main list (PageMaster.getRssUrl, at most maxItems), one row per item: an image cell for
 * items with an image, a text cell otherwise. One loading row is shown until the feed arrives.
 */
public class RssBlock extends BlockItem {

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private VerticalUiController controller;
	@Inject
	@Named("titles")
	private AtlasCache atlasCache;

	private int maxItems;
	private List<RssItem> items = new ArrayList<RssItem>();
	/**
	 * Volatile because it is set in the fetch callback and read by the list. It is written after
	 * items, so a reader that sees true also sees the new list.
	 */
	private volatile boolean complete = false;

	/**
	 * The profile's headline count; without one, 20 as on the RSS screen.
	 */
	public void setMaxItems(int maxItems) {
		// Example: 0 or -3 gives 20, 5 gives 5.
		this.maxItems = maxItems > 0 ? maxItems : 20;
	}

	@Override
	public boolean isComplete() {
		return complete;
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_RSS;
	}

	@Override
	public int getViewType(BlockLine blockPosition) {
		// Before completion the single loading row is a text cell, which setupLoadingView relies
		// on when it casts.
		if (complete && getImage(items.get(blockPosition.getIndex())) != null) {
			return BlockTypes.TYPE_RSS;
		}
		return BlockTypes.TYPE_TEXT_RSS;
	}

	@Override
	protected int getLineCount() {
		// One placeholder row while loading; after that one row per item, so an empty feed gives
		// no rows.
		return complete ? items.size() : 1;
	}

	private RssItem.ImageInfo getImage(RssItem item) {
		// The item's first image, or null when it has none; a null here picks the text cell.
		return item.getImages().size() > 0 ? item.getImages().get(0) : null;
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
		if (getViewType(blockPosition) == BlockTypes.TYPE_RSS) {
			return factory.createCell(context, R.layout.vertical_view_rss_cell);
		}
		return factory.createCell(context, R.layout.vertical_view_text_rss_cell);
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		((VerticalViewTextRssCell) view).setIsLoading(true);
	}

	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		RssItem item = items.get(blockPosition.getIndex());
		if (view instanceof VerticalViewRssCell) {
			VerticalViewRssCell cell = (VerticalViewRssCell) view;
			cell.setContentText(item.getTitle());
			cell.setUrl(item.getLink());
			cell.setSource(item.getSource());
			cell.setGuid(item.getGuid());
			cell.setNextScreenTitle(null);
			// Not null here, because getViewType picks the image cell only for items with an
			// image.
			RssItem.ImageInfo image = getImage(item);
			cell.setImgUrl(image.url);
			cell.setImgMd5(image.md5);
			loadImage(cell.getImageView(), image);
		} else {
			VerticalViewTextRssCell cell = (VerticalViewTextRssCell) view;
			// Clears the loading state that a reused placeholder row may still carry.
			cell.setIsLoading(false);
			cell.setContentText(item.getTitle());
			cell.setUrl(item.getLink());
			cell.setSource(item.getSource());
			cell.setGuid(item.getGuid());
			cell.setNextScreenTitle(null);
		}
	}

	/**
	 * The image view is tagged with its url, so an image that arrives after the row was reused
	 * for another item is dropped.
	 */
	private void loadImage(final ImageView imageView, RssItem.ImageInfo image) {
		imageView.setTag(image.url);
		final String url = image.url;
		// Sizes of 0 or less are passed as null, so the cache gets no size for them.
		atlasCache.loadOrGetDrawable(url, MirabexAppUtils.encodeParameter(url), image.md5,
				image.width > 0 ? Integer.valueOf(image.width) : null, image.height > 0 ? Integer.valueOf(image.height) : null,
				true, null, new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(final Drawable drawable, Object context) {
						controller.getHandler().post(new Runnable() {
							@Override
							public void run() {
								if (url.equals(imageView.getTag())) {
									imageView.setImageDrawable(drawable != null ? drawable : atlasCache.getEmptyDrawable());
								}
							}
						});
					}
				}, controller.getHandler().getHandler());
	}

	@Override
	public void updateContent(HandlerWrapper uiHandler) {
		// The page's RSS field holds one feed address per line, and maxItems caps the headlines
		// asked for.
		mirabexHttpUtils.getRssFromChannels(page.getRssUrl().split("\n"), uiHandler, new DataCallback<RssChannel>() {
			@Override
			public void onReady(RssChannel data) {
				items = data.getItems();
				complete = true;
				// The refresh makes the list ask again for the row count and view types, which now
				// come from the items.
				controller.getAdapter().notifyDataSetChanged();
			}

			@Override
			public void onError(Exception e) {
				// On failure the block stays incomplete and keeps its loading row.
				LogFactory.get().e(RssBlock.class, "Fail to load rss headlines", e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				LogFactory.get().e(RssBlock.class, "Fail to load rss headlines, timeout", e);
			}
		}, maxItems);
	}
}
