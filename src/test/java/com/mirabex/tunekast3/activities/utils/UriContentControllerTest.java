/*
 * Exercises how UriContentController resolves menu addresses against a plain Robolectric activity.
 * The tests check that a bare number is rewritten to an SMS address, that tel: starts the dialer,
 * that web addresses open a screen with the address as an extra, and the cases in which resolution
 * returns false. Each use starts from clear(), which returns the controller so that its settings
 * can be chained.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UriContentControllerTest
{
	private Activity activity;
	private UriContentController menuResolver;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Activity.class and "content_url" name the screen and the extra used for web addresses,
		// as the http test reads back.
		menuResolver = new UriContentController(true, true, false, Activity.class, "content_url", null, null, null, null);
	}

	@Test
	public void bareNumberBecomesAMessageWhenSmsIsForced()
	{
		// With justReslobeUrl(true) the resolver only rewrites the address: "555-0100" becomes
		// smsto:5550100 with the dash dropped, and no activity is started.
		menuResolver.clear().fourceUseSms(true).justReslobeUrl(true);
		assertTrue(menuResolver.resloverUrl("555-0100", activity));
		assertEquals("smsto:5550100", menuResolver.getReslovedUrl());
		assertTrue(menuResolver.isSmsHandled());
		assertFalse(menuResolver.isTelHandled());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void telUrlOpensTheDialer()
	{
		assertTrue(menuResolver.clear().resloverUrl("tel:5550100", activity));
		assertTrue(menuResolver.isTelHandled());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:5550100", started.getDataString());
	}

	@Test
	public void httpOpensTheWebScreenOrIsLeftToTheWebView()
	{
		assertTrue(menuResolver.clear().resloverUrl("http://127.0.0.1/page.html", activity));
		assertEquals("http://127.0.0.1/page.html", shadowOf(activity).getNextStartedActivity().getStringExtra("content_url"));

		// This resolver is built with the flags reversed and no target screen. It returns false
		// for the same http address, leaving it for the caller's WebView to load.
		UriContentController webViewResolver = new UriContentController(false, false, true, null, null, null, null, null,
				null);
		assertFalse(webViewResolver.resloverUrl("http://127.0.0.1/page.html", activity));
		// With opening unknown addresses turned off, a market: address also resolves to false.
		assertFalse(menuResolver.clear().setOpenUnknownUrls(false).resloverUrl("market://details?id=x", activity));
	}
}
