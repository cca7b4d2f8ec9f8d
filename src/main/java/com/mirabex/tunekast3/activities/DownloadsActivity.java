/*
 * Shows the episodes saved by the download store as a list and hands a tapped one to the audio
 * controller to play. onCreate reads the saved DownloadMaster once through storageDAO and binds
 * its items to an adapter whose rows PlaylistActivity.fillRow draws, with cover images loaded
 * through the podcasts_playlist cache. onPause cancels that cache's loads, and onResume activates
 * it again and rebinds the rows so their images load again.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import roboguice.inject.InjectView;

/**
 * The downloaded podcast episodes. Choosing one plays it in the app's player, from the local file
 * when its download is complete.
 */
public class DownloadsActivity extends BaseActivity
{
	@InjectView(R.id.header_back_button)
	private Button				headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView			titleTextView;

	@InjectView(R.id.content_listview)
	private ListView			listView;

	/**
	 * Image cache for the row covers; it is cancelled in onPause and activated again in onResume.
	 */
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache			playListAtlasCache;

	@Inject
	private AudioServiceController audioServiceController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list_activity);

		titleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		PlaylistActivity.setBackButton(this, headerBackButton);

		// The store is read only here; onResume rebinds these same items rather than reading the
		// store again.
		DownloadMaster downloads = storageDAO.restoreData(DownloadMaster.class);
		listView.setAdapter(new ArrayAdapter<DownloadItem>(this, R.layout.content_list_row, downloads.getItems())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Each row shows the episode title over the podcast name, with the podcast's cover
				// image.
				DownloadItem item = getItem(position);
				return PlaylistActivity.fillRow(DownloadsActivity.this, convertView, item.getEpisode().getEpisodeTitle(), item.getPodcastName(),
						item.getPodcastImgUrl(), playListAtlasCache, handlerWrapper.getHandler());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The controller gets the whole DownloadItem, which carries the episode together
				// with its podcast name and image.
				audioServiceController.playDownloadItem((DownloadItem) parent.getItemAtPosition(position));
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Cancelled here so image loads do not keep running while the screen is hidden; onResume
		// starts them again.
		playListAtlasCache.cancelAll();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		playListAtlasCache.activate();
		// rebinding restarts the image loads cancelled while paused
		((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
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
