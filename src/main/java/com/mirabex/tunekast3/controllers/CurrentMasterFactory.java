/*
 * Builds one page per item of a CurrentMaster for a view switcher and turns clicks on the visible
 * page into a local broadcast. The constructor fixes the page count from the item list and injects
 * the UI helpers. createPage inflates a layout whose image is made as tall as the screen is wide.
 * It loads the item's image through the AtlasCache and sets it on the main thread, falling back to
 * the cache's empty drawable. checkClick looks up the item for the current page and broadcasts its
 * action and display fields. dispose marks the factory closed and disposes the handler wrapper
 * that createPage's callbacks post through.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;

public class CurrentMasterFactory extends BaseViewSwitcherFactory implements ClosableEntity
{

	public static final String INTENT_TYPE = "CurrentMasterIntentType";
	public static final String INTENT_BREAKING_NEWS_DATA = "BREAING_NEWS_DATA";
	public static int INTENT_DEFAULT = 0;
	public static int INTENT_BREAKING_NEWS = 1;
	public static int INTENT_BREAKING_NEWS_FINISH = 2;
	/**
	 * Overwritten on every createPage call, so it holds the breaking-news state of the most
	 * recently created page, not the visible one.
	 */
	private boolean isBreakingNews;
	private List<CurrentMasterItem> currentMasterItems;

	private AtlasCache currentMasterAtlasCache;

	@Inject
	private UiCalculations uiCalculations;

	@Inject
	private UiManager uiManager;

	private int width = 0;
	private boolean isClosed;
	private HandlerWrapper handlerWrapper;

	public CurrentMasterFactory(Context context, CurrentMaster currentMaster, AtlasCache currentMasterAtlasCache, int width)
	{
		this.context = context;
		this.currentMasterAtlasCache = currentMasterAtlasCache;
		this.width = width;
		// A null item list leaves the count at 0.
		pageQuantity = 0;
		this.currentMasterItems = currentMaster.getCurrentMasterItems();
		isClosed = false;
		handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), this);

		if (currentMasterItems != null)
		{
			pageQuantity = currentMasterItems.size();
		}

		// Injection runs last, so uiCalculations and uiManager are null until this line.
		// createPage depends on uiCalculations.
		RoboGuice.injectMembers(context, this);

	}

	/**
	 * Left empty so the page count cannot drift from the size of the item list.
	 */
	@Override
	public void setPageQuantity(int pageQuantity)
	{
	}

	private CurrentMasterItem getCurrentMasterItem(int page)
	{
		CurrentMasterItem currentMasterItem = null;
		// Out-of-range pages and a null list both yield null. With 3 items, page 3 returns null,
		// and createPage then shows the empty drawable.
		if (currentMasterItems != null && page >= 0 && page < currentMasterItems.size())
		{
			currentMasterItem = currentMasterItems.get(page);
		}

		return currentMasterItem;
	}

	public void dispose()
	{
		isClosed = true;
		handlerWrapper.dispose();
	}

	@Override
	public View createPage(int page)
	{

		CurrentMasterItem item = getCurrentMasterItem(page);
		View res = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.curent_master_item, null);
		final ImageView imageCurrentView = (ImageView) res.findViewById(R.id.currentMasterImageView);
		ViewGroup.LayoutParams params = imageCurrentView.getLayoutParams();
		// The image height is set to the screen width.
		params.height = uiCalculations.getScreenWidth();
		imageCurrentView.setLayoutParams(params);

		// Reset before the item check so an out-of-range page reports false.
		this.isBreakingNews = false;
		if (item != null)
		{
			
			if (item.isBreakingNews()) {
				this.isBreakingNews = true;
			}
			
			// The URL-encoded image URL is passed alongside the raw URL, together with the item's
			// md5 and the width given to the constructor.
			currentMasterAtlasCache.loadOrGetDrawable(item.getCellImageUrl(), MirabexAppUtils.encodeParameter(item.getCellImageUrl()), item.getCellImageMd5(), width,
					null, true, null, new AtlasCache.LoadDrawableCallback()
					{

						@Override
						public void loaded(final Drawable drawable, Object context)
						{
							// Posting to the main-looper handler keeps the ImageView update on the
							// UI thread whichever thread delivers loaded.
							handlerWrapper.getHandler().post(new Runnable()
							{

								@Override
								public void run()
								{
									// A null drawable from the cache falls back to the same empty
									// drawable used when no item exists.
									if (drawable == null)
									{
										imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
									}
									else
									{
										imageCurrentView.setImageDrawable(drawable);
								}

								}
							});
						}
					}, handlerWrapper.getHandler());
		}
		else
		{
			imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
		}

		return res;
	}

	@Override
	public void checkClick(MotionEvent event)
	{
		// The event itself is not inspected: any click applies to the whole page currently shown.
		int currentPageNumber = getCurrentPageNumber();

		CurrentMasterItem item = getCurrentMasterItem(currentPageNumber);

		if (item != null)
		{
			// The extras are plain string keys that the broadcast's receivers read. No intent is
			// sent when the current page has no item.
			Intent itemClickedIntent = new Intent();
			itemClickedIntent.setAction("com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked");
			itemClickedIntent.putExtra("action_type", item.getCellAtmType());
			itemClickedIntent.putExtra("action_url", item.getCellAtmUrl());
			itemClickedIntent.putExtra("line1", item.getLine1());
			itemClickedIntent.putExtra("line2", item.getLine2());
			itemClickedIntent.putExtra("img_url", item.getCellImageUrl());
			itemClickedIntent.putExtra("img_md5", item.getCellImageMd5());

			LocalBroadcastManager.getInstance(context).sendBroadcast(itemClickedIntent);
		}

	}

	@Override
	public boolean isClosed()
	{
		return isClosed;
	}
}
