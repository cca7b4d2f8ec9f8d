/*
 * Fetches the station group's list from the current station profile's multistation address, shows
 * the station names, and on a tap stores the chosen station's profile key and address as the last
 * station and loads it through the inherited start-screen logic. The previous key and url wait in
 * fields between chooseStation and the load's outcome. onLoadFailed puts them back, while
 * onStationLoaded either carries on as the start screen or returns the chosen id to the caller. A
 * failure to fetch the list itself happens before any choice, so nothing is restored then.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stations of the group (the station profile's multistationUrl) and loads the one
 * tapped as the start screen loads a station. Then it answers RESULT_STATION_CHANGED with the
 * station id, or with is_first opens the main screen itself.
 */
public class MultistationActivity extends SplashActivity {
	/**
	 * When false or absent, a loaded station is returned to the caller as a result instead of
	 * opening the main screen.
	 */
	public static final String EXTRA_IS_FIRST = "is_first";
	public static final String EXTRA_STATION_ID = "stationId";
	public static final int RESULT_STATION_CHANGED = 600;

	/**
	 * Set by chooseStation and cleared by a failed load, so it is non-null only while a chosen
	 * station is loading or after it loaded.
	 */
	private String stationId;
	private String previousKey;
	private String previousUrl;

	@Override
	protected void start() {
		setContentView(R.layout.multistation_activity);
		((TextView) findViewById(R.id.header_title_textview)).setText(R.string.h5_multistation_title);
		findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showLoading();

		StationProfile profile = dataManager.getStationProfile();
		// With no station profile yet, null is passed as the address.
		mirabexHttpUtils.getNavigationControlUrl(profile == null ? null : profile.getMultistationUrl(), handlerWrapper,
				new DataCallback<NavigationControl>() {
					@Override
					public void onReady(NavigationControl data) {
						// A reply without menu items counts as a failure; stationId is still null
						// here, so onLoadFailed only logs, hides the indicator and shows the
						// error.
						if (data == null || data.getMenuItems() == null) {
							onLoadFailed("no station list", null);
						} else {
							hideIndicator(findViewById(R.id.indicator_image_view));
							showStations(data.getMenuItems());
						}
					}

					@Override
					public void onError(Exception exception) {
						onLoadFailed("station list error", exception);
					}

					@Override
					public void onTimeout(SocketTimeoutException exception) {
						onLoadFailed("station list timeout", exception);
					}
				});
	}

	private void showStations(final List<MenuItem> stations) {
		List<String> names = new ArrayList<String>();
		for (MenuItem station : stations) {
			names.add(station.getName());
		}
		ListView listView = (ListView) findViewById(R.id.multistation_listview);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.multistation_item, R.id.multistation_item_name, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped item's next-screen url is the value passed on as the station id.
				chooseStation(stations.get(position).getNextScreenUrl());
			}
		});
	}

	/** the station's profile is the current profile's address with its stationId */
	private void chooseStation(String id) {
		stationId = id;
		// The current key and url are saved before being overwritten, so a failed load can put
		// them back.
		previousKey = StationLoaderHelper.getLastStationProfileKey(this);
		previousUrl = StationLoaderHelper.getLastStationProfileUrl(this);
		// The new address is the last profile url with its stationId parameter set to the tapped
		// id, and the new key is "StationProfile_" plus that id; both are stored before
		// loadStation is called.
		String url = MirabexHttpUtils.replaceParameter(mirabexHttpUtils.getLastStationProfileUrl(), "stationId", id);
		StationLoaderHelper.setLastStationProfileKey(this, "StationProfile_" + id);
		StationLoaderHelper.setLastStationProfileUrl(this, url);
		showLoading();
		loadStation(url);
	}

	@Override
	protected void onStationLoaded(StationProfile profile) {
		// As the first screen, the superclass goes on as the start screen does; otherwise the
		// caller gets RESULT_STATION_CHANGED with the id under stationId, and this screen closes.
		if (getIntent().getBooleanExtra(EXTRA_IS_FIRST, false)) {
			super.onStationLoaded(profile);
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_STATION_ID, stationId);
			setResult(RESULT_STATION_CHANGED, data);
			finish();
		}
	}

	/** the station chosen before stays; the list stays open */
	@Override
	protected void onLoadFailed(String reason, Exception exception) {
		LogFactory.get().e(MultistationActivity.class, "Fail to load: " + reason, exception);
		// Only a failed station load restores the saved key and url; clearing stationId makes a
		// later failure skip the restore.
		if (stationId != null) {
			StationLoaderHelper.setLastStationProfileKey(this, previousKey);
			StationLoaderHelper.setLastStationProfileUrl(this, previousUrl);
			stationId = null;
		}
		hideIndicator(findViewById(R.id.indicator_image_view));
		DialogUtils.showMessageBox(this, getString(R.string.connection_error));
	}
}
