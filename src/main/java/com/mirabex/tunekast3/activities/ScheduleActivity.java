/*
 * Fetches the schedule from the intent's nxt_scrn_url and binds each show to the shared content
 * row, using the podcasts_playlist image cache for its picture. The cache is cancelled in onPause
 * and activated again in onResume, where the rows are rebound so their images load again.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The station's program schedule loaded from nxt_scrn_url: one row per show with its day, time and
 * host.
 */
public class ScheduleActivity extends BaseActivity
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

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list_activity);

		titleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		PlaylistActivity.setBackButton(this, headerBackButton);

		// The indicator stays visible until the fetch answers; errors and timeouts both go to the
		// shared failure handler, which hides it and shows a toast.
		showIndicator(indicatorImageView);
		mirabexHttpUtils.getSchedule(getIntent().getStringExtra("nxt_scrn_url"), handlerWrapper, new DataCallback<List<ScheduleItem>>()
		{
			@Override
			public void onReady(List<ScheduleItem> data)
			{
				hideIndicator(indicatorImageView);
				// The adapter is created only when data arrives, so until then the list has none,
				// which is why onResume checks for it.
				listView.setAdapter(new ArrayAdapter<ScheduleItem>(ScheduleActivity.this, R.layout.content_list_row, data)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						ScheduleItem show = getItem(position);
						// For example, day Monday and time 6:00 give "Monday 6:00"; with host H
						// the second line reads "Monday 6:00  H", with two spaces before the host.
						String when = show.getDay() + " " + show.getTime();
						return PlaylistActivity.fillRow(ScheduleActivity.this, convertView, show.getTitle(),
								show.getHost() == null ? when : when + "  " + show.getHost(), show.getImageUrl(), playListAtlasCache, handlerWrapper.getHandler());
					}
				});
			}

			@Override
			public void onError(Exception e)
			{
				PlaylistActivity.onLoadFailed(ScheduleActivity.this, indicatorImageView, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e)
			{
				PlaylistActivity.onLoadFailed(ScheduleActivity.this, indicatorImageView, e);
			}
		});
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
