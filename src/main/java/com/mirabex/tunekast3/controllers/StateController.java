/*
 * Tracks the radio start sequence in two layers: the step states and played or displayed flags
 * live only in memory and are reset by clearOnResume, while the request times, intervals and alarm
 * flags are written to the preferences file by save and read back by load. Each setter of a
 * request time or interval saves at once. The alarm-flag setters don't, so those flags reach
 * storage only with the next save. The isItTime checks compare the time since the last request
 * with the stored interval.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The state of the radio start sequence (breaking news, then the pre-roll audio ad) and the app's
 * start flags. Step states: 0 not requested, 1 requesting, 2 received, 3 failed, 4 playing,
 * 6 finished. The request times (SystemClock.elapsedRealtime) and intervals (ms) and the alarm
 * flags are kept in preferences.
 */
@Singleton
public class StateController {

	private static final String PREFERENCES = "StateController";

	/**
	 * Where prefs() opens the preferences; the constructor and setAppContext both keep an
	 * application context, so every call reaches the same file.
	 */
	private Context appContext;
	private int breakingNewsState = 0;
	private int preRollAudioState = 0;
	private boolean breakingNewsPlayed = false;
	private boolean audioAdPlayed = false;
	private boolean adVideoDisplayed = false;
	/**
	 * With these times and the intervals at 0, both isItTime checks hold, since any
	 * elapsedRealtime minus 0 is at least 0.
	 */
	private long lastRequestBreakingNewsTime = 0;
	private long lastRequestPreRollAudioTime = 0;
	private long requestIntervalForBreakingNews = 0;
	private long requestIntervalForPreRollAudio = 0;
	private boolean calledForAlarm = false;
	private boolean calledForPreAlarm = false;

	@Inject
	public StateController(Application application) {
		appContext = application;
	}

	public void setAppContext(Context context) {
		appContext = context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Restores only the persisted values; the in-memory step states and flags keep what they had.
	 * The breaking-news time goes through loadBreakingNewsLastPlayed, which can also be called
	 * alone to re-read just that time.
	 */
	public void load() {
		SharedPreferences prefs = prefs();
		loadBreakingNewsLastPlayed();
		lastRequestPreRollAudioTime = prefs.getLong("lastRequestPreRollAudioTime", 0);
		requestIntervalForBreakingNews = prefs.getLong("requestIntervalForBreakingNews", 0);
		requestIntervalForPreRollAudio = prefs.getLong("requestIntervalForPreRollAudio", 0);
		calledForAlarm = prefs.getBoolean("calledForAlarm", false);
		calledForPreAlarm = prefs.getBoolean("calledForPreAlarm", false);
	}

	public void loadBreakingNewsLastPlayed() {
		lastRequestBreakingNewsTime = prefs().getLong("lastRequestBreakingNewsTime", 0);
	}

	/**
	 * Writes all six persisted values in one synchronous commit, so a change to only the alarm
	 * flags still rewrites the times and intervals held in memory.
	 */
	public void save() {
		prefs().edit()
				.putLong("lastRequestBreakingNewsTime", lastRequestBreakingNewsTime)
				.putLong("lastRequestPreRollAudioTime", lastRequestPreRollAudioTime)
				.putLong("requestIntervalForBreakingNews", requestIntervalForBreakingNews)
				.putLong("requestIntervalForPreRollAudio", requestIntervalForPreRollAudio)
				.putBoolean("calledForAlarm", calledForAlarm)
				.putBoolean("calledForPreAlarm", calledForPreAlarm)
				.commit();
	}

	/** Makes the next play run breaking news and the pre-roll audio again. */
	public void clearOnResume() {
		// Leaves audioAdPlayed, the request times, the intervals and the alarm flags as they are.
		breakingNewsState = 0;
		preRollAudioState = 0;
		breakingNewsPlayed = false;
		adVideoDisplayed = false;
	}

	public int getBreakingNewsState() {
		return breakingNewsState;
	}

	public void setBreakingNewsState(int breakingNewsState) {
		this.breakingNewsState = breakingNewsState;
	}

	public int getPreRollAudioState() {
		return preRollAudioState;
	}

	public void setPreRollAudioState(int preRollAudioState) {
		this.preRollAudioState = preRollAudioState;
	}

	public boolean isProcessingBreakingNews() {
		// States 1, 2 and 4 count as in progress; 0, 3 and 6 don't, so a step that failed or
		// finished no longer counts.
		return breakingNewsState == 1 || breakingNewsState == 2 || breakingNewsState == 4;
	}

	public boolean isProcessingPreRollAudio() {
		return preRollAudioState == 1 || preRollAudioState == 2 || preRollAudioState == 4;
	}

	public boolean isBreakingNewsPlayed() {
		return breakingNewsPlayed;
	}

	public void setBreakingNewsPlayed(boolean breakingNewsPlayed) {
		this.breakingNewsPlayed = breakingNewsPlayed;
	}

	public void setAudioAdPlayed(boolean audioAdPlayed) {
		this.audioAdPlayed = audioAdPlayed;
	}

	/** The pre-roll video ad that started (setAudioAdPlayed(true)) was shown to its end. */
	public void onAdVideoDisplayed() {
		adVideoDisplayed = true;
	}

	public boolean isAdVideoDisplayed() {
		// Both flags are needed; clearOnResume resets only adVideoDisplayed, so audioAdPlayed
		// keeps its value across resumes.
		return adVideoDisplayed && audioAdPlayed;
	}

	public long getLastRequestBreakingNewsTime() {
		return lastRequestBreakingNewsTime;
	}

	public void setLastRequestBreakingNewsTime(long time) {
		lastRequestBreakingNewsTime = time;
		save();
	}

	public long getLastRequestPreRollAudioTime() {
		return lastRequestPreRollAudioTime;
	}

	public void setLastRequestPreRollAudioTime(long time) {
		lastRequestPreRollAudioTime = time;
		save();
	}

	public long getRequestIntervalForBreakingNews() {
		return requestIntervalForBreakingNews;
	}

	public void setUpdateIntervalForBreakingNews(long interval) {
		requestIntervalForBreakingNews = interval;
		save();
	}

	public long getRequestIntervalForPreRollAudio() {
		return requestIntervalForPreRollAudio;
	}

	public void setUpdateIntervalForPreRollAudio(long interval) {
		requestIntervalForPreRollAudio = interval;
		save();
	}

	public boolean isItTimeToBreakingNews() {
		// Example: last request at 10000 ms with an interval of 60000 ms: at 50000 the gap is
		// 40000, so false; at 70000 it is 60000, so true.
		return SystemClock.elapsedRealtime() - lastRequestBreakingNewsTime >= requestIntervalForBreakingNews;
	}

	public boolean isItTimeToPreRollAudio() {
		return SystemClock.elapsedRealtime() - lastRequestPreRollAudioTime >= requestIntervalForPreRollAudio;
	}

	public boolean isStartedForAlarm() {
		return calledForAlarm;
	}

	public void setCalledForAlarm(boolean calledForAlarm) {
		this.calledForAlarm = calledForAlarm;
	}

	public boolean isCalledForPreAlarm() {
		return calledForPreAlarm;
	}

	public void setCalledForPreAlarm(boolean calledForPreAlarm) {
		this.calledForPreAlarm = calledForPreAlarm;
	}
}
