/*
 * Checks PodcastEpisode pages: pre-roll video data exists only when a site id and library type are
 * set, and copyFrom carries over the episodes, next-page URL and end-of-list flag. It also checks
 * the stateName labels and that Episode equality ignores a differing audio URL.
 */
package com.mirabex.tunekast3.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest
{
	@Test
	public void preRollVideoDataOnlyWhenConfigured()
	{
		PodcastEpisode page = new PodcastEpisode();
		// A fresh page has no pre-roll settings, so no data is extracted.
		assertNull(page.extractPreRollVideoData());

		page.setPreRollVideoSiteId("site");
		page.setPreRollVideoLibType("admarvel");
		AdInterstitialData data = page.extractPreRollVideoData();
		assertEquals("site", data.getSiteId());
		assertEquals("admarvel", data.getAdLibType());
		// The extracted data already reports its loading as complete.
		assertTrue(data.isLoadComplete());
	}

	@Test
	public void copyTakesTheNextPage()
	{
		PodcastEpisode next = new PodcastEpisode();
		next.getEpisodes().add(new Episode());
		next.setNextListUrl("http://127.0.0.1/episodes?page=3");
		next.setEol(true);
		PodcastEpisode page = new PodcastEpisode();
		page.copyFrom(next);

		assertEquals(1, page.getSize());
		assertEquals("http://127.0.0.1/episodes?page=3", page.getNextListUrl());
		assertTrue(page.isEol());
		// State 0 is labelled "BOTH" and state 1 "ONE".
		assertEquals("BOTH", PodcastEpisode.stateName(0));
		assertEquals("ONE", PodcastEpisode.stateName(1));
	}

	@Test
	public void episodesFromTwoDocumentsAreTheSameById()
	{
		Episode chosen = new Episode();
		chosen.setId("e7");
		Episode listed = new Episode();
		listed.setId("e7");
		listed.setAudioUrl("http://127.0.0.1/e7.mp3");
		Episode other = new Episode();
		other.setId("e8");

		// One episode has an audio URL and the other none, yet equals and hashCode agree because
		// the ids match.
		assertEquals(chosen, listed);
		assertEquals(chosen.hashCode(), listed.hashCode());
		assertTrue(!chosen.equals(other));
	}
}
