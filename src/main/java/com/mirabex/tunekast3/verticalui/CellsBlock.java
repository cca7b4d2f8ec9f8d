/*
 * Shows the page master's cell items as rows of the vertical list, one row per item. Each item's
 * isWebView flag picks a web-link cell or a playlist cell. The items arrive with the page, so the
 * block reports itself complete and updateContent fetches nothing. Each row is filled from the
 * item at its index. Its image is fetched through the titles AtlasCache and applied on the
 * controller's handler only while the view still shows that url.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.name.Named;

/**
 * The page master's cells (PageMaster.getCellItems), one row per item: a web-link cell for
 * web view items, a playlist cell otherwise. They come with the page, so the block is complete at once.
 */
public class CellsBlock extends BlockItem {

	@Inject
	private VerticalUiController controller;
	@Inject
	@Named("titles")
	private AtlasCache atlasCache;

	@Override
	public boolean isComplete() {
		// Always complete, so BlockItem.setupView goes straight to setupCompleteView and never
		// reaches the empty loading setup.
		return true;
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_PLAYLIST;
	}

	@Override
	public int getViewType(BlockLine blockPosition) {
		// The row type follows the item, so one block can mix web-link and playlist rows.
		return getItem(blockPosition).isWebView() ? BlockTypes.TYPE_WEB_VIEW : BlockTypes.TYPE_PLAYLIST;
	}

	@Override
	protected int getLineCount() {
		// One row per cell item; an empty list gives no rows.
		return page.getCellItems().size();
	}

	private CommonCellItem getItem(BlockLine blockPosition) {
		return page.getCellItems().get(blockPosition.getIndex());
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
		// Uses the same choice as getViewType, so the layout made here matches the cast in
		// setupCompleteView.
		if (getViewType(blockPosition) == BlockTypes.TYPE_WEB_VIEW) {
			return factory.createCell(context, R.layout.vertical_view_webview_cell);
		}
		return factory.createCell(context, R.layout.vertical_view_playlist_cell);
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
	}

	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		CommonCellItem item = getItem(blockPosition);
		if (view instanceof VerticalViewWebViewCell) {
			VerticalViewWebViewCell cell = (VerticalViewWebViewCell) view;
			cell.setTitleText(item.getTitle());
			cell.setUrl(item.getUrl());
			cell.setDestType(item.getDestType());
			cell.setLine1(item.getLine1());
			cell.setNextScreenTitle(item.getNextScreenTitle());
			cell.setImgUrl(item.getImgUrl());
			cell.setImgMd5(item.getImgMd5());
			cell.setImgWidth(item.getImgWidth());
			cell.setImgHeight(item.getImgHeight());
			// Room for the image before it loads, as wide as the row, in the item's proportions.
			int width = parse(item.getImgWidth());
			int height = parse(item.getImgHeight());
			// Example: a row 1080 px wide and an image of 600 by 300 gives 1080 * 300 / 600 = 540
			// px high. A missing or non-numeric size leaves the height as wrap content.
			cell.setImageSize(ViewGroup.LayoutParams.MATCH_PARENT,
					width > 0 && height > 0 ? view.getViewWidth() * height / width : ViewGroup.LayoutParams.WRAP_CONTENT);
			loadImage(cell.getImageView(), item);
		} else {
			VerticalViewPlaylistCell cell = (VerticalViewPlaylistCell) view;
			cell.setTitleText(item.getTitle());
			cell.setUrl(item.getUrl());
			cell.setDestType(item.getDestType());
			cell.setViewText(item.getLine1());
			cell.setNextScreenTitle(item.getNextScreenTitle());
			cell.setContentType(item.getContentType());
			cell.setImgUrl(item.getImgUrl());
			cell.setImgMd5(item.getImgMd5());
			cell.copyAdditonalText(item.getAdditonalText());
			loadImage(cell.getImageView(), item);
		}
	}

	private static int parse(String number) {
		// Empty or non-digit text gives 0, so a sign or decimal point (as in "-5" or "12.5")
		// counts as no size instead of throwing.
		return TextUtils.isEmpty(number) || !TextUtils.isDigitsOnly(number) ? 0 : Integer.parseInt(number);
	}

	/**
	 * As in RssBlock: the image view is tagged with its url, so an image that arrives after the
	 * row was reused for another item is dropped.
	 */
	private void loadImage(final ImageView imageView, CommonCellItem item) {
		final String url = item.getImgUrl();
		// Without an image url nothing is loaded and the view's tag is left as it was.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		imageView.setTag(url);
		atlasCache.loadOrGetDrawable(url, MirabexAppUtils.encodeParameter(url), item.getImgMd5(), null, null,
				true, null, new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(final Drawable drawable, Object context) {
						controller.getHandler().post(new Runnable() {
							@Override
							public void run() {
								// Runs on the controller's handler; a missing drawable shows the
								// cache's empty drawable instead.
								if (url.equals(imageView.getTag())) {
									imageView.setImageDrawable(drawable != null ? drawable : atlasCache.getEmptyDrawable());
								}
							}
						});
					}
				}, controller.getHandler().getHandler());
	}

	/**
	 * Nothing to fetch: the cells come with the page.
	 */
	@Override
	public void updateContent(HandlerWrapper uiHandler) {
	}
}
