package com.mirabex.tunekast3.utils;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Traffic playback state: the station's traffic address, the last traffic page loaded, the report
 * playing (Play All plays the page's reports in turn), the audio to resume after it, and the
 * listeners told when traffic audio starts or stops.
 */
@Singleton
public class TrafficHelper {

	public interface AudioCompleteListener {
		void onNeedUpdate();

		void onAudioStopped(String trafficId, boolean playAll);
	}

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private Provider<AudioServiceController> audioServiceController;

	private final List<AudioCompleteListener> listeners = new ArrayList<AudioCompleteListener>();
	private String trafficUrl;
	private TrafficMaster trafficMaster;
	private String currentTrafficId;
	private boolean playAll;
	private List<TrafficItem> playAllItems = new ArrayList<TrafficItem>();
	private TrafficItem currentPlayAllPlaying;
	private boolean trafficScreen;
	private Object serviceState;
	/**
	 * Bumped by each startPlayAll and by updateRequestGenerator. A response carrying an older
	 * number is treated as stale.
	 */
	private int requestGenerator = 0;

	public void setTrafficUrl(String trafficUrl) {
		this.trafficUrl = trafficUrl;
	}

	/** Keeps the newly loaded page as the current one. */
	public TrafficMaster trafficMasterPostLoad(TrafficMaster master) {
		trafficMaster = master;
		return master;
	}

	public TrafficMaster getTrafficMaster() {
		return trafficMaster;
	}

	public void setPlayAll(boolean playAll) {
		this.playAll = playAll;
		// Turning play-all off also forgets which report it was playing.
		if (!playAll) {
			currentPlayAllPlaying = null;
		}
	}

	public boolean isPlayAll() {
		return playAll;
	}

	public TrafficItem getCurrentPlayAllPlaying() {
		return currentPlayAllPlaying;
	}

	public String getCurrentTrafficId() {
		return currentTrafficId;
	}

	public void setCurrentTrafficId(String currentTrafficId) {
		this.currentTrafficId = currentTrafficId;
	}

	/** Whether a traffic list (the app's or the car's) shows. */
	public void setTrafficScreen(boolean trafficScreen) {
		this.trafficScreen = trafficScreen;
	}

	/** The playback stored when traffic started, to resume after it. */
	public void setServiceState(Object serviceState) {
		this.serviceState = serviceState;
	}

	/**
	 * @return the stored playback to resume now that traffic ended; it is handed out once
	 */
	public Object takeServiceStateToResume() {
		Object state = serviceState;
		serviceState = null;
		return state;
	}

	/** Makes the play-all request still in flight stale. */
	public synchronized void updateRequestGenerator() {
		requestGenerator++;
	}

	private synchronized int getRequestGenerator() {
		return requestGenerator;
	}

	public void registerListener(AudioCompleteListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(AudioCompleteListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Loads the traffic page again, then plays its first report and posts onStarted; the others
	 * follow in turn (playNextOfAll). A page without report audio only tells the listeners to update.
	 */
	public void startPlayAll(final HandlerWrapper handlerWrapper, final Runnable onStarted) {
		updateRequestGenerator();
		// Captured so that the callback can tell whether a later start has superseded this load.
		final int request = getRequestGenerator();
		mirabexHttpUtils.getTrafficMaster(trafficUrl, handlerWrapper, new DataCallback<TrafficMaster>() {
			@Override
			public void onReady(TrafficMaster data) {
				// A stale, null or incomplete load plays nothing; the listeners are still told to
				// update.
				if (request == getRequestGenerator() && data != null && data.getLoadComplete()) {
					trafficMasterPostLoad(data);
					// Works on a copy, so playing the reports does not empty the page kept in
					// trafficMaster.
					playAllItems = new ArrayList<TrafficItem>(data.getItems());
					if (playNextOfAll()) {
						handlerWrapper.post(onStarted);
						return;
					}
				}
				notifyNeedUpdate();
			}

			@Override
			public void onError(Exception exception) {
				notifyNeedUpdate();
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				notifyNeedUpdate();
			}
		});
	}

	/** Plays the next report of Play All that has audio; false when none is left. */
	public boolean playNextOfAll() {
		// Items are removed from the front as they are tried. Items without audio are dropped for
		// good, and each report plays at most once.
		while (!playAllItems.isEmpty()) {
			TrafficItem item = playAllItems.remove(0);
			if (!TextUtils.isEmpty(item.getAudioUrl())) {
				audioServiceController.get().playTraffic(true, item.getId(), item.getAudioUrl());
				currentPlayAllPlaying = item;
				return true;
			}
		}
		return false;
	}

	public void notifyNeedUpdate() {
		for (AudioCompleteListener listener : copyListeners()) {
			listener.onNeedUpdate();
		}
	}

	/** Traffic audio stopped: play-all ends and the listeners are told which report it was. */
	public void audioStopped() {
		boolean wasPlayAll = playAll;
		// Cleared before the listeners run, so they already see play-all off and no current item.
		// wasPlayAll tells them whether it was on.
		setPlayAll(false);
		for (AudioCompleteListener listener : copyListeners()) {
			listener.onAudioStopped(currentTrafficId, wasPlayAll);
		}
	}

	private List<AudioCompleteListener> copyListeners() {
		synchronized (listeners) {
			// Listeners are called on a copy, so one may register or unregister during a
			// notification without a ConcurrentModificationException.
			return new ArrayList<AudioCompleteListener>(listeners);
		}
	}
}
