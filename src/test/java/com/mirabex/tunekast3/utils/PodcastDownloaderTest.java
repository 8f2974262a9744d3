/*
 * Checks that PodcastDownloader fetches an episode from a local Mp3TestServer into storage,
 * reports progress and events, and keeps its record across instances. downloader() registers
 * listeners that log progress values into progress and status events into events as strings such
 * as "added ep1". awaitEvent idles the main looper for up to 20 s until a given string appears.
 * One test downloads, compares the stored bytes and reloads a second downloader that reads the
 * finished item back before removing it. The other expects an unknown path to end in an error.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mirabex.media.Mp3TestServer;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastDownloaderTest
{
	/**
	 * The server streams this many frames; the stored file must equal Mp3TestServer.frames(FRAMES)
	 * byte for byte.
	 */
	private static final int FRAMES = 400;

	private Mp3TestServer server;
	private Application app;
	/**
	 * Shared by every downloader a test creates, so events is cleared before the reloaded one is
	 * awaited.
	 */
	private final List<Float> progress = new ArrayList<Float>();
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		server = new Mp3TestServer("", FRAMES);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private DownloadItem item(String id, String url)
	{
		Episode episode = new Episode();
		episode.setId(id);
		episode.setAudioUrl(url);
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		return item;
	}

	private PodcastDownloader downloader()
	{
		PodcastDownloader downloader = new PodcastDownloader(app);
		// registerProgressListeer is spelled as the downloader's method is.
		downloader.registerProgressListeer(new PodcastDownloader.ProgressListener()
		{
			public void onProgress(DownloadItem item, float value)
			{
				progress.add(value);
			}

			// Per-item state changes are not recorded; state is read through getItemStatus
			// instead.
			public void onUpdated(DownloadItem item, int state)
			{
			}
		});
		downloader.registerStatusListener(new PodcastDownloader.StatusListener()
		{
			public void onReady()
			{
				events.add("ready");
			}

			public void onItemAdded(DownloadItem item)
			{
				events.add("added " + item.getId());
			}

			public void onItemComplete(DownloadItem item)
			{
				events.add("complete " + item.getId());
			}

			public void onItemCanceled(DownloadItem item)
			{
				events.add("canceled " + item.getId());
			}

			public void onItemError(DownloadItem item, Object reason)
			{
				events.add("error " + item.getId());
			}
		});
		return downloader;
	}

	private void awaitEvent(String event) throws InterruptedException
	{
		// The failure message lists the events seen so far.
		assertTrue("no " + event + " in " + events, StationTestServer.idleUntil(() -> events.contains(event)));
	}

	@Test
	public void episodeDownloadsToStorageWithProgressToCompletion() throws Exception
	{
		PodcastDownloader downloader = downloader();
		downloader.addItem(item("ep1", server.url("/episode.mp3")));
		awaitEvent("complete ep1");

		assertTrue(events.indexOf("added ep1") < events.indexOf("complete ep1"));
		// More than two progress reports are expected, never decreasing and ending at exactly 100.
		assertTrue(progress.size() > 2);
		for (int i = 1; i < progress.size(); i++)
		{
			assertTrue("progress goes forward: " + progress, progress.get(i) >= progress.get(i - 1));
		}
		assertEquals(100f, progress.get(progress.size() - 1), 0f);

		DownloadItem stored = downloader.findItemInDownloads("ep1");
		assertTrue(stored.isDownloadComplete());
		File file = new File(stored.getFilePath());
		assertArrayEquals(Mp3TestServer.frames(FRAMES), Files.readAllBytes(file.toPath()));
		assertEquals(PodcastDownloader.STATE_DOWNLOADED, downloader.getItemStatus("ep1").state);
		// getDownloads(true) is expected to count only this one finished item.
		assertEquals(1, downloader.getDownloads(true).size());

		// Cleared so the "ready" awaited next can only come from the reloaded downloader.
		events.clear();
		// A new instance on the same application storage; it is expected to announce "ready" and
		// already know ep1 as downloaded.
		PodcastDownloader reloaded = downloader();
		awaitEvent("ready");
		assertTrue(reloaded.isReady());
		assertTrue(reloaded.findItemInDownloads("ep1").isDownloadComplete());

		// The first removal succeeds and the second returns false, since the item is gone. Its
		// status then reads as not downloaded.
		assertTrue(reloaded.removeItem("ep1"));
		assertFalse(reloaded.removeItem("ep1"));
		assertEquals(PodcastDownloader.STATE_NOT_DOWNLOADED, reloaded.getItemStatus("ep1").state);
	}

	@Test
	public void missingEpisodeEndsInAnErrorAndIsNotComplete() throws Exception
	{
		PodcastDownloader downloader = downloader();
		// The server has no /missing.mp3, so the item is expected to end in "error ep2" with state
		// STATE_ERROR.
		downloader.addItem(item("ep2", server.url("/missing.mp3")));
		awaitEvent("error ep2");
		assertEquals(PodcastDownloader.STATE_ERROR, downloader.getItemStatus("ep2").state);
		// A failed item must not be counted among finished downloads.
		assertEquals(0, downloader.getDownloads(true).size());
	}
}
