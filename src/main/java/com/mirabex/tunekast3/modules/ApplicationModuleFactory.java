package com.mirabex.tunekast3.modules;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.LinkedHashMap;

/**
 * Holds the optional modules that config.properties switches on by name. A module is the app's
 * own helper class (no outside SDK); Parse and OneAudience have no helper and are plain
 * {@link ModuleHelper}s that report to the app log. Application removes a module whose
 * initialize fails.
 */
@Singleton
public class ApplicationModuleFactory {

	/** One optional module; initialize gets the values Application read for it. */
	public interface Module {
		void initialize(Object... params);
	}

	@Inject
	private Injector injector;

	private final LinkedHashMap<String, Module> modules = new LinkedHashMap<String, Module>();

	/**
	 * Names are case-sensitive, and an unknown name throws. Adding a name again replaces its
	 * module but keeps its first place in the order.
	 */
	public void addModule(String name) {
		Module module;
		if ("UrbanAirship".equals(name)) {
			module = injector.getInstance(UrbanAirshipHelper.class);
		} else if ("ComScore".equals(name)) {
			module = injector.getInstance(ComScoreHelper.class);
		} else if ("Omniture".equals(name)) {
			module = injector.getInstance(OmnitureHelper.class);
		} else if ("Nielsen".equals(name)) {
			module = injector.getInstance(NielsenHelper.class);
		} else if ("HockeyApp".equals(name)) {
			module = injector.getInstance(HockeyAppHelper.class);
		} else if ("AdIdProvider".equals(name)) {
			module = injector.getInstance(AdIdProviderHelper.class);
		} else if ("Freckle".equals(name)) {
			module = injector.getInstance(FreckleHelper.class);
		} else if ("Testing".equals(name)) {
			module = injector.getInstance(TestingHelper.class);
		} else if ("Parse".equals(name) || "OneAudience".equals(name)) {
			// Each of these gets a new anonymous ModuleHelper that only logs through the base
			// start.
			module = new ModuleHelper(name) {
			};
		} else {
			throw new IllegalArgumentException("unknown module: " + name);
		}
		modules.put(name, module);
	}

	public Module getModule(String name) {
		return modules.get(name);
	}

	public void removeModule(String name) {
		Module module = modules.remove(name);
		// An unknown name is ignored. Switching off silences the helper even where something else
		// still holds it.
		if (module instanceof ModuleHelper) {
			((ModuleHelper) module).switchOff();
		}
	}

	public String listModuleNames() {
		// Names in the order they were first added, for example "ComScore, Nielsen".
		return TextUtils.join(", ", modules.keySet());
	}
}
