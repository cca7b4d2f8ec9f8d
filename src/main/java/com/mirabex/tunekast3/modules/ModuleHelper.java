package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Base of the module helpers. A helper is on only after its module was initialized; while off
 * its calls do nothing. What a module does is reported to the app log.
 */
public class ModuleHelper implements ApplicationModuleFactory.Module {
	private final String name;
	private boolean on;

	protected ModuleHelper(String name) {
		this.name = name;
	}

	@Override
	public void initialize(Object... params) {
		// start runs before on is set, so if it throws, the module stays off and "module on" is
		// never logged.
		start(params);
		on = true;
		report("module on");
	}

	/** Takes the module's settings; a failure here leaves the module off. */
	protected void start(Object... params) {
		report("started with " + params.length + " settings");
	}

	void switchOff() {
		// Once off, a helper comes back on only through another initialize.
		on = false;
	}

	protected boolean isOn() {
		return on;
	}

	protected void report(String text) {
		LogFactory.get().i(getClass(), name + ": " + text);
	}
}
