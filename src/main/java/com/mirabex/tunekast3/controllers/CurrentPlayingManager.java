/*
 * Loads and publishes the "now playing" data of the main screen. start shows the stored start
 * master, loads at once, then reloads every 30 seconds. Each published master becomes lastLoaded
 * and is posted to every listener through the screen's handler. A generation counter ties each
 * poll chain and each request to one start; stop and the next start raise it, so older chains stop
 * and older results are dropped. stop saves lastLoaded so it can be shown again later.
 */
package com.mirabex.tunekast3.controllers;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Keeps the "now playing" data (the current master) of the main screen loaded: from the stored
 * one at start, then polled from the page's layout poll address while started, and the breaking
 * news item while news plays. Listeners get each new current master on the UI thread.
 */
public class CurrentPlayingManager {

	/**
	 * Delay in milliseconds between two loads of one poll chain.
	 */
	private static final long POLL_PERIOD = 30000;

	/** What the manager needs from the main screen. */
	public static class MainActivityAdapter {
		private final MainActivity activity;

		public MainActivityAdapter(MainActivity activity) {
			this.activity = activity;
		}

		private HandlerWrapper getHandlerWrapper() {
			return activity.getHandlerWrapper();
		}

		private CurrentMaster getStartCurrentMaster() {
			return activity.getStartCurrentMaster();
		}

		private String getPollUrl() {
			return activity.getStorageDAO().restoreData(PageMaster.class).getLayoutPollUrl();
		}

		private void save(CurrentMaster currentMaster) {
			activity.getStorageDAO().backupData(CurrentMaster.class, currentMaster);
		}
	}

	private final MainActivityAdapter adapter;
	private final MirabexHttpUtils mirabexHttpUtils;
	private final List<RunnableWithParams<CurrentMaster>> listeners = new ArrayList<RunnableWithParams<CurrentMaster>>();
	private CurrentMaster lastLoaded;
	private boolean started = false;
	/**
	 * Raised by each start and stop; a poll chain or request only acts while its number still
	 * matches.
	 */
	private int generation = 0;

	public CurrentPlayingManager(MainActivityAdapter adapter) {
		this.adapter = adapter;
		this.mirabexHttpUtils = RoboGuice.getInjector(adapter.activity).getInstance(MirabexHttpUtils.class);
	}

	public void registerListener(RunnableWithParams<CurrentMaster> listener) {
		listeners.add(listener);
	}

	public CurrentMaster getLastLoaded() {
		return lastLoaded;
	}

	public void start() {
		if (!started) {
			started = true;
			// The stored start master is published only when nothing was loaded yet, so a restart
			// keeps the newer data.
			if (lastLoaded == null && adapter.getStartCurrentMaster() != null) {
				publish(adapter.getStartCurrentMaster());
			}
			generation++;
			load();
			schedulePoll(generation);
		}
	}

	private void schedulePoll(final int chain) {
		adapter.getHandlerWrapper().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Example: start (1), stop (2), start (3): the runnable of chain 1 sees 1 ≠ 3 and
				// does not reschedule, so only chain 3 goes on polling.
				if (started && chain == generation) {
					load();
					schedulePoll(chain);
				}
			}
		}, POLL_PERIOD);
	}

	/** Stops polling and keeps the last current master for the next start. */
	public void stop() {
		started = false;
		// Makes pending callbacks of loads already sent fail the generation check, so nothing is
		// published after stop.
		generation++;
		if (lastLoaded != null) {
			adapter.save(lastLoaded);
		}
	}

	public void requestRefresh() {
		// An extra load outside the poll schedule; it does not move the next poll.
		if (started) {
			load();
		}
	}

	/** Shows the breaking news item (its JSON data) as what plays now. */
	public void showBreakingNews(String newsJson) {
		try {
			JSONObject json = new JSONObject(newsJson);
			json.put("breakingNews", true);
			CurrentMaster news = new CurrentMaster();
			// The parsed item is the only one of a new master; it is published at once, and the
			// next loaded master replaces it.
			news.getCurrentMasterItems().add(ParserFactory.fromJson(json.toString(), CurrentMasterItem.class));
			publish(news);
		} catch (Exception e) {
			LogFactory.get().e(CurrentPlayingManager.class, "Can`t show breaking news " + newsJson, e);
		}
	}

	private void load() {
		// Captured now so that a reply arriving after stop or restart is ignored; a null reply is
		// ignored too.
		final int request = generation;
		mirabexHttpUtils.getCurrentMaster(adapter.getPollUrl(), adapter.getHandlerWrapper(), new DataCallback<CurrentMaster>() {
			@Override
			public void onReady(CurrentMaster data) {
				if (request == generation && data != null) {
					publish(data);
				}
			}

			@Override
			public void onError(Exception exception) {
				// Errors and timeouts are only logged; lastLoaded stays, and the poll chain keeps
				// running.
				LogFactory.get().e(CurrentPlayingManager.class, "Can`t load the current master", exception);
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().e(CurrentPlayingManager.class, "Current master timeout", exception);
			}
		});
	}

	private void publish(CurrentMaster currentMaster) {
		lastLoaded = currentMaster;
		// Iterates over a copy, so a listener registered while this loop runs does not disturb it.
		for (RunnableWithParams<CurrentMaster> listener : new ArrayList<RunnableWithParams<CurrentMaster>>(listeners)) {
			listener.setParam(currentMaster);
			adapter.getHandlerWrapper().post(listener);
		}
	}
}
