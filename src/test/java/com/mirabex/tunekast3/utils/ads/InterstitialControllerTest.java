/*
 * Checks when InterstitialController considers an interstitial due, using explicit times rather
 * than a running timer. setUp sets a 60 s poll period and a 10 s first delay, starts and at once
 * stops the poll timer, and records the start time. One test expects the first ad after the delay.
 * It passes a stub activity that runs ad requests at once and counts them, fires one tick, and
 * then expects the next ad a full period later. The other covers the skip-after-video flag and a
 * zero period.
 */
package com.mirabex.tunekast3.utils.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest
{
	private InterstitialController controller;
	private long start;

	@Before
	public void setUp()
	{
		controller = new InterstitialController();
		controller.context = RuntimeEnvironment.getApplication();
		controller.prefs().adInterstitialPool().set(60L);
		controller.prefs().adInterstitialShowDelay().set(10L);
		// The timer is stopped right away; the tests drive the controller only through
		// isInterstitialDue and onPollTick with chosen times.
		controller.startPollTimer(false, false);
		controller.stopPollTimer();
		start = System.currentTimeMillis();
	}

	@Test
	public void firstInterstitialComesAfterTheDelayThenEveryPollPeriod()
	{
		// At 5 s the 10 s delay has not passed; at 11 s it has.
		assertFalse(controller.isInterstitialDue(start + 5000));
		assertTrue(controller.isInterstitialDue(start + 11000));

		final List<String> requests = new ArrayList<String>();
		controller.setCurrentActivity(new WithInterstitialRequest()
		{
			@Override
			public void requestAdInterstitial(String sectionName, String place)
			{
				requests.add(sectionName + "/" + place);
			}

			@Override
			public void addAdRequest(Runnable runnable)
			{
				runnable.run();
			}

			@Override
			public Activity asActivity()
			{
				return new Activity();
			}
		});
		controller.onPollTick(start + 11000);
		assertEquals(1, requests.size());

		// After the request at 11 s, 40 s is within the 60 s period and 72 s (11 + 60 + 1) is past
		// it.
		assertFalse(controller.isInterstitialDue(start + 40000));
		assertTrue(controller.isInterstitialDue(start + 72000));
	}

	@Test
	public void noInterstitialWithoutPollPeriodOrRightAfterAnAdVideoWhenSkipIsSet()
	{
		// With skip-after-video set and an ad video just flagged, the due time at 11 s is skipped.
		controller.prefs().skipInterstitialAfterVideo().set(true);
		controller.prefs().showAdVideo().set();
		assertFalse(controller.isInterstitialDue(start + 11000));

		// The tick is expected to clear the video flag, after which the ad is due again at 72 s.
		controller.onPollTick(start + 11000);
		assertFalse(controller.prefs().showAdVideo().get());
		assertTrue(controller.isInterstitialDue(start + 72000));

		// A poll period of 0 means no interstitial is ever due, however late.
		controller.prefs().adInterstitialPool().set(0L);
		assertFalse(controller.isInterstitialDue(start + 1000000));
	}
}
