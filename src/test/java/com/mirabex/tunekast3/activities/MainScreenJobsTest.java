package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.verticalui.VerticalViewCurrentPlayingCell;
import com.mirabex.tunekast3.verticalui.VerticalViewPodcastSearchCell;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the main screen and of the screens it opens, each from the launcher against the station server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class MainScreenJobsTest
{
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
		station.stop();
	}

	private static android.app.Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** The launcher tap, the station's load, and the main screen it opens. */
	private ActivityController<MainActivity> startMain(File stationFolder) throws Exception
	{
		station = new StationTestServer(stationFolder);
		SplashActivityTest.licenceAccepted();
		return openMain(SplashActivityTest.launch().get());
	}

	private static ActivityController<MainActivity> openMain(SplashActivity splash) throws Exception
	{
		Intent main = SplashActivityTest.awaitNext(splash);
		assertEquals(MainActivity.class.getName(), main == null ? null : main.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		idle(1000);
		return controller;
	}

	private static Intent nextStarted()
	{
		idle(100);
		return shadowOf(app()).getNextStartedActivity();
	}

	private static <A extends Activity> A open(Class<A> screen, Intent intent)
	{
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V find(View view, Class<V> type, String text)
	{
		if (type.isInstance(view) && (text == null ? view.isShown() : text.equals(((TextView) view).getText().toString())))
		{
			return (V) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			V found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The cell of the type, scrolling the feed down to it as the user does. */
	private static <V extends View> V feedCell(MainActivity main, Class<V> type)
	{
		RecyclerView feed = (RecyclerView) main.findViewById(R.id.verticalRecycler);
		V cell = find(feed, type, null);
		while (cell == null && feed.canScrollVertically(1))
		{
			feed.scrollBy(0, feed.getHeight() / 2);
			idle(100);
			cell = find(feed, type, null);
		}
		return cell;
	}

	@Test
	public void aVideoNowPlayingItemOpensTheVideoScreenThatPlaysIt() throws Exception
	{
		MainActivity main = startMain(StationTestServer.sampleWith("current.json", "currentMasterItems",
				"cellAtnType", "video", "cellAtnUrl", "{server}/audio/silence.mp3")).get();

		feedCell(main, VerticalViewCurrentPlayingCell.class).getImageView().performClick();
		VideoActivity screen = open(VideoActivity.class, nextStarted());
		idle(1000);

		ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.video_view));
		assertEquals(station.url("/audio/silence.mp3"), player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}

	/** Types the text in the feed's podcast search and presses search; the podcast screen it opens, loaded. */
	private static PodcastActivity searchPodcasts(MainActivity main, String text) throws Exception
	{
		EditText search = (EditText) feedCell(main, VerticalViewPodcastSearchCell.class).findViewById(R.id.podcast_search_edit);
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		PodcastActivity screen = open(PodcastActivity.class, nextStarted());
		View loading = screen.findViewById(R.id.indicator_image_layout);
		for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++)
		{
			idle(10);
			Thread.sleep(10);
		}
		return screen;
	}

	@Test
	public void podcastSearchFromTheFeedShowsWhatTheServerFinds() throws Exception
	{
		MainActivity main = startMain(StationTestServer.sampleWith("podcasts.json", "podcastItems",
				"podcastName", "Tide Talk", "podcastTitle", "Tide Talk")).get();

		PodcastActivity none = searchPodcasts(main, "zebra");
		assertFalse(none.isFinishing());
		assertEquals(0, ((ListView) none.findViewById(R.id.podcast_listview)).getAdapter().getCount());

		PodcastActivity one = searchPodcasts(main, "tide");
		assertTrue(one.isFinishing());
		Intent show = nextStarted();
		assertEquals(PodcastEpisodeActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(station.url("/podcasts/show1.json"), show.getStringExtra("SHARED_NEXT_SCREEN_URL"));
	}

	@Test
	public void weatherOpensWithTheLocationOnceTheUserAllowsIt() throws Exception
	{
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.5);
		here.setLongitude(-74.25);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		MainActivity main = startMain(StationTestServer.SAMPLE).get();

		View weather = find(main.getWindow().getDecorView(), TextView.class, "Weather");
		while (!weather.isClickable())
		{
			weather = (View) weather.getParent();
		}
		weather.performClick();
		idle(1000);
		main.findViewById(R.id.permission_ok).performClick();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
		assertEquals(LocationProvider.REQUEST_LOCATION_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);

		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		main.onRequestPermissionsResult(LocationProvider.REQUEST_LOCATION_PERMISSION,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		String page = open(WeatherActivity.class, nextStarted()).getIntent().getStringExtra("content_url");
		assertTrue(page, page.startsWith(station.url("/weather.html")) && page.contains("lat=40.5") && page.contains("lon=-74.25"));
	}

	private static void fireAlarm() throws Exception
	{
		AlarmSetup.startWaitPediod(app(), 7, 0, 0, 1);
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
	}

	/** The alarm screen opened, with the station's alarm page. */
	private void assertAlarmScreen(Intent intent)
	{
		ActivatedAlarmActivity alarm = open(ActivatedAlarmActivity.class, intent);
		idle(1000);
		String page = shadowOf((WebView) alarm.findViewById(R.id.activated_alarm__webview)).getLastLoadedUrl();
		assertTrue(page, page.startsWith(station.url("/alarm.html")));
	}

	@Test
	public void alarmWithTheAppClosedStartsTheAppAndRings() throws Exception
	{
		station = new StationTestServer();
		SplashActivityTest.licenceAccepted();

		fireAlarm();
		openMain(open(SplashActivity.class, nextStarted()));

		assertAlarmScreen(nextStarted());
	}

	@Test
	public void alarmWithTheAppOpenBringsTheMainScreenForwardToRing() throws Exception
	{
		ActivityController<MainActivity> main = startMain(StationTestServer.SAMPLE);

		fireAlarm();
		Intent forward = nextStarted();
		assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
		main.pause().newIntent(forward).resume();

		assertAlarmScreen(nextStarted());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false));
	}

	@Test
	public void restartThroughSplashLoadsTheStationAgain() throws Exception
	{
		ActivityController<MainActivity> main = startMain(StationTestServer.SAMPLE);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(BaseActivity.NEED_CLOSE_ALL_ACTIVITIES_FLAG, true).commit();

		main.pause().resume();

		assertTrue(main.get().isFinishing());
		openMain(open(SplashActivity.class, nextStarted()));
	}

	@Test
	public void launcherAfterTheProcessDiedLoadsTheStation() throws Exception
	{
		startMain(StationTestServer.SAMPLE);
		MainActivity.mainActivityRunning = false;

		openMain(SplashActivityTest.launch().get());
	}
}
