package com.mirabex.tunekast3.auto.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.utils.Pair;

import org.junit.Test;

import java.util.ArrayList;

public class PodcastsMediaItemControllerTest
{
	@Test
	public void mediaIdsCarryThePodcastEpisodeAndStation()
	{
		String episode = PodcastsMediaItemController.episodeMediaId("show-1", "ep:7");
		assertEquals("podcast_episode-show-1:ep:7", episode);
		assertEquals("show-1", PodcastsMediaItemController.extractPodcastId("podcast-show-1"));
		assertNull(PodcastsMediaItemController.extractEpisodeId("podcast-show1"));
		assertEquals("show1", PodcastsMediaItemController.extractPodcastId("podcast_episode-show1:e2"));
		assertEquals("e2", PodcastsMediaItemController.extractEpisodeId("podcast_episode-show1:e2"));
		assertEquals("42", PodcastsMediaItemController.extractMultistationId("start_multistation-42"));
		assertNull(PodcastsMediaItemController.extractPodcastId("podcast"));
	}

	@Test
	public void searchScoresPreferTheExactTitle()
	{
		assertEquals(1f, MediaItemController.matchScore("Morning Talk", "morning talk"), 0);
		float part = MediaItemController.matchScore("talk", "Morning talk");
		assertTrue(part > 0.5f && part < 1f);
		assertTrue(MediaItemController.matchScore("talk show", "Morning talk") < part);
		assertEquals(0f, MediaItemController.matchScore("news", "Morning talk"), 0);
		ArrayList<Pair<Float, String>> results = new ArrayList<Pair<Float, String>>();
		MediaItemController.putIfMatches(results, "news", "Morning talk", "x");
		assertTrue(results.isEmpty());
	}
}
