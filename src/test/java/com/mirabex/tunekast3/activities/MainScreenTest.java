/*
 * Exercises gestures and modes of MainActivity and the multistation station list, each started
 * through StartedApp against a StationTestServer. The multistation tests build an edited copy of
 * the sample with a second station and switch the app to multistation mode with a system property,
 * which turnMultistationOff clears after every test. Touches are sent as raw MotionEvents through
 * the activity, and waits use ScreenTestHelper's runUntil and idle.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationProviderTest;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.verticalui.VerticalViewPlaylistCell;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static com.mirabex.tunekast3.activities.ScreenTestHelper.idle;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.next;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.runUntil;
import static com.mirabex.tunekast3.utils.StationTestServer.edit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as a user meets it, from the launcher against the station server replacement: the swipe menu, the
 * bottom bar, car mode, the station list's "near me" tab and the station switch from a feed cell.
 */
public class MainScreenTest extends StartedApp
{
	/**
	 * System property name built from Config's prefix; multistationCopy sets it to 1.
	 */
	private static final String MULTISTATION = Config.SYSTEM_PREFIX + "multistation";

	@After
	public void turnMultistationOff()
	{
		// Cleared after every test because a system property outlives the test that set it within
		// the same JVM.
		System.clearProperty(MULTISTATION);
	}

	/** A copy of the sample station, as a multistation app: its second station has its own profile and stream. */
	private static File multistationCopy() throws Exception
	{
		File copy = StationTestServer.sampleCopy();
		// The match ends with the array's closing bracket, so only the last station entry is
		// pointed at profile2.json.
		edit(copy, "stations.json", "\"nxtSrnUrl\": \"{server}/profile.json\",\n   \"podcast\": false\n  }\n ]",
				"\"nxtSrnUrl\": \"{server}/profile2.json\",\n   \"podcast\": false\n  }\n ]");
		Files.copy(new File(copy, "profile.json").toPath(), new File(copy, "profile2.json").toPath());
		// profile2.json is a copy of the first profile with its own name and a stream URL that
		// differs only by ?station=2, so a test can tell which station is playing.
		edit(copy, "profile2.json", "TuneKast Sample FM", "TuneKast Second FM");
		edit(copy, "profile2.json", "\"{server}/audio/silence.mp3\"\n", "\"{server}/audio/silence.mp3?station=2\"\n");
		System.setProperty(MULTISTATION, "1");
		return copy;
	}

