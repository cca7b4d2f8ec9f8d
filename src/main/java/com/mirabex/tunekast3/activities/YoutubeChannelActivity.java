/*
 * Builds a YouTube feed url by writing a channel id into the channel_id parameter of the station
 * profile's feed url, loads it as an RSS channel and lists its items. The channel id comes from a
 * test channel stored in default shared preferences when one is set, otherwise from the
 * nxt_scrn_url extra. The static helpers write and read the developer key and test channel under
 * the two preference keys below. The image cache is cancelled on pause and reactivated on resume.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The videos of the YouTube channel whose id is nxt_scrn_url, listed from the station's YouTube
 * feed (StationProfile.getYoutubeFeedUrl). A video opens YoutubeEpisodeActivity. Also keeps the
 * player's developer key and the test channel from the config.
 */
public class YoutubeChannelActivity extends BaseActivity
{
	/**
	 * Preference keys shared by the static store and load helpers and by onCreate's read of the
	 * test channel.
	 */
	private static final String	SHARED_YOUTUBE_DEVELOPER_KEY	= "SHARED_YOUTUBE_DEVELOPER_KEY";

	private static final String	SHARED_YOUTUBE_TEST_CHANNEL		= "SHARED_YOUTUBE_TEST_CHANNEL";

	@InjectView(R.id.header_back_button)
	private Button				headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView			titleTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView			indicatorImageView;

	@InjectView(R.id.content_listview)
	private ListView			listView;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache			playListAtlasCache;

	public static void storeYoutubeDeveloperKey(Context context, String key)
	{
		// commit writes synchronously, so a read right after this call sees the new key.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_YOUTUBE_DEVELOPER_KEY, key).commit();
	}

	/**
	 * @return the key stored from the config, null when there is none
	 */
	public static String loadYoutubeDeveloperKey(Context context)
	{
		String key = PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_YOUTUBE_DEVELOPER_KEY, null);
		// An empty stored string is also reported as null, so callers only need to test for null.
		return TextUtils.isEmpty(key) ? null : key;
	}

	/**
	 * A test channel, when the config names one, is shown in place of the menu's channel.
	 */
	public static void storeYoutubeTestChannel(Context context, String channelId)
	{
		// Storing an empty id turns the override off, because onCreate falls back to the intent's
		// channel when the stored value is empty.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_YOUTUBE_TEST_CHANNEL, channelId).commit();
	}

	/**
	 * @return the channel id of a channel url such as https://www.youtube.com/channel/UCxxxx/videos,
	 *         null when the url names none
	 */
	public static String getChannelId(String url)
	{
		List<String> segments = Uri.parse(url).getPathSegments();
		int index = segments.indexOf("channel");
		return index >= 0 && index + 1 < segments.size() ? segments.get(index + 1) : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list_activity);

		titleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		PlaylistActivity.setBackButton(this, headerBackButton);

		// Reads the same key storeYoutubeTestChannel writes; a non-empty stored id replaces the
		// menu's channel on every channel screen.
		String channelId = preferences.getString(SHARED_YOUTUBE_TEST_CHANNEL, null);
		if(TextUtils.isEmpty(channelId)) {
			channelId = getIntent().getStringExtra("nxt_scrn_url");
		}
		// Needs dataManager to already hold the station profile that SplashActivity sets.
		String feedUrl = MirabexHttpUtils.replaceParameter(dataManager.getStationProfile().getYoutubeFeedUrl(), "channel_id", channelId);

		showIndicator(indicatorImageView);
		mirabexHttpUtils.getRssChannel(feedUrl, handlerWrapper, new DataCallback<RssChannel>()
		{
			@Override
			public void onReady(RssChannel data)
			{
				hideIndicator(indicatorImageView);
				showVideos(data);
			}

			@Override
			public void onError(Exception e)
			{
				PlaylistActivity.onLoadFailed(YoutubeChannelActivity.this, indicatorImageView, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e)
			{
				PlaylistActivity.onLoadFailed(YoutubeChannelActivity.this, indicatorImageView, e);
			}
		});
	}

	private void showVideos(RssChannel channel)
	{
		listView.setAdapter(new ArrayAdapter<RssItem>(this, R.layout.content_list_row, channel.getItems())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				RssItem video = getItem(position);
				// A video's first image, if it has any, becomes the row thumbnail; an item with no
				// images passes a null url to fillRow.
				String imageUrl = video.getImages().isEmpty() ? null : video.getImages().get(0).url;
				return PlaylistActivity.fillRow(YoutubeChannelActivity.this, convertView, video.getTitle(), null, imageUrl, playListAtlasCache, handlerWrapper.getHandler());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// the feed's guid of a video is its YouTube video id
				Intent intent = new Intent();
				intent.setClass(YoutubeChannelActivity.this, YoutubeEpisodeActivity.class);
				intent.setPackage(getPackageName());
				intent.putExtra("EXTRA_VIDEO_ID", ((RssItem) parent.getItemAtPosition(position)).getGuid());
				// Videos opened from this list ask the episode screen for its ad video, as the
				// slider's video_episode items do.
				intent.putExtra(YoutubeEpisodeActivity.EXTRA_NEED_TO_SHOW_AD_VIDEO, true);
				MirabexAppUtils.openActivity(YoutubeChannelActivity.this, YoutubeEpisodeActivity.class, intent);
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Pending thumbnail loads are cancelled while the list is hidden; onResume reactivates the
		// cache and rebinds the rows.
		playListAtlasCache.cancelAll();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		playListAtlasCache.activate();
		// rebinding restarts the image loads cancelled while paused
		if(listView.getAdapter() != null) {
			((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	protected void onLoad()
	{
	}

	@Override
	protected void onRestore()
	{
	}

	@Override
	protected void onSave()
	{
	}
}
