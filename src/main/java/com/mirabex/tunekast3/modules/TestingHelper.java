package com.mirabex.tunekast3.modules;

import android.text.TextUtils;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Test hooks. While the Testing module is on, each numbered checkpoint (100 create, 101 resume,
 * 103 pause, 104 finishing, 105 destroy, and the feature codes) is written to the app log, and
 * the features named in the config property testingProperties (comma separated, e.g.
 * "fakeLocation") are on. Test data passes through unchanged.
 */
@Singleton
public class TestingHelper extends ModuleHelper {
	public static final String FEATURE_FAKE_LOCATION = "fakeLocation";

	/**
	 * Static, so the fake location is shared by every instance and stays set after the module
	 * stops.
	 */
	public static String FAKE_LATITUDE;
	public static String FAKE_LONGITUDE;

	private final HashSet<String> features = new HashSet<String>();

	public TestingHelper() {
		super("Testing");
	}

	public static void setFakeLocation(String latitude, String longitude) {
		FAKE_LATITUDE = latitude;
		FAKE_LONGITUDE = longitude;
	}

	@Override
	protected void start(Object... params) {
		// Parameter 1 is the comma-separated feature list. Null or empty enables nothing. Entries
		// are trimmed, so "a, fakeLocation" enables fakeLocation, and the set drops duplicates.
		String properties = (String) params[1];
		if (!TextUtils.isEmpty(properties)) {
			for (String feature : properties.split(",")) {
				features.add(feature.trim());
			}
		}
		report("features " + features);
	}

	public boolean isEnabled(String feature) {
		// False while the module is off, even for a listed feature.
		return isOn() && features.contains(feature);
	}

	public void test(int code, Object... args) {
		if (isOn()) {
			report("test " + code + " " + Arrays.toString(args));
		}
	}

	/**
	 * Always returns the data unchanged, whether the module is on or off. Only its type is logged.
	 */
	public <T> T prepareTestData(int code, T data, Object... args) {
		if (isOn()) {
			report("test data " + code + ": " + (data == null ? "<null>" : data.getClass().getSimpleName()));
		}
		return data;
	}
}
