package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.google.inject.Singleton;

/**
 * The alarm intro: the station's intro audio played before the alarm sounds.
 */
@Singleton
public class AlarmIntroHelper {

	public interface AlarmIntroListener {
		void onError();

		void onComplete();
	}

	/** @return the chosen station's alarm intro address; empty when it has none */
	public String getAlarmIntroUrl(Context context) {
		String url = StationLoaderHelper.getAlarmIntroUrl(context);
		// Callers never get null: a station without an intro address yields the empty string.
		return url != null ? url : "";
	}
}
