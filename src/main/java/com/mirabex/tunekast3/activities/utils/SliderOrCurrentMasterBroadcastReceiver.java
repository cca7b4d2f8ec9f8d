/*
 * Keeps the BaseActivity it was built with and starts screens from it. onReceive reads the action
 * type, url and description from the broadcast extras. It then builds an explicit in-package
 * intent for the screen the type selects and hands it to MirabexAppUtils.openActivity. Type
 * matching ignores case. Broadcasts without the data their type needs are dropped without opening
 * anything.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeEpisodeActivity;
import com.mirabex.tunekast3.utils.MirabexAppUtils;

/**
 * Opens the item tapped in the slider, the current master, the menu header or a list
 * (MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED) by its action type: "video_episode"
 * the YouTube episode action_guid, "songinfo" the song details at action_url, "video" the video at
 * action_url, "web" / "web1" / "web3" the page at action_url in WebInfoActivity /
 * WebControlsActivity / the browser, any other type WebContentActivity titled line2.
 */
public class SliderOrCurrentMasterBroadcastReceiver extends BroadcastReceiver {
	private BaseActivity activity;

	public SliderOrCurrentMasterBroadcastReceiver(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra(MainActivity.ATN_TYPE);
		String url = intent.getStringExtra(MainActivity.ATN_URL);
		String title = intent.getStringExtra(MainActivity.LINE_DESCRIPTION);

		Intent activityIntent = new Intent();
		activityIntent.setPackage(activity.getPackageName());
		Class<?> screen;
		// video_episode is tested first because it needs only action_guid, not action_url; an
		// empty guid drops the broadcast.
		if ("video_episode".equalsIgnoreCase(type)) {
			String videoId = intent.getStringExtra(MainActivity.ATN_GUID);
			if (TextUtils.isEmpty(videoId)) {
				return;
			}
			activityIntent.putExtra("EXTRA_VIDEO_ID", videoId);
			activityIntent.putExtra(YoutubeEpisodeActivity.EXTRA_NEED_TO_SHOW_AD_VIDEO, true);
			screen = YoutubeEpisodeActivity.class;
		} else if (TextUtils.isEmpty(url)) {
			return;
		} else if ("web3".equalsIgnoreCase(type)) {
			// web3 leaves the app for the browser and builds no intent.
			MirabexAppUtils.openBrowser(activity, url);
			return;
		} else if ("songinfo".equalsIgnoreCase(type)) {
			activityIntent.putExtra(SongInfoActivity.NXT_SCRN_URL, url);
			screen = SongInfoActivity.class;
		} else if ("video".equalsIgnoreCase(type)) {
			activityIntent.putExtra(VideoActivity.URI_PARAMETER, url);
			activityIntent.putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, true);
			screen = VideoActivity.class;
		} else if ("web".equalsIgnoreCase(type)) {
			activityIntent.putExtra("content_url", url);
			screen = WebInfoActivity.class;
		} else if ("web1".equalsIgnoreCase(type)) {
			activityIntent.putExtra("content_url", url);
			screen = WebControlsActivity.class;
		} else {
			// The fallback also covers a null type. Only this branch passes a title, so pages
			// opened as web or web1 get an empty header title.
			activityIntent.putExtra("content_url", url);
			activityIntent.putExtra("content_title", title);
			screen = WebContentActivity.class;
		}
		// setClass runs once after the branches, so each case only has to pick the screen; the
		// same class also goes to openActivity.
		activityIntent.setClass(activity, screen);
		MirabexAppUtils.openActivity(activity, screen, activityIntent);
	}
}
