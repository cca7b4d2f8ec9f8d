// Stand-in for the video player SDK (not served by any Maven registry): why a player did not
// initialise.
package com.google.android.youtube.player;

/**
 * Only one value here; the SDK's enum has more, such as SERVICE_MISSING.
 */
public enum YouTubeInitializationResult {
	DEVELOPER_KEY_INVALID
}
