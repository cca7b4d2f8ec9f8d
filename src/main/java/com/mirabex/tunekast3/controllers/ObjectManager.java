package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app-wide managed objects by name (0 the audio controller, 1 the vertical main list, 2 the
 * player UI controller): each is configured and initialized once, until it is disposed or the
 * manager is finalized.
 */
@Singleton
public class ObjectManager {

	public interface ManagedObject {
		boolean isInitialized();

		void configure(Context applicationContext, Object sharedObject);

		void initialize(Context applicationContext, int level);

		void dispose();

		int getName();
	}

	private final Map<Integer, ManagedObject> objects = new HashMap<Integer, ManagedObject>();
	private final Set<Integer> prepared = new HashSet<Integer>();

	/**
	 * Registers the object and, unless it is already up, configures it with the shared object and
	 * initializes it for the level.
	 */
	public synchronized void prepare(Context context, ManagedObject object, Object sharedObject, int level) {
		int name = object.getName();
		objects.put(name, object);
		// The new object has already replaced any earlier one under this name, so this check asks
		// the new object whether it is up. A second prepare of an object that is up leaves it as
		// it is.
		if (!isInitialized(name)) {
			object.configure(context, sharedObject);
			object.initialize(context, level);
			prepared.add(name);
		}
	}

	public synchronized Object get(int name) {
		return objects.get(name);
	}

	public synchronized boolean isInitialized(int name) {
		ManagedObject object = objects.get(name);
		// Up means prepared here and reporting itself initialized; an object initialized outside
		// prepare does not count.
		return prepared.contains(name) && object != null && object.isInitialized();
	}

	/** Disposes every object that is up. */
	public synchronized void finalization() {
		// Loops over a copy, so a dispose that changes the registry cannot break the iteration.
		for (ManagedObject object : new ArrayList<ManagedObject>(objects.values())) {
			if (isInitialized(object.getName())) {
				object.dispose();
			}
		}
		// Objects stay registered; with prepared empty, isInitialized is false for all, so the
		// next prepare configures and initializes them again.
		prepared.clear();
	}
}
