/*
 * Tests the podcast screens against the local sample station. A show list opened from an intent
 * must lead to an episode list whose rows show title and length. The list must be filled again
 * after the screen is recreated. A search through the HTTP helper must return only the matching
 * show. Each test gets a bound media service and a fresh server, and the server is stopped
 * afterwards.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastActivityTest {
	/**
	 * A new server is created for each test in setUp and stopped in tearDown.
	 */
	private StationTestServer station;

	@Before
	public void setUp() throws Exception {
		// The podcast screens bind to the media service when they start, so it must be bound
		// before any screen is built.
		ScreenTestHelper.bindMediaService();
		station = new StationTestServer();
	}

	@After
	public void tearDown() {
		station.stop();
	}

	/** Idles the main looper until the list holds the count of rows (20 s at most). */
	private static ListView await(ListView list, int count) throws InterruptedException {
		// Waits for at least the count and then asserts exactly that count, so extra rows also
		// fail.
		StationTestServer.idleUntil(() -> list.getAdapter().getCount() >= count);
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	/**
	 * Joins the text of every TextView under the view, depth first, each followed by |. This lets
	 * a test look for a whole label.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	@Test
	public void aShowOfTheListOpensWithItsEpisodesAndTheirLength() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastActivity.class)
				.putExtra("nxt_scrn_url", station.url("/podcasts.json")).putExtra("nxt_scrn_title", "Podcasts");
		PodcastActivity podcasts = Robolectric.buildActivity(PodcastActivity.class, intent).setup().get();
		ListView shows = await((ListView) podcasts.findViewById(R.id.podcast_listview), 2);
		// Only the first show is clicked. The view comes fresh from the adapter, and its id is
		// passed as 0.
		shows.performItemClick(shows.getAdapter().getView(0, null, shows), 0, 0);

		// The episode screen is built from the intent the show list started, as Android would
		// build it.
		Intent show = shadowOf(podcasts).getNextStartedActivity();
		PodcastEpisodeActivity episodes = Robolectric.buildActivity(PodcastEpisodeActivity.class, show).setup().get();
		ListView list = await((ListView) episodes.findViewById(R.id.podcast_episode_listview), 2);
		String row = texts(list.getAdapter().getView(0, null, list));
		// The trailing | makes these whole labels, so the row shows the title and a length of one
		// second.
		assertTrue(row, row.contains("Morning talk|") && row.contains("0:00:01|"));
	}

	@Test
	public void theShowsStayListedWhenTheScreenTurns() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastActivity.class)
				.putExtra("nxt_scrn_url", station.url("/podcasts.json")).putExtra("nxt_scrn_title", "Podcasts");
		ActivityController<PodcastActivity> podcasts = Robolectric.buildActivity(PodcastActivity.class, intent).setup();
		await((ListView) podcasts.get().findViewById(R.id.podcast_listview), 2);
		// recreate destroys the screen and builds a new one, so the second wait proves the rows
		// are loaded again.
		podcasts.recreate();
		await((ListView) podcasts.get().findViewById(R.id.podcast_listview), 2);
	}

	@Test
	public void aSearchFindsTheShowByItsName() throws Exception {
		StationTestServer.Result<Podcast> result = new StationTestServer.Result<Podcast>();
		// replaceParameter adds search=show 2 to the list URL. The server answers with only the
		// show whose name matches, whatever its case.
		station.http.getPodcast(MirabexHttpUtils.replaceParameter(station.url("/podcasts.json"), "search", "show 2"),
				station.handler, result);
		Podcast found = result.model();
		assertEquals(1, found.getPodcastItems().size());
		assertEquals("Show 2", found.getPodcastItems().get(0).getPodcastName());
	}
}
