/*
 * Switches the app to another station of a multistation group. The new profile address is the last
 * station profile address with its stationId parameter replaced. The two runnables set beforehand
 * bracket the load: beforeStartLoading runs before the request, and beforeLoadingFinish runs after
 * the profile is stored. On success the profile is saved under a per-station key, and that key,
 * the address and the call sign become the last station's. The data manager also takes the
 * profile, while errors and timeouts are only logged.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;

/**
 * Switches the main screen to another station of a multistation group: loads that station's
 * profile (the current profile address with the stationId parameter set), makes it the chosen
 * station, then lets the main screen restart on it.
 */
@Singleton
public class ChangeMultistationHelper {

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private DataManager dataManager;

	/**
	 * Profile of the current station, read only to tell whether it belongs to a group.
	 */
	private StationProfile stationProfile;
	private Runnable beforeLoadingFinish;
	private Runnable beforeStartLoading;

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public void setBeforeLoadingFinish(Runnable beforeLoadingFinish) {
		this.beforeLoadingFinish = beforeLoadingFinish;
	}

	public void setBeforeStartLoading(Runnable beforeStartLoading) {
		this.beforeStartLoading = beforeStartLoading;
	}

	/**
	 * A station of a group carries the group's call sign.
	 */
	public boolean isMultistation() {
		return stationProfile != null && !TextUtils.isEmpty(stationProfile.getMultistationCallSign());
	}

	public void ChangeStationTo(final Context context, HandlerWrapper handlerWrapper, final int stationId) {
		final String url = MirabexHttpUtils.replaceParameter(mirabexHttpUtils.getLastStationProfileUrl(), "stationId",
				String.valueOf(stationId));
		// Both runnables must be set before ChangeStationTo is called, since they are run
		// directly.
		beforeStartLoading.run();
		mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, new DataCallback<StationProfile>() {
			@Override
			public void onReady(StationProfile data) {
				// Example: station 42 is stored under StationProfile_42, and that key becomes the
				// one later reads of the last station profile use.
				String key = "StationProfile_" + stationId;
				storageDAO.backupDataToFiles(key, data);
				StationLoaderHelper.setLastStationProfileKey(context, key);
				StationLoaderHelper.setLastStationProfileUrl(context, url);
				StationLoaderHelper.setCallSign(context, data.getCallSign());
				dataManager.setStationProfile(data);
				// Everything is stored before this runs, so whatever it starts reads the new
				// station.
				beforeLoadingFinish.run();
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(ChangeMultistationHelper.class, "Fail to load station " + stationId, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				LogFactory.get().e(ChangeMultistationHelper.class, "Fail to load station " + stationId + ", timeout", e);
			}
		});
	}
}
