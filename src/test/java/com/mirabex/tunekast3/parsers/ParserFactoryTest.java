/*
 * Checks DownloadItemParser's JSON round trip. A DownloadItem with a nested Episode and ad data is
 * serialized, the text is parsed back, and each field is compared. It also checks that the factory
 * gives out a parser per model class. parse returns null for text that is not JSON, for null and
 * for a non-numeric number, but skips an empty number and keeps the rest.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParserFactoryTest
{
	@Test
	public void downloadItemPassedAsJsonComesBackWithItsEpisodeAndAdData()
	{
		Episode episode = new Episode();
		episode.setId("show1-2");
		episode.setEpisodeTitle("Evening talk");
		AdInterstitialData ad = new AdInterstitialData();
		ad.setSiteId("site-3");
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		item.setPodcastName("Show 1");
		item.setPodcastPreRollAudioVideoState(2);
		item.setAdInterstitialData(ad);

		ParserFactory factory = new ParserFactory();
		DownloadItemParser parser = (DownloadItemParser) factory.getParser(DownloadItem.class);
		// serialize takes null as its second argument, and toString gives the JSON text that parse
		// reads back.
		DownloadItem read = parser.parse(parser.serialize(item, null).toString());

		// The episode title is checked separately because Episode equality does not look at it.
		assertEquals(episode, read.getEpisode());
		assertEquals("Evening talk", read.getEpisode().getEpisodeTitle());
		assertEquals("Show 1", read.getPodcastName());
		assertEquals(2, read.getPodcastPreRollAudioVideoState());
		assertEquals("site-3", read.getAdInterstitialData().getSiteId());
		assertTrue(factory.getParser(AdInterstitialData.class) instanceof AdInterstitialDataParser);
	}

	@Test
	public void textThatIsNoDocumentParsesToNull()
	{
		DownloadItemParser parser = new DownloadItemParser();
		assertNull(parser.parse("<rss/>"));
		assertNull(parser.parse((String) null));
		// A word where the state number belongs makes the whole parse return null.
		assertNull(parser.parse("{\"podcastPreRollAudioVideoState\": \"many\"}"));
	}

	@Test
	public void anEmptyNumberIsSkippedAndTheRestOfTheDocumentKept()
	{
		// An empty string in the same field is skipped instead, so podcastName is still read.
		DownloadItem read = new DownloadItemParser().parse("{\"podcastName\": \"Show 1\", \"podcastPreRollAudioVideoState\": \"\"}");
		assertEquals("Show 1", read.getPodcastName());
	}
}
