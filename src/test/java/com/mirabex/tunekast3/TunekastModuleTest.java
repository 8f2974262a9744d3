package com.mirabex.tunekast3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.atlas.CarouselAtlasCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class TunekastModuleTest {

	@Test
	public void roboGuiceReadsTheModuleFromTheResources() {
		assertArrayEquals(new String[]{TunekastModule.class.getName()},
				RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.roboguice_modules));
	}

	@Test
	public void namedCachesAreSharedAndTheCarouselHasItsOwnKind() {
		Injector injector = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication());
		Key<AtlasCache> titles = Key.get(AtlasCache.class, Names.named("titles"));
		assertSame(injector.getInstance(titles), injector.getInstance(titles));
		assertNotSame(injector.getInstance(titles), injector.getInstance(Key.get(AtlasCache.class, Names.named("head_titles"))));
		assertNotSame(injector.getInstance(AtlasCache.class), injector.getInstance(AtlasCache.class));
		assertTrue(injector.getInstance(Key.get(AtlasCache.class, Names.named("carousel"))) instanceof CarouselAtlasCache);
		assertTrue(injector.getInstance(ImageDecoder.class) instanceof TunekastImageDecoder);
	}
}
