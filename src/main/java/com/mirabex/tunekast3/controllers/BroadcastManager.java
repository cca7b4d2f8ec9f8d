/*
 * Keeps broadcast receivers in groups keyed by a name, so an owner can pause, resume or drop all
 * of its receivers with one call. Each registration is kept as an Entry that holds the filter and
 * the receiver instance actually registered. unregister is given that same instance later. Every
 * method that changes the map is synchronized, so calls from more than one thread do not
 * interleave.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups of broadcast receivers by owner (an activity or a service): a group's receivers are
 * registered on LocalBroadcastManager together, stopped and started again together (pause and
 * resume) and dropped together. The receivers of an activity's group get the activity as their
 * context. The result broadcasts of the system (a PendingIntent's, such as "sms_sent", whose
 * receiver reads getResultCode) are registered on the application instead.
 */
@Singleton
public class BroadcastManager {

	/**
	 * Actions whose filters are registered on the application, not on LocalBroadcastManager.
	 */
	private static final List<String> RESULT_ACTIONS = Arrays.asList("sms_sent");

	public interface BroadcastGroupAdapter {
		String getName();
	}

	public static class ActivityBroadcastGroupAdapter implements BroadcastGroupAdapter {
		private final Activity activity;

		public ActivityBroadcastGroupAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public String getName() {
			// The identity hash code keeps two live instances of one activity class in separate
			// groups.
			return activity.getClass().getName() + "@" + System.identityHashCode(activity);
		}
	}

	private static class Entry {
		private final IntentFilter filter;
		private final BroadcastReceiver registered;

		private Entry(IntentFilter filter, BroadcastReceiver registered) {
			this.filter = filter;
			this.registered = registered;
		}
	}

	private static class Group {
		private final List<Entry> entries = new ArrayList<Entry>();
		/**
		 * A new group is started, so receivers added to it are registered at once.
		 */
		private boolean started = true;
	}

	private final Application application;
	private final Map<String, Group> groups = new HashMap<String, Group>();

	@Inject
	public BroadcastManager(Application application) {
		this.application = application;
	}

	/**
	 * Ensures the group exists without registering anything; repeated calls keep the same group.
	 */
	public synchronized void getOrCreateGroup(BroadcastGroupAdapter adapter) {
		group(adapter);
	}

	/**
	 * Not synchronized itself; callers are the synchronized public methods.
	 */
	private Group group(BroadcastGroupAdapter adapter) {
		Group group = groups.get(adapter.getName());
		if (group == null) {
			group = new Group();
			groups.put(adapter.getName(), group);
		}
		return group;
	}

	public void getAndRegister(BroadcastGroupAdapter adapter, BroadcastReceiver receiver, String action) {
		getAndRegister(adapter, receiver, new IntentFilter(action));
	}

	/** Adds the receiver to the group, registered at once unless the group is stopped. */
	public synchronized void getAndRegister(BroadcastGroupAdapter adapter, final BroadcastReceiver receiver, IntentFilter filter) {
		BroadcastReceiver registered = receiver;
		// Only local broadcasts of activity groups get the wrapper; a result filter keeps the
		// original receiver.
		if (adapter instanceof ActivityBroadcastGroupAdapter && !isResultFilter(filter)) {
			final Activity activity = ((ActivityBroadcastGroupAdapter) adapter).activity;
			registered = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The context passed in by the broadcast system is replaced by the activity.
					receiver.onReceive(activity, intent);
				}
			};
		}
		// The entry stores the wrapper, so unregister removes the same instance that register
		// added.
		Entry entry = new Entry(filter, registered);
		Group group = group(adapter);
		group.entries.add(entry);
		if (group.started) {
			register(entry);
		}
	}

	public synchronized void startReceivers(BroadcastGroupAdapter adapter) {
		Group group = group(adapter);
		// Runs only when the group is stopped, so a repeated call registers nothing twice.
		if (!group.started) {
			group.started = true;
			for (Entry entry : group.entries) {
				register(entry);
			}
		}
	}

	public synchronized void stopReceivers(BroadcastGroupAdapter adapter) {
		Group group = group(adapter);
		if (group.started) {
			group.started = false;
			for (Entry entry : group.entries) {
				unregister(entry);
			}
		}
	}

	public synchronized void removeGroup(BroadcastGroupAdapter adapter) {
		// Unregisters before the map forgets the entries; otherwise they could no longer be
		// unregistered.
		stopReceivers(adapter);
		groups.remove(adapter.getName());
	}

	private boolean isResultFilter(IntentFilter filter) {
		// A filter with "sms_sent" among several actions counts as a result filter as a whole.
		for (int i = 0; i < filter.countActions(); i++) {
			if (RESULT_ACTIONS.contains(filter.getAction(i))) {
				return true;
			}
		}
		return false;
	}

	private void register(Entry entry) {
		if (isResultFilter(entry.filter)) {
			application.registerReceiver(entry.registered, entry.filter);
		} else {
			LocalBroadcastManager.getInstance(application).registerReceiver(entry.registered, entry.filter);
		}
	}

	private void unregister(Entry entry) {
		if (isResultFilter(entry.filter)) {
			application.unregisterReceiver(entry.registered);
		} else {
			LocalBroadcastManager.getInstance(application).unregisterReceiver(entry.registered);
		}
	}
}
