/*
 * Shows two levels in one list view: first the podcasts listed at the intent's nxt_scrn_url, then
 * the episodes of a tapped podcast, fetched from that podcast's own next-screen url. The
 * podcastEpisode field tells which level is on screen, and it supplies the episode list, podcast
 * name and image to downloads and to the player. A tap plays audio through AudioServiceController
 * or opens video in VideoActivity, and a long press on an audio episode starts a download. Both
 * the header back button and the system back step from episodes to podcasts before the screen
 * closes.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * The podcasts (or, with isVideo, the video shows) listed at nxt_scrn_url, then the episodes of the
 * chosen one. An audio episode plays in the app's player; a video episode opens VideoActivity. Back
 * from the episodes returns to the podcasts.
 */
public class PodcastActivity extends BaseActivity
{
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

	@Inject
	private AudioServiceController audioServiceController;

	/**
	 * Read once from the isVideo extra; it decides between the video screen and the audio player
	 * on a tap and turns long-press downloads off.
	 */
	private boolean				isVideo;

	/**
	 * Kept so showPodcasts can put the list title back after the header showed a podcast name.
	 */
	private String				title;

	/**
	 * The fetched podcast list, kept so back from the episodes can rebuild the first level without
	 * fetching again.
	 */
	private Podcast				podcast;

	// the episodes on screen; null while the podcasts are shown
	private PodcastEpisode		podcastEpisode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list_activity);

		title = getIntent().getStringExtra("nxt_scrn_title");
		isVideo = getIntent().getBooleanExtra("isVideo", false);
		titleTextView.setText(title);

		headerBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Goes through onBackPressed so the button also steps back from episodes to
				// podcasts first.
				onBackPressed();
			}
		});

		showIndicator(indicatorImageView);
		mirabexHttpUtils.getPodcast(getIntent().getStringExtra("nxt_scrn_url"), handlerWrapper, new DataCallback<Podcast>()
		{
			@Override
			public void onReady(Podcast data)
			{
				podcast = data;
				hideIndicator(indicatorImageView);
				showPodcasts();
			}

			@Override
			public void onError(Exception e)
			{
				PlaylistActivity.onLoadFailed(PodcastActivity.this, indicatorImageView, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e)
			{
				PlaylistActivity.onLoadFailed(PodcastActivity.this, indicatorImageView, e);
			}
		});
	}

	private void showPodcasts()
	{
		// Clearing podcastEpisode marks the podcast level, so the next back closes the screen.
		podcastEpisode = null;
		titleTextView.setText(title);
		// The episode level's long-press download listener is removed, because podcasts have no
		// long-press action.
		listView.setOnItemLongClickListener(null);
		listView.setAdapter(new ArrayAdapter<PodcastItem>(this, R.layout.content_list_row, podcast.getPodcastItems())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				PodcastItem item = getItem(position);
				// Each row shows the podcast name over its description.
				return PlaylistActivity.fillRow(PodcastActivity.this, convertView, item.getPodcastName(), item.getPodcastDescription(),
						item.getAnyImageUrl(), playListAtlasCache, handlerWrapper.getHandler());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				loadEpisodes((PodcastItem) parent.getItemAtPosition(position));
			}
		});
	}

	private void loadEpisodes(final PodcastItem item)
	{
		showIndicator(indicatorImageView);
		// The screen does not change until the episodes arrive; on failure the podcast list stays,
		// and only the indicator and a toast react.
		mirabexHttpUtils.getPodcastEpisodes(item.getNxtScrnUrl(), handlerWrapper, new DataCallback<PodcastEpisode>()
		{
			@Override
			public void onReady(PodcastEpisode data)
			{
				hideIndicator(indicatorImageView);
				showEpisodes(item, data);
			}

			@Override
			public void onError(Exception e)
			{
				PlaylistActivity.onLoadFailed(PodcastActivity.this, indicatorImageView, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e)
			{
				PlaylistActivity.onLoadFailed(PodcastActivity.this, indicatorImageView, e);
			}
		});
	}

	private void showEpisodes(final PodcastItem item, PodcastEpisode episodes)
	{
		// Set before the list is built, because the click handlers, downloadItem and back all read
		// it.
		podcastEpisode = episodes;
		titleTextView.setText(item.getPodcastName());
		listView.setAdapter(new ArrayAdapter<Episode>(this, R.layout.content_list_row, episodes.getEpisodes())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Episode episode = getItem(position);
				// Every episode row uses the image of the chosen podcast, since the image url
				// comes from the item and not from the episode.
				return PlaylistActivity.fillRow(PodcastActivity.this, convertView, episode.getEpisodeTitle(), episode.getEpisodeDescription(),
						item.getAnyImageUrl(), playListAtlasCache, handlerWrapper.getHandler());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				playEpisode(item, (Episode) parent.getItemAtPosition(position));
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// a long press keeps an audio episode on the device; Downloads lists it
				if(!isVideo) {
					podcastDownloader.download(downloadItem((Episode) parent.getItemAtPosition(position)));
				}
				// Returning true for audio consumes the press so no click follows; for video it
				// returns false and the press is left unhandled.
				return !isVideo;
			}
		});
	}

	private void playEpisode(PodcastItem item, Episode episode)
	{
		if(isVideo) {
			Intent intent = new Intent();
			// The episode's audio url serves as the video address, and VideoActivity is told to
			// close when playback completes.
			intent.putExtra(VideoActivity.URI_PARAMETER, episode.getAudioUrl());
			intent.putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, true);
			intent.setClass(this, VideoActivity.class);
			intent.setPackage(getPackageName());
			MirabexAppUtils.openActivity(this, VideoActivity.class, intent);
		}
		else {
			// The show's episodes become the player's next/previous list once this one starts.
			audioServiceController.clearEpisodesPlaylistCandidate();
			audioServiceController.addEpisodesPlaylistCandidate(podcastEpisode, item.getPodcastName());
			audioServiceController.setCurrentEpisode(downloadItem(episode));
			// the station's pre-roll audio ad plays before the episode
			audioServiceController.changeEpisodeUrl(episode.getId(), episode.getAudioUrl(), audioServiceController.getPrerollAudioUrl());
			// Playback starts only after the current episode, its url and the pre-roll address
			// have been set.
			audioServiceController.playEpisode();
		}
	}

	private DownloadItem downloadItem(Episode episode)
	{
		// Builds the record that the player and the downloader take: the episode with the name and
		// image of the podcast on screen, so it relies on podcastEpisode being set, as it is on
		// the episode level.
		DownloadItem downloadItem = new DownloadItem();
		downloadItem.setEpisode(episode);
		downloadItem.setPodcastName(podcastEpisode.getPodcastName());
		downloadItem.setPodcastImgUrl(podcastEpisode.getImgUrl());
		return downloadItem;
	}

	@Override
	public void onBackPressed()
	{
		// On the episode level, back rebuilds the podcast list from the kept podcast; only on the
		// podcast level does the activity close.
		if(podcastEpisode != null) {
			showPodcasts();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause()
	{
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
