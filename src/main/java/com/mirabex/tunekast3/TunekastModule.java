/*
 * Binds the image decoder and the named AtlasCache instances. "carousel" gets its own subclass,
 * and each other name gets a plain AtlasCache. Each named binding is its own singleton.
 */
package com.mirabex.tunekast3;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.atlas.CarouselAtlasCache;

/**
 * The app's bindings, read by RoboGuice from the roboguice_modules array.
 */
public class TunekastModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		bind(ImageDecoder.class).to(TunekastImageDecoder.class);
		bind(AtlasCache.class).annotatedWith(Names.named("carousel")).to(CarouselAtlasCache.class).in(Singleton.class);
		bindNamedCache("titles");
		bindNamedCache("head_titles");
		bindNamedCache("current_master");
		bindNamedCache("podcasts_playlist");
	}

	private void bindNamedCache(String name)
	{
		// Singleton scope applies per binding key, so "titles" and "head_titles" inject two
		// different cache instances.
		bind(AtlasCache.class).annotatedWith(Names.named(name)).to(AtlasCache.class).in(Singleton.class);
	}
}
