package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pages of a paged view switcher (slider): the page count, the page on screen, a view per page
 * and the handling of a tap on the page on screen.
 */
public abstract class BaseViewSwitcherFactory
{
	protected Context context;
	protected int pageQuantity;
	/**
	 * Starts at page 0. Nothing here changes it.
	 */
	private int currentPageNumber = 0;

	public void setPageQuantity(int pageQuantity)
	{
		this.pageQuantity = pageQuantity;
	}

	/**
	 * Called once for each page number.
	 */
	public abstract View createPage(int page);

	public abstract void checkClick(MotionEvent event);

	public int getCurrentPageNumber()
	{
		return currentPageNumber;
	}
}
