package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationProviderTest;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.verticalui.VerticalViewPlaylistCell;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as a user meets it, from the launcher against the station server replacement: the swipe menu, the
 * bottom bar, car mode, the station list's "near me" tab and the station switch from a feed cell.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class MainScreenTest
{
	private static final String MULTISTATION = Config.SYSTEM_PREFIX + "multistation";

	private StationTestServer station;

	@BeforeClass
	public static void runBoundServices()
	{
		SplashActivityTest.runBoundServices();
	}

	@AfterClass
	public static void restoreBoundServices()
	{
		SplashActivityTest.restoreBoundServices();
	}

	@After
	public void stopServer()
	{
		if (station != null)
		{
			station.stop();
		}
		System.clearProperty(MULTISTATION);
	}

	/** Lets the app's threads work and runs what they post, until the condition holds (20 s at most). */
	private static boolean idleUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		return condition.call();
	}

	private static void idle(long millis) throws Exception
	{
		final long end = SystemClock.uptimeMillis() + millis;
		idleUntil(() -> SystemClock.uptimeMillis() >= end);
	}

	/** A copy of the sample station, as a multistation app: its second station has its own profile and stream. */
	private static Path multistationCopy() throws Exception
	{
		Path copy = Files.createTempDirectory("station");
		Path sample = Paths.get("stubs/station/sample");
		try (Stream<Path> files = Files.walk(sample))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Files.copy(file, copy.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		edit(copy, "stations.json", "\"nxtSrnUrl\": \"{server}/profile.json\",\n   \"podcast\": false\n  }\n ]",
				"\"nxtSrnUrl\": \"{server}/profile2.json\",\n   \"podcast\": false\n  }\n ]");
		Files.copy(copy.resolve("profile.json"), copy.resolve("profile2.json"));
		edit(copy, "profile2.json", "TuneKast Sample FM", "TuneKast Second FM");
		edit(copy, "profile2.json", "\"{server}/audio/silence.mp3\"\n", "\"{server}/audio/silence.mp3?station=2\"\n");
		System.setProperty(MULTISTATION, "1");
		return copy;
	}

	private static void edit(Path folder, String name, String from, String to) throws Exception
	{
		String text = new String(Files.readAllBytes(folder.resolve(name)), "UTF-8");
		assertTrue(name + " has no " + from, text.contains(from));
		Files.write(folder.resolve(name), text.replace(from, to).getBytes("UTF-8"));
	}

	/** The next screen the app starts. */
	private static <T extends Activity> T next(Class<T> screen) throws Exception
	{
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return open(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The screen the intent starts, set up as Android sets it up. */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception
	{
		assertNotNull("no screen started, " + screen.getSimpleName() + " expected", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle(1000);
		return activity;
	}

	/** The user starts the app on the sample station (licence accepted before) and reaches the screen after the splash. */
	private <T extends Activity> T start(Class<T> screen) throws Exception
	{
		if (station == null)
		{
			station = new StationTestServer();
		}
		SplashActivityTest.licenceAccepted();
		return open(screen, SplashActivityTest.awaitNext(SplashActivityTest.launch().get()));
	}

	/**
	 * The first-run station list of a multistation app, loaded, on a copy of the sample with the edits (each a file, a
	 * text in it and the text that replaces it).
	 */
	private MultistationActivity startStationList(String... edits) throws Exception
	{
		Path copy = multistationCopy();
		for (int i = 0; i < edits.length; i += 3)
		{
			edit(copy, edits[i], edits[i + 1], edits[i + 2]);
		}
		station = new StationTestServer(copy.toFile());
		MultistationActivity stations = start(MultistationActivity.class);
		final ListView rows = (ListView) stations.findViewById(R.id.multistation_listview);
		assertTrue(idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
		return stations;
	}

	private static void touch(Activity activity, int action, long downTime, long time, float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void swipeOnTheFeedOpensTheMenu() throws Exception
	{
		MainActivity main = start(MainActivity.class);
		View feed = main.findViewById(R.id.verticalRecycler);
		float y = feed.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();

		touch(main, MotionEvent.ACTION_DOWN, down, down, 10, y);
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
		MainActivity main = start(MainActivity.class);
		RecyclerView bar = (RecyclerView) main.findViewById(R.id.bottom_bar_recycler_view);
		assertEquals(3, bar.getAdapter().getItemCount());

		bar.getChildAt(0).findViewById(R.id.bottom_bar_image_view).performClick();

		PlaylistActivity playlist = next(PlaylistActivity.class);
		assertEquals(station.url("/playlist.json"), playlist.getIntent().getStringExtra("nxt_scrn_url"));
	}

	@Test
	public void carModeShowsTheCarPlayerWhoseButtonsWork() throws Exception
	{
		((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
		final MainActivity main = start(MainActivity.class);
		View car = main.findViewById(R.id.car_mode_layout);
		assertEquals(View.VISIBLE, car.getVisibility());
		assertTrue(main.isCarModeShown());
		CarModePlayer player = (CarModePlayer) main.getUiManager().playerOfClass(UiManager.CATEGORY_RADIO, CarModePlayer.class);

		long down = SystemClock.uptimeMillis();
		touch(main, MotionEvent.ACTION_DOWN, down, down, car.getWidth() / 2f, car.getHeight() / 6f);
		touch(main, MotionEvent.ACTION_UP, down, down + 50, car.getWidth() / 2f, car.getHeight() / 6f);
		assertTrue(idleUntil(() -> station.url("/audio/silence.mp3").equals(main.getAudioServiceController().getMediaServiceFacade().getUrl())));

		player.getControl(CarModePlayer.Controls.ICONS).listUsedViews().get("traffic").performClick();
		next(TrafficActivity.class);

		player.getControl(CarModePlayer.Controls.EXIT_BUTTON).listUsedViews().get("button").performClick();
		idle(100);
		assertEquals(View.GONE, car.getVisibility());
		assertFalse(main.isCarModeShown());
		assertNotNull(main.getActiveTouchListener());
	}

	@Test
	public void nearMeTabListsTheStationsTheServerFindsNearby() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationProviderTest.systemLocation(40.5, -74.25);
		MultistationActivity stations = startStationList(
				"profile.json", "\"fullMultistationMenu\": false", "\"fullMultistationMenu\": true",
				"stations.json", "\"ALL\"", "\"Stations\", \"Near me\"");
		final ListView rows = (ListView) stations.findViewById(R.id.multistation_listview);

		stations.findViewById(R.id.multistation_button_left).performClick();

		assertTrue(idleUntil(() -> rows.getAdapter().getCount() == 2));
		assertEquals("TuneKast Sample Music", ((MultistationItem) rows.getAdapter().getItem(1)).getDisplayStationName());
	}

	@Test
	public void stationCellSwitchesToTheStationAndItsStream() throws Exception
	{
		MultistationActivity stations = startStationList(
				"page.json", "\"layoutContent\": \"playlist\"", "\"layoutContent\": \"stations\"",
				"blocks/playlist.json", "\"cellAtnUrl\": \"\"", "\"cellAtnUrl\": \"2\"");
		ListView rows = (ListView) stations.findViewById(R.id.multistation_listview);
		rows.getAdapter().getView(0, null, rows).performClick();
		MainActivity first = next(MainActivity.class);
		first.findViewById(R.id.play_button_play).performClick();
		assertTrue(idleUntil(() -> station.url("/audio/silence.mp3").equals(first.getAudioServiceController().getMediaServiceFacade().getUrl())));

		findStationCell(first).performClick();
		MainActivity second = next(MainActivity.class);
		assertEquals("TuneKast Second FM", second.getStationProfile().getDisplayStationName());

		second.findViewById(R.id.play_button_play).performClick();
		assertTrue(idleUntil(() -> station.url("/audio/silence.mp3?station=2").equals(second.getAudioServiceController().getMediaServiceFacade().getUrl())));
	}

	/** Scrolls the feed to the first station cell. */
	private static View findStationCell(MainActivity main) throws Exception
	{
		RecyclerView feed = (RecyclerView) main.findViewById(R.id.verticalRecycler);
		for (int page = 0; page < 10; page++)
		{
			View cell = find(feed, VerticalViewPlaylistCell.class);
			if (cell != null)
			{
				return cell;
			}
			feed.scrollBy(0, feed.getHeight() / 2);
			idle(200);
		}
		throw new AssertionError("no station cell in the feed");
	}

	private static View find(View view, Class<? extends View> type)
	{
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE)
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
