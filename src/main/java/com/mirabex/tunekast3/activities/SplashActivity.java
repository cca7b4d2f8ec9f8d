package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

/**
 * The start screen: loads the station (the profile of the station last chosen, the master's at
 * first, then its navigation and page master), stores it for the other screens and opens the main
 * screen. When the server does not answer, the station stored by an earlier start is used; with
 * none, a connection error closes the app.
 */
public class SplashActivity extends BaseActivity {

	private ImageView indicatorImageView;

	@Inject
	private InterstitialController interstitialController;

	@Inject
	private TrafficHelper trafficHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start();
	}

	/** shows the start screen and loads the station last chosen */
	protected void start() {
		setContentView(R.layout.splash_activity);
		((TextView) findViewById(R.id.splash_version_textview)).setText(MirabexAppUtils.getVersionForSplash(this));
		showLoading();
		// An empty url here (no station chosen yet) makes loadStation fetch the master station's
		// profile.
		loadStation(StationLoaderHelper.getLastStationProfileUrl(this));
	}

	/** the loading indicator of the screen's layout (indicator_image_view) */
	protected void showLoading() {
		indicatorImageView = (ImageView) findViewById(R.id.indicator_image_view);
		showIndicator(indicatorImageView);
	}

	/**
	 * Loads the station profile at url, the master station's when url is empty, then
	 * onStationLoaded.
	 */
	protected void loadStation(String url) {
		DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {
			@Override
			public void onReady(StationProfile data) {
				// A profile that is null or not fully loaded counts as a failure, so the stored
				// profile is used instead.
				if (data == null || !data.getLoadComplete()) {
					onLoadFailed("incomplete station profile", null);
				} else {
					// The profile is saved before navigation and page master load, so a failure in
					// those later steps still leaves the new profile stored.
					saveStationProfile(data);
					loadNavigationControl(data);
				}
			}

			@Override
			public void onError(Exception exception) {
				onLoadFailed("station profile error", exception);
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				onLoadFailed("station profile timeout", exception);
			}
		};
		if (TextUtils.isEmpty(url)) {
			mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
		} else {
			mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, callback);
		}
	}

	private void saveStationProfile(StationProfile profile) {
		// This file copy is what onLoadFailed restores on a later start when the server does not
		// answer.
		storageDAO.backupDataToFiles(StationLoaderHelper.getLastStationProfileKey(this), profile);
		storageDAO.backupData(AdInterstitialData.class, new AdInterstitialData(profile));
		interstitialController.prefs().adInterstitialShowDelay().set(profile.getAdInerstitialDelay());
		interstitialController.prefs().skipInterstitialAfterVideo().set(profile.getAdInerstitialSkip());
		interstitialController.prefs().skipInterstitialAfterBackground().set(profile.getAdInerstitialBackgroundSkip());
		interstitialController.prefs().adVideoRestartDelay().set(profile.getAdPrerollVideoRestartInBackground());
		interstitialController.prefs().enabledAdAudioVideo().set(profile.isPrerollVideoPrerollAudioEnabled());
		StationLoaderHelper.setCallSign(this, profile.getCallSign());
		StationLoaderHelper.setMultistationCallSign(this, profile.getMultistationCallSign());
		StationLoaderHelper.setStationGroupName(this, profile.getGroupName());
		StationLoaderHelper.setStationStreamUrlSrc(this, profile.getStreamUrlSrc());
		StationLoaderHelper.setAlarmIntroUrl(this, profile.getAlarmIntro());
		StationLoaderHelper.setPrerollAudioUrl(this, profile.getPrerollAudioUrl());
		// the no-cover image RssActivity shows when a row's own image fails; a profile without its md5 leaves none stored
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("SHARED_NO_COVER_FILE_NAME", profile.getNoCoverUrl())
				.putString("SHARED_NO_COVER_FILE_MD5", profile.getNoCoverMd5()).apply();
		trafficHelper.setTrafficUrl(profile.getTrafficUrl());
		// Other screens read the station through dataManager, e.g. YoutubeChannelActivity's feed
		// url.
		dataManager.setStationProfile(profile);
		omnitureHelper.onAppStart(this, profile.getCallSign());
	}

	/** the navigation (menu); on failure the one stored before stays */
	private void loadNavigationControl(final StationProfile profile) {
		mirabexHttpUtils.getNavigationControlUrl(profile.getNavigationControlUrl(), handlerWrapper, new DataCallback<NavigationControl>() {
			@Override
			public void onReady(NavigationControl data) {
				// Navigation failures never stop the start; loadPageMaster follows on every
				// outcome.
				if (data != null && data.getLoadComplete()) {
					storageDAO.backupData(NavigationControl.class, data);
				}
				loadPageMaster(profile);
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(SplashActivity.class, "navigation control error", exception);
				loadPageMaster(profile);
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().e(SplashActivity.class, "navigation control timeout", exception);
				loadPageMaster(profile);
			}
		});
	}

	/** the main page's layout and banner; on failure the one stored before stays */
	private void loadPageMaster(final StationProfile profile) {
		mirabexHttpUtils.getPageMaster(profile.getPageMasterUrl(), handlerWrapper, new DataCallback<PageMaster>() {
			@Override
			public void onReady(PageMaster data) {
				// Any non-null page master replaces the stored one; on error or timeout the stored
				// one stays.
				if (data != null) {
					storageDAO.backupData(PageMaster.class, data);
				}
				onStationLoaded(profile);
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(SplashActivity.class, "page master error", exception);
				onStationLoaded(profile);
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().e(SplashActivity.class, "page master timeout", exception);
				onStationLoaded(profile);
			}
		});
	}

	/** offers an app update when the server has a newer one, then opens the main screen */
	protected void onStationLoaded(StationProfile profile) {
		MirabexAppUtils.checkAppVersion(this, profile, new Runnable() {
			@Override
			public void run() {
				// Opening the main screen is posted through handlerWrapper instead of running
				// inside the version check's callback.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						openMainActivity();
					}
				});
			}
		}, new Runnable() {
			// The second callback closes the start screen without opening the main one.
			@Override
			public void run() {
				finish();
			}
		}, handlerWrapper);
	}

	/** without the server, the station stored by an earlier start; without that, the error */
	protected void onLoadFailed(String reason, Exception exception) {
		LogFactory.get().e(SplashActivity.class, "Fail to load the station: " + reason, exception);
		StationProfile stored = storageDAO.restoreDataFromFiles(StationProfile.class,
				StationLoaderHelper.getLastStationProfileKey(this));
		// The stored profile must also be complete. Only dataManager gets it, so the preferences
		// keep what the last successful start wrote.
		if (stored != null && stored.getLoadComplete()) {
			dataManager.setStationProfile(stored);
			openMainActivity();
		} else {
			// The indicator is hidden before the dialog; confirming the dialog finishes the
			// screen.
			hideIndicator(indicatorImageView);
			DialogUtils.showMessageBox(this, getString(R.string.connection_error), new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}

	private void openMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		// The package is pinned so the intent resolves only inside this app.
		intent.setPackage(getPackageName());
		startActivity(intent);
		// Finishing here keeps Back on the main screen from returning to the start screen.
		finish();
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onRestore() {
	}

	@Override
	protected void onSave() {
	}
}
