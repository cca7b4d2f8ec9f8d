package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's build-time properties, read once from the asset config.properties.
 */
@Singleton
public class Config {
	public static final String CONFIG_FILE = "config.properties";

	private final Properties properties = new Properties();

	@Inject
	public Config(Application application) {
		try {
			InputStream in = application.getAssets().open(CONFIG_FILE);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogFactory.get().e(Config.class, "Can`t read " + CONFIG_FILE, e);
		}
	}

	/**
	 * @return the value, or null when the property is absent
	 */
	public String getProperty(String name) {
		return properties.getProperty(name);
	}
}
