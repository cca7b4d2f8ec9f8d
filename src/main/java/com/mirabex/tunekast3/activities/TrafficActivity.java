/*
 * Loads the traffic master from the nxt_scrn_url extra, runs it through the TrafficHelper's
 * post-load step and lists its reports under a Play All header row, building every row with
 * PlaylistActivity.fillRow. Row taps go to the AudioServiceController: the header toggles the
 * play-all sequence through the TrafficHelper, and any report row stops what is playing and plays
 * that report. onResume and onPause tell the helper whether the traffic screen is showing, and
 * activate or cancel the shared image cache. Load errors and timeouts go to
 * PlaylistActivity.onLoadFailed, so showReports runs only when data arrives.
 */
package com.mirabex.tunekast3.activities;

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
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * The traffic reports loaded from nxt_scrn_url (the station's traffic url). The first row plays all
 * reports in turn (choosing it again stops them); any other row plays its own report.
 */
public class TrafficActivity extends BaseActivity
{
	@InjectView(R.id.header_back_button)
	private Button				headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView			titleTextView;

	@InjectView(R.id.content_subtitle_textview)
	private TextView			cityTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView			indicatorImageView;

	@InjectView(R.id.content_listview)
	private ListView			listView;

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

		PlaylistActivity.setBackButton(this, headerBackButton);

		showIndicator(indicatorImageView);
		mirabexHttpUtils.getTrafficMaster(getIntent().getStringExtra("nxt_scrn_url"), handlerWrapper, new DataCallback<TrafficMaster>()
		{
			@Override
			public void onReady(TrafficMaster data)
			{
				hideIndicator(indicatorImageView);
				// The value returned by trafficMasterPostLoad fills the screen, not the raw
				// response, so any filtering or setup that step does applies to the list and its
				// titles.
				showReports(audioServiceController.getTrafficHelper().trafficMasterPostLoad(data));
			}

			@Override
			public void onError(Exception e)
			{
				PlaylistActivity.onLoadFailed(TrafficActivity.this, indicatorImageView, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e)
			{
				PlaylistActivity.onLoadFailed(TrafficActivity.this, indicatorImageView, e);
			}
		});
	}

	private void showReports(TrafficMaster trafficMaster)
	{
		titleTextView.setText(trafficMaster.getPageTitle());
		cityTextView.setText(trafficMaster.getCity());
		cityTextView.setVisibility(View.VISIBLE);

		// The Play All row is a list header, so the reports keep their own positions in the adapter.
		listView.addHeaderView(PlaylistActivity.fillRow(this, null, getString(R.string.traffic_play_all_label), null, null, playListAtlasCache, handlerWrapper.getHandler()));
		// Each report row shows line1 and its road-condition image, loaded through
		// playListAtlasCache with the activity's handler; fillRow is given convertView, so the
		// ListView can reuse rows.
		listView.setAdapter(new ArrayAdapter<TrafficItem>(this, R.layout.content_list_row, trafficMaster.getItems())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TrafficItem item = getItem(position);
				return PlaylistActivity.fillRow(TrafficActivity.this, convertView, item.getLine1(), null,
						item.getRoadConditionImageUrl(), playListAtlasCache, handlerWrapper.getHandler());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				TrafficHelper trafficHelper = audioServiceController.getTrafficHelper();
				// The header always sits at position 0, so report rows start at 1.
				if(position == 0) {
					// Play All is stopped only when traffic is playing and it is the play-all
					// sequence. If a single report is playing, the else branch stops it and starts
					// Play All instead.
					if(audioServiceController.isPlayTraffic() && trafficHelper.isPlayAll()) {
						trafficHelper.updateRequestGenerator();
						audioServiceController.stopTraffic(false);
					}
					else {
						audioServiceController.stopTraffic(false);
						// the Play All data is requested first; playback starts when it arrives
						trafficHelper.startPlayAll(handlerWrapper, new Runnable()
						{
							@Override
							public void run()
							{
								LogFactory.get().i(TrafficActivity.class, "traffic play all started");
							}
						});
					}
				}
				else {
					// getItemAtPosition goes through the adapter the ListView wraps around its
					// header, so position 1 yields the report at adapter index 0.
					TrafficItem item = (TrafficItem) parent.getItemAtPosition(position);
					// a report that is playing is stopped as interrupted, so the next one takes over
					audioServiceController.stopTraffic(true);
					audioServiceController.playTraffic(false, item.getId(), item.getAudioUrl());
				}
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Image loads are cancelled while the screen is hidden, and the helper is told the traffic
		// screen is gone before the superclass pause runs.
		playListAtlasCache.cancelAll();
		audioServiceController.getTrafficHelper().setTrafficScreen(false);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		playListAtlasCache.activate();
		// Reactivates the image cache cancelled in onPause and marks the traffic screen as showing
		// again.
		audioServiceController.getTrafficHelper().setTrafficScreen(true);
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
