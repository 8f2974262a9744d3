package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.ApplicationModule;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class SplashActivityTest
{
	/** md5 of the sample station's privacy policy, as its profile names it */
	private static final String SAMPLE_LICENCE_MD5 = "34cb64af40cc574040285ce395cc88b6";

	/** Services the app binds run for real, as Android runs them (read when the application starts). */
	private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

	private static String boundServicesBefore;
	private StationTestServer station;

	@BeforeClass
	public static void runBoundServices()
	{
		boundServicesBefore = System.setProperty(BIND_REAL_SERVICES, "true");
	}

	@AfterClass
	public static void restoreBoundServices()
	{
		if (boundServicesBefore == null)
		{
			System.clearProperty(BIND_REAL_SERVICES);
		}
		else
		{
			System.setProperty(BIND_REAL_SERVICES, boundServicesBefore);
		}
	}

	@After
	public void stopServer()
	{
		if (station != null)
		{
			station.stop();
		}
		System.clearProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY);
	}

	private static ActivityController<SplashActivity> launch()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
	}

	/** Idles the main looper (its clock too) until the splash starts a screen or closes; returns the started screen. */
	private static Intent awaitNext(Activity splash) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null || splash.isFinishing())
			{
				return next;
			}
			Thread.sleep(10);
		}
		return null;
	}

	private static void licenceAccepted()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(SplashActivity.SHARED_LICENCE_MD5, SAMPLE_LICENCE_MD5).commit();
	}

	private static void stationAt(String url)
	{
		System.setProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY, url);
	}

	private static String unreachableUrl() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + "/profile.json";
	}

	@Test
	public void firstStartAsksForTheStationLicence() throws Exception
	{
		station = new StationTestServer();
		ActivityController<SplashActivity> splash = launch();

		Intent licence = awaitNext(splash.get());

		assertNotNull(licence);
		assertEquals(LicenceActivity.class.getName(), licence.getComponent().getClassName());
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
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		RecyclerView feed = (RecyclerView) screen.findViewById(R.id.verticalRecycler);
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
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, awaitNext(first.get())).setup();
		first.pause().stop().destroy();
		main.get().finish();
		main.pause().stop().destroy();
		String url = station.url("/profile.json");
		station.stop();
		station = null;
		stationAt(url);

		ActivityController<SplashActivity> splash = launch();
		Intent next = awaitNext(splash.get());

		assertNull(next);
		ImageView splashImage = (ImageView) splash.get().findViewById(R.id.splash_image_view);
		assertTrue(splashImage.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) splashImage.getDrawable()).getBitmap());
		assertTrue(splash.get().isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registrationFormRefusesAnEmptyRequiredFieldThenTheStartGoesOnWithIt() throws Exception
	{
		System.setProperty(Config.SYSTEM_PREFIX + "supportUserRegistration", "true");
		try
		{
			station = new StationTestServer();
			licenceAccepted();
			ActivityController<SplashActivity> splash = launch();
			Intent registration = awaitNext(splash.get());
			assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());

			RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, registration).setup().get();
			LinearLayout fields = (LinearLayout) form.findViewById(R.id.registration_fields);
			((EditText) fields.getChildAt(0)).setText("Ann");
			form.findViewById(R.id.registration_continue_button).performClick();
			assertFalse(form.isFinishing());
			assertEquals(View.VISIBLE, form.findViewById(R.id.registration_error).getVisibility());
			((EditText) fields.getChildAt(2)).setText("ann@example.com");
			form.findViewById(R.id.registration_continue_button).performClick();
			assertTrue(form.isFinishing());

			shadowOf(splash.get()).receiveResult(registration, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
			assertEquals(MainActivity.class.getName(), awaitNext(splash.get()).getComponent().getClassName());
			assertEquals("{\"firstName\":\"Ann\",\"lastName\":\"\",\"email\":\"ann@example.com\",\"zip\":\"\"}",
					PreferenceManager.getDefaultSharedPreferences(splash.get()).getString("SHARED_REGISTRATION_DATA", null));
		}
		finally
		{
			System.clearProperty(Config.SYSTEM_PREFIX + "supportUserRegistration");
		}
	}

	@Test
	public void appOlderThanTheStationRequiresIsToldToUpdateAndStops() throws Exception
	{
		station = new StationTestServer();
		licenceAccepted();
		Application app = (Application) RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "8.1.9";
		ActivityController<SplashActivity> splash = launch();

		for (long end = System.currentTimeMillis() + 20000; ShadowAlertDialog.getLatestAlertDialog() == null
				&& System.currentTimeMillis() < end; Thread.sleep(10))
		{
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_version_too_old), shadowOf(message).getMessage().toString());
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theTestingModulePreparesTheStationDataAndTheFirstStartResetsTheBufferSettings() throws Exception
	{
		station = new StationTestServer();
		licenceAccepted();
		Application app = (Application) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_total_buffer_size), "64")
				.commit();
		// as Application does with supportTesting=true and testingProperties=navigationControlTestModelData
		ApplicationModule testing = RoboGuice.getBaseApplicationInjector(app).getInstance(ApplicationModuleFactory.class)
				.addModule(TestingHelper.TESTING_MODULE_NAME);
		testing.initialize(app, "navigationControlTestModelData");

		assertEquals(MainActivity.class.getName(), awaitNext(launch().get()).getComponent().getClassName());
		List<MenuItem> menu = new StorageDAO(app).restoreData(NavigationControl.class).getMenuItems();
		assertEquals(MenuActions.VIDEOS_MENU_NAME, menu.get(menu.size() - 1).getName());
		assertEquals(app.getString(R.string.total_buffer_size_default), PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.pref_total_buffer_size), null));
	}
}
