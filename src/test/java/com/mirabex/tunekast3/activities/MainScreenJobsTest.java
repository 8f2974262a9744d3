/*
 * Exercises jobs reached from the main screen against a StationTestServer whose sample data is
 * edited to make each job possible. Most tests start MainActivity through StartedApp's start, act
 * as the user, then follow the intent that is started using next, started or open and check the
 * screen or data that arrives. The alarm tests send the scheduled alarm intent by hand and follow
 * it either from a closed app through SplashActivity or into an open MainActivity.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.location.LocationProviderTest;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.verticalui.VerticalViewCurrentPlayingCell;
import com.mirabex.tunekast3.verticalui.VerticalViewPodcastSearchCell;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import static com.mirabex.tunekast3.activities.ScreenTestHelper.find;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.idle;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.next;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.open;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.runUntil;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.started;
import static com.mirabex.tunekast3.activities.SplashActivityTest.awaitNext;
import static com.mirabex.tunekast3.activities.SplashActivityTest.launch;
import static com.mirabex.tunekast3.activities.SplashActivityTest.licenceAccepted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the main screen and of the screens it opens, each from the launcher against the station server replacement.
 */
public class MainScreenJobsTest extends StartedApp
{
	private static android.app.Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void aVideoNowPlayingItemOpensTheVideoScreenThatPlaysIt() throws Exception
	{
		// The now-playing items get cellAtnType video and a cellAtnUrl with the {server}
		// placeholder; the assertion below expects the player to receive it as the test server's
		// own URL.
		station = new StationTestServer(StationTestServer.sampleWith("current.json", "currentMasterItems",
				"cellAtnType", "video", "cellAtnUrl", "{server}/audio/silence.mp3"));
		MainActivity main = start(MainActivity.class).get();

		feedCell(main, VerticalViewCurrentPlayingCell.class).getImageView().performClick();
		VideoActivity screen = next(VideoActivity.class).get();

		ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.video_view));
		assertEquals(station.url("/audio/silence.mp3"), player.getVideoURIString());
		// START means the video view was told to play, not only given the URI.
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}

	/** Types the text in the feed's podcast search and presses search; the podcast screen it opens, loaded. */
	private static PodcastActivity searchPodcasts(MainActivity main, String text) throws Exception
	{
		EditText search = (EditText) feedCell(main, VerticalViewPodcastSearchCell.class).findViewById(R.id.podcast_search_edit);
		search.setText(text);
		// Submitted as the keyboard's search action, as the soft keyboard does.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		PodcastActivity screen = next(PodcastActivity.class).get();
		View loading = screen.findViewById(R.id.indicator_image_layout);
		// Returns once the loading indicator hides, so the list is filled by the time the caller
		// checks it.
		runUntil(() -> loading.getVisibility() != View.VISIBLE);
		return screen;
	}

	@Test
	public void podcastSearchFromTheFeedShowsWhatTheServerFinds() throws Exception
	{
		// The podcast items are renamed Tide Talk. The test expects zebra to find nothing and
		// leave the list screen open, and tide to find a single show, for which the list screen
		// closes and opens that show's episodes directly.
		station = new StationTestServer(StationTestServer.sampleWith("podcasts.json", "podcastItems",
				"podcastName", "Tide Talk", "podcastTitle", "Tide Talk"));
		MainActivity main = start(MainActivity.class).get();

		PodcastActivity none = searchPodcasts(main, "zebra");
		assertFalse(none.isFinishing());
		assertEquals(0, ((ListView) none.findViewById(R.id.podcast_listview)).getAdapter().getCount());

		PodcastActivity one = searchPodcasts(main, "tide");
		assertTrue(one.isFinishing());
		Intent show = started();
		assertEquals(PodcastEpisodeActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(station.url("/podcasts/show1.json"), show.getStringExtra("SHARED_NEXT_SCREEN_URL"));
	}

	@Test
	public void weatherOpensWithTheLocationOnceTheUserAllowsIt() throws Exception
	{
		LocationProviderTest.systemLocation(40.5, -74.25);
		MainActivity main = start(MainActivity.class).get();

		// The label is found by its text, and the loop climbs to its first clickable ancestor
		// because the label itself may not take clicks.
		View weather = find(main.getWindow().getDecorView(), TextView.class, "Weather");
		while (!weather.isClickable())
		{
			weather = (View) weather.getParent();
		}
		weather.performClick();
		idle(1000);
		// The app's own explanation prompt comes first; only its OK leads to the system permission
		// request.
		main.findViewById(R.id.permission_ok).performClick();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
		assertEquals(LocationProvider.REQUEST_LOCATION_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);

		// The system's answer is played by hand: the permissions are granted on the shadow
		// application and the callback is called with the same request code.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		main.onRequestPermissionsResult(LocationProvider.REQUEST_LOCATION_PERMISSION,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		String page = next(WeatherActivity.class).get().getIntent().getStringExtra("content_url");
		// The page URL must carry the location set above as lat=40.5 and lon=-74.25; on failure
		// the message shows the URL.
		assertTrue(page, page.startsWith(station.url("/weather.html")) && page.contains("lat=40.5") && page.contains("lon=-74.25"));
	}

	private static void fireAlarm() throws Exception
	{
		// The scheduled alarm's PendingIntent is sent at once instead of waiting for its time.
		AlarmSetup.startWaitPediod(app(), 7, 0, 0, 1);
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
	}

	/** The alarm screen opened, with the station's alarm page. */
	private void assertAlarmScreen(Intent intent)
	{
		ActivatedAlarmActivity alarm = open(ActivatedAlarmActivity.class, intent).get();
		String page = shadowOf((WebView) alarm.findViewById(R.id.activated_alarm__webview)).getLastLoadedUrl();
		assertTrue(page, page.startsWith(station.url("/alarm.html")));
	}

	@Test
	public void alarmWithTheAppClosedStartsTheAppAndRings() throws Exception
	{
		station = new StationTestServer();
		licenceAccepted();

		fireAlarm();
		// With licenceAccepted called, the splash is expected to go straight on to MainActivity,
		// which must then start the alarm screen.
		open(MainActivity.class, awaitNext(next(SplashActivity.class).get()));

		assertAlarmScreen(started());
	}

	@Test
	public void alarmWithTheAppOpenBringsTheMainScreenForwardToRing() throws Exception
	{
		ActivityController<MainActivity> main = start(MainActivity.class);

		fireAlarm();
		// Because MainActivity is alive, the alarm's intent targets it again; it is delivered as
		// Android delivers to an existing activity, with newIntent between pause and resume.
		Intent forward = started();
		assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
		main.pause().newIntent(forward).resume();

		assertAlarmScreen(started());
		// The flag must be cleared once the alarm screen opens, so a later start does not ring
		// again.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false));
	}

	@Test
	public void restartThroughSplashLoadsTheStationAgain() throws Exception
	{
		ActivityController<MainActivity> main = start(MainActivity.class);
		// commit writes synchronously, so the flag is stored before the next resume reads it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(BaseActivity.NEED_CLOSE_ALL_ACTIVITIES_FLAG, true).commit();

		// A pause followed by a resume must be enough for the flag to make the main screen finish
		// and return through the splash.
		main.pause().resume();

		assertTrue(main.get().isFinishing());
		open(MainActivity.class, awaitNext(next(SplashActivity.class).get()));
	}

	@Test
	public void launcherAfterTheProcessDiedLoadsTheStation() throws Exception
	{
		start(MainActivity.class);
		// Clearing the static flag makes the next launch look like one in a fresh process, where
		// the splash must load the station again before the main screen opens.
		MainActivity.mainActivityRunning = false;

		open(MainActivity.class, awaitNext(launch().get()));
	}
}
