/*
 * Tests of the start from the launcher against a local station server. On a first start the splash
 * asks for the licence; once the licence is accepted it reaches the main screen. An unreachable
 * profile URL ends with a connection-error toast, a voice search intent connects to the app's
 * media session, and the Gigya overlay is checked. The static helpers are shared with StartedApp
 * and other tests: launch builds the splash from a launcher intent, awaitNext idles until the
 * splash starts a screen or finishes, and licenceAccepted stores the sample licence hash so the
 * licence step is skipped.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends StartedApp
{
	/** md5 of the sample station's privacy policy, as its profile names it */
	private static final String SAMPLE_LICENCE_MD5 = "34cb64af40cc574040285ce395cc88b6";

	/**
	 * Clears the supportGigya property after every test, because the overlay test sets it without
	 * a finally block of its own.
	 */
	@After
	public void turnGigyaOff()
	{
		System.clearProperty(Config.SYSTEM_PREFIX + "supportGigya");
	}

	/**
	 * A MAIN/LAUNCHER intent makes the splash take the same path as a start from the home screen;
	 * setup() runs create, start and resume.
	 */
	static ActivityController<SplashActivity> launch()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
	}

	/** Idles the main looper (its clock too) until the splash starts a screen or closes; returns the started screen. */
	static Intent awaitNext(Activity splash) throws InterruptedException
	{
		// A 20-second wall-clock limit, because the station server answers on real threads; each
		// round also advances the looper clock by 50 ms so posted delays elapse.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Returns null when the splash finishes without starting a screen, which the
			// unreachable-server tests rely on; a started intent is taken off the application's
			// queue, so reading it consumes it.
			if (next != null || splash.isFinishing())
			{
				return next;
			}
			// Gives background network threads 10 ms of real time to deliver before the next idle.
			Thread.sleep(10);
		}
		return null;
	}

	static void licenceAccepted()
	{
		// Stores the hash the sample profile names, so the splash treats the licence as already
		// accepted; commit() writes before launch reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(SplashActivity.SHARED_LICENCE_MD5, SAMPLE_LICENCE_MD5).commit();
	}

	private static void stationAt(String url)
	{
		// Points the app at this profile URL through a prefixed system property, which StartedApp
		// clears after each test.
		System.setProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY, url);
	}

	private static String unreachableUrl() throws Exception
	{
		// Binds port 0 to get a free port and then closes it, so the URL names a port with nothing
		// listening and the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + "/profile.json";
	}

	@Test
	public void firstStartAsksForTheStationLicence() throws Exception
	{
		// The server serves the sample station, and no licence hash is stored, so the splash must
		// go to LicenceActivity.
		station = new StationTestServer();
		ActivityController<SplashActivity> splash = launch();

		Intent licence = awaitNext(splash.get());

		assertNotNull(licence);
		assertEquals(LicenceActivity.class.getName(), licence.getComponent().getClassName());
		// The licence intent carries the expected hash and the privacy page URL on the local
		// server.
		assertEquals(SAMPLE_LICENCE_MD5, licence.getStringExtra(SplashActivity.SHARED_LICENCE_MD5));
		assertEquals(station.url("/privacy.html"), licence.getStringExtra(SplashActivity.SHARED_LICENCE_URL));
	}

	@Test
	public void startReachesMainWithTheSampleStationFeed() throws Exception
	{
		station = new StationTestServer();
		licenceAccepted();
		ActivityController<SplashActivity> splash = launch();

		Intent main = awaitNext(splash.get());

		assertNotNull(main);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		MainActivity screen = ScreenTestHelper.open(MainActivity.class, main).get();
		RecyclerView feed = (RecyclerView) screen.findViewById(R.id.verticalRecycler);
		// Both the item count and the laid-out children are checked, so the feed is drawn and not
		// only loaded.
		assertTrue(feed.getAdapter().getItemCount() > 0);
		assertTrue(feed.getChildCount() > 0);
	}

	@Test
	public void unreachableServerWithoutKeptStationShowsTheConnectionError() throws Exception
	{
		stationAt(unreachableUrl());
		licenceAccepted();
		ActivityController<SplashActivity> splash = launch();

		Intent next = awaitNext(splash.get());

		// null means the splash finished without starting any screen.
		assertNull(next);
		assertTrue(splash.get().isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerShowsTheKeptStationThenTheConnectionError() throws Exception
	{
		station = new StationTestServer();
		licenceAccepted();
		ActivityController<SplashActivity> first = launch();
		// A first full start with the server running lets the app keep the station's data; both
		// screens are then destroyed so the second launch starts fresh.
		ActivityController<MainActivity> main = ScreenTestHelper.open(MainActivity.class, awaitNext(first.get()));
		first.pause().stop().destroy();
		main.get().finish();
		main.pause().stop().destroy();
		String url = station.url("/profile.json");
		// Stops the server but keeps its profile URL, so the second start finds that same address
		// unreachable.
		station.stop();
		station = null;
		stationAt(url);

		ActivityController<SplashActivity> splash = launch();
		Intent next = awaitNext(splash.get());

		assertNull(next);
		ImageView splashImage = (ImageView) splash.get().findViewById(R.id.splash_image_view);
		// The splash image holds a decoded bitmap, so the kept station's image was shown before
		// the error closed the screen.
		assertTrue(splashImage.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) splashImage.getDrawable()).getBitmap());
		assertTrue(splash.get().isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voiceStartPassesTheQueryOnThroughTheAppsMediaSession() throws Exception
	{
		station = new StationTestServer();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Creates the real AndroidAutoService and registers its binder, so when the splash binds
		// to that component it receives this service.
		AndroidAutoService session = Robolectric.setupService(AndroidAutoService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidAutoService.class),
				session.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
		Intent voice = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "news")
				.setPackage(app.getPackageName());
		// Checks that the manifest routes a play-from-search intent for this package to
		// SplashActivity.
		assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(voice, 0).activityInfo.name);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, voice.setClass(app, SplashActivity.class)).setup().get();
		ScreenTestHelper.runUntil(() -> splash.getMediaController() != null);
		// The splash's MediaController must use the token of the service's own media session.
		assertEquals(session.getMediaSession().getSessionToken().getToken(), splash.getMediaController().getSessionToken());
	}

	@Test
	public void gigyaOverlayGoesWhenTheUserLeavesTheSignInScreen() throws Exception
	{
		System.setProperty(Config.SYSTEM_PREFIX + "supportGigya", "true");
		// start() goes through the splash, so the overlay is checked on a main screen reached the
		// normal way.
		MainActivity main = start(MainActivity.class).get();
		View overlay = main.findViewById(R.id.main_gigya_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());

		overlay.performClick();
		// Confirms the dialog the overlay opened; idling then runs the posted work before the
		// overlay's visibility is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, overlay.getVisibility());
	}
}