	/**
	 * The first-run station list of a multistation app, loaded, on a copy of the sample with the edits (each a file, a
	 * text in it and the text that replaces it).
	 */
	private MultistationActivity startStationList(String... edits) throws Exception
	{
		File copy = multistationCopy();
		// Edits come in threes: file, old text, new text. The count must be a multiple of 3, or
		// the loop reads past the end of the array.
		for (int i = 0; i < edits.length; i += 3)
		{
			edit(copy, edits[i], edits[i + 1], edits[i + 2]);
		}
		station = new StationTestServer(copy);
		MultistationActivity stations = start(MultistationActivity.class).get();
		final ListView rows = (ListView) stations.findViewById(R.id.multistation_listview);
		// Waits until the list has an adapter holding at least one station row.
		assertTrue(runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
		return stations;
	}

	private static void touch(Activity activity, int action, long downTime, long time, float x, float y)
	{
		// Built with meta state 0 and recycled after dispatch, because obtain takes the event from
		// a shared pool.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void swipeOnTheFeedOpensTheMenu() throws Exception
	{
		MainActivity main = start(MainActivity.class).get();
		View feed = main.findViewById(R.id.verticalRecycler);
		float y = feed.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();

		touch(main, MotionEvent.ACTION_DOWN, down, down, 10, y);
		// Ten moves 25 px apart every 30 ms: step 10 is at x = 260 and t = 300 ms, and the release
		// comes at 400 ms, giving a 250 px drag to the right at mid-height.
		for (int step = 1; step <= 10; step++)
		{
			touch(main, MotionEvent.ACTION_MOVE, down, down + step * 30, 10 + step * 25, y);
		}
		touch(main, MotionEvent.ACTION_UP, down, down + 400, 260, y);
		idle(1000);

		assertTrue(main.getMenuController().isOpen());
	}

	@Test
	public void bottomBarButtonOpensItsItem() throws Exception
	{
		MainActivity main = start(MainActivity.class).get();
		RecyclerView bar = (RecyclerView) main.findViewById(R.id.bottom_bar_recycler_view);
		// The sample station must have three bottom bar items, and the first must open the
		// playlist from playlist.json.
		assertEquals(3, bar.getAdapter().getItemCount());

		bar.getChildAt(0).findViewById(R.id.bottom_bar_image_view).performClick();

		PlaylistActivity playlist = next(PlaylistActivity.class).get();
		assertEquals(station.url("/playlist.json"), playlist.getIntent().getStringExtra("nxt_scrn_url"));
	}

	@Test
	public void carModeShowsTheCarPlayerWhoseButtonsWork() throws Exception
	{
		((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
		final MainActivity main = start(MainActivity.class).get();
		View car = main.findViewById(R.id.car_mode_layout);
		assertEquals(View.VISIBLE, car.getVisibility());
		assertTrue(main.isCarModeShown());
		CarModePlayer player = (CarModePlayer) main.getUiManager().playerOfClass(UiManager.CATEGORY_RADIO, CarModePlayer.class);

		long down = SystemClock.uptimeMillis();
		// A tap at the horizontal centre of the car layout, a sixth of its height down, is
		// expected to start the radio stream.
		touch(main, MotionEvent.ACTION_DOWN, down, down, car.getWidth() / 2f, car.getHeight() / 6f);
		touch(main, MotionEvent.ACTION_UP, down, down + 50, car.getWidth() / 2f, car.getHeight() / 6f);
		assertTrue(runUntil(() -> station.url("/audio/silence.mp3").equals(main.getAudioServiceController().getMediaServiceFacade().getUrl())));

		// Buttons are reached through the player's controls by their keys in listUsedViews, such
		// as traffic and button.
		player.getControl(CarModePlayer.Controls.ICONS).listUsedViews().get("traffic").performClick();
		next(TrafficActivity.class);

		player.getControl(CarModePlayer.Controls.EXIT_BUTTON).listUsedViews().get("button").performClick();
		idle(100);
		assertEquals(View.GONE, car.getVisibility());
		assertFalse(main.isCarModeShown());
		// Leaving car mode must give the main screen an active touch listener again.
		assertNotNull(main.getActiveTouchListener());
	}

	@Test
	public void nearMeTabListsTheStationsTheServerFindsNearby() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationProviderTest.systemLocation(40.5, -74.25);
		// The edits turn on the full multistation menu and replace the single ALL tab with
		// Stations and Near me; the left button is expected to show nearby stations.
		MultistationActivity stations = startStationList(
				"profile.json", "\"fullMultistationMenu\": false", "\"fullMultistationMenu\": true",
				"stations.json", "\"ALL\"", "\"Stations\", \"Near me\"");
		final ListView rows = (ListView) stations.findViewById(R.id.multistation_listview);

		stations.findViewById(R.id.multistation_button_left).performClick();

		// The nearby list comes from the server using the location set above; two rows are
		// expected, the second named TuneKast Sample Music.
		assertTrue(runUntil(() -> rows.getAdapter().getCount() == 2));
		assertEquals("TuneKast Sample Music", ((MultistationItem) rows.getAdapter().getItem(1)).getDisplayStationName());
	}

	@Test
	public void stationCellSwitchesToTheStationAndItsStream() throws Exception
	{
		MultistationActivity stations = startStationList(
				"page.json", "\"layoutContent\": \"playlist\"", "\"layoutContent\": \"stations\"",
				"blocks/playlist.json", "\"cellAtnUrl\": \"\"", "\"cellAtnUrl\": \"2\"");
		ListView rows = (ListView) stations.findViewById(R.id.multistation_listview);
		// getView builds the first row outside the list and clicks it, which must open the first
		// station's main screen.
		rows.getAdapter().getView(0, null, rows).performClick();
		MainActivity first = next(MainActivity.class).get();
		ScreenTestHelper.touch(first.findViewById(R.id.play_button_play));
		assertTrue(runUntil(() -> station.url("/audio/silence.mp3").equals(first.getAudioServiceController().getMediaServiceFacade().getUrl())));

		feedCell(first, VerticalViewPlaylistCell.class).performClick();
		MainActivity second = next(MainActivity.class).get();
		assertEquals("TuneKast Second FM", second.getStationProfile().getDisplayStationName());

		ScreenTestHelper.touch(second.findViewById(R.id.play_button_play));
		assertTrue(runUntil(() -> station.url("/audio/silence.mp3?station=2").equals(second.getAudioServiceController().getMediaServiceFacade().getUrl())));
	}
}
