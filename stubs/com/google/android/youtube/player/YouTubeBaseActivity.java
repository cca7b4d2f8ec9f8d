// Stand-in for the video player SDK's base activity (not served by any Maven registry): a plain
// Activity, as the stand-in player needs no host service.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * A plain Activity, unlike the SDK's, which runs its player views' lifecycle.
 */
public class YouTubeBaseActivity extends Activity {
}
