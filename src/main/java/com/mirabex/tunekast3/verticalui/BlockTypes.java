package com.mirabex.tunekast3.verticalui;

/**
 * Row view types of the vertical main list; a block's rows use one or more of them.
 */
public class BlockTypes {
	public static final int TYPE_CURRENT_MASTER = 0;
	public static final int TYPE_RSS = 1;
	public static final int TYPE_TEXT_RSS = 2;
	public static final int TYPE_PLAYLIST = 3;
	public static final int TYPE_WEB_VIEW = 4;

	/**
	 * The number of types above, which run from 0 to 4 without gaps; keep both true when adding a
	 * type.
	 */
	public static final int COUNT = 5;
}
