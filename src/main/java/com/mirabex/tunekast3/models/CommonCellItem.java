package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * A list cell; its extra texts are keyed by these ids.
 */
public class CommonCellItem implements Serializable {

	public static int PODCAST_EPISODE_ID = 1;
	public static int PODCAST_SHOW = 2;
}
