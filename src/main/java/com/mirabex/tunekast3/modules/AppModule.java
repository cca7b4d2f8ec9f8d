package com.mirabex.tunekast3.modules;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

/**
 * The app's Guice module, named in the string-array roboguice_modules: one image cache per
 * screen area, each an app-wide instance of its own.
 */
public class AppModule extends AbstractModule {

	@Override
	protected void configure() {
		bindAtlasCache("podcasts_playlist");
		bindAtlasCache("current_master");
		bindAtlasCache("titles");
	}

	private void bindAtlasCache(String name) {
		// Each name is its own singleton key, so each area gets one cache that no other area
		// shares.
		bind(AtlasCache.class).annotatedWith(Names.named(name)).to(AtlasCache.class).in(Singleton.class);
	}
}
