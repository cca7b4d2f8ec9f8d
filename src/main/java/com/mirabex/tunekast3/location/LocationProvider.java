package com.mirabex.tunekast3.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.activities.BaseActivity;

/**
 * The device location: updates from the GPS and network providers while the app is in front
 * (restart / stopUpdate), and the newest fix as a LocationPair.
 */
@Singleton
public class LocationProvider implements LocationListener {

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
	/**
	 * At most one update per provider every 60 s, and only after a 100 m move.
	 */
	private static final long UPDATE_INTERVAL = 60000;
	private static final float UPDATE_DISTANCE = 100;

	public static class RequestResult {
		public static final int OK = 0;
		public static final int DISABLED = 1;
		public static final int ASKED_TO_ENABLE = 2;
		public static final int NO_LOCATION = 3;

		public int result;

		public RequestResult(int result) {
			this.result = result;
		}
	}

	private final Context context;
	private final LocationManager locationManager;
	/**
	 * Written by the main-looper callbacks and read from any thread.
	 */
	private volatile Location latest;

	@Inject
	public LocationProvider(Application application) {
		context = application;
		locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean canGetLocation() {
		// Either provider being on is enough.
		return hasPermission() && (locationManager.isProviderEnabled(PROVIDERS[0]) || locationManager.isProviderEnabled(PROVIDERS[1]));
	}

	public void restart() {
		// Removes this listener from every provider first, so only providers that are on now stay
		// registered.
		stopUpdate();
		if (hasPermission()) {
			for (String provider : PROVIDERS) {
				if (locationManager.isProviderEnabled(provider)) {
					// Callbacks arrive on the main looper whatever thread calls restart.
					locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this, Looper.getMainLooper());
				}
			}
		}
	}

	public void stopUpdate() {
		locationManager.removeUpdates(this);
	}

	/**
	 * @return the newest fix (from the updates, else the providers' last known one), or null
	 */
	public LocationPair getLatestLocationPair() {
		Location location = latest;
		// latest is never cleared, so once an update has arrived it wins over last-known fixes,
		// even newer ones.
		if (location == null && hasPermission()) {
			for (String provider : PROVIDERS) {
				Location known = locationManager.getLastKnownLocation(provider);
				// Between the two providers, the fix with the later time wins.
				if (known != null && (location == null || known.getTime() > location.getTime())) {
					location = known;
				}
			}
		}
		return location == null ? null : new LocationPair(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Runs onResult with the result: OK when a fix is there, NO_LOCATION when none is. Without the
	 * location permission it first asks for it (message is the hint; refused gives NO_LOCATION).
	 * When location is off it asks the user (title, message) to turn it on in the settings and gives
	 * ASKED_TO_ENABLE, or gives NO_LOCATION without asking.
	 */
	public void getLastLocation(final Activity activity, final String title, final String message, final boolean askToEnable,
			final RunnableWithParams<RequestResult> onResult) {
		// activity must be a BaseActivity. Once the permission is granted, updates start and the
		// whole request runs again, re-checking everything.
		if (!hasPermission()) {
			((BaseActivity) activity).permission(BaseActivity.SHOW_PERMISSION_HINT_IF_NEED, Manifest.permission.ACCESS_FINE_LOCATION,
					title, message, new RunnableWithParams<Integer>() {
						@Override
						public void run() {
							if (getParam() == BaseActivity.RequestAndType.GRANTED) {
								restart();
								getLastLocation(activity, title, message, askToEnable, onResult);
							} else {
								onResult.setParam(new RequestResult(RequestResult.NO_LOCATION));
								onResult.run();
							}
						}
					});
			// The result comes later from the permission callback, not before this returns.
			return;
		}
		int result;
		if (!canGetLocation()) {
			if (askToEnable) {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				// Given right after the dialog is shown, before the user answers it or changes any
				// setting.
				result = RequestResult.ASKED_TO_ENABLE;
			} else {
				result = RequestResult.NO_LOCATION;
			}
		} else {
			// Location can be on while no fix exists yet; that gives NO_LOCATION.
			result = getLatestLocationPair() != null ? RequestResult.OK : RequestResult.NO_LOCATION;
		}
		onResult.setParam(new RequestResult(result));
		onResult.run();
	}

	@Override
	public void onLocationChanged(Location location) {
		latest = location;
	}

	private boolean hasPermission() {
		// Either fine or coarse permission counts.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
