/*
 * Launcher-start tests of settings that change the start, built on StartedApp and the splash
 * helpers. With user registration on, the form refuses to continue while a required field is
 * empty; its result is handed back to the splash, which goes on to the main screen and stores the
 * entries as JSON. An installed version below what the station requires shows an update message
 * and closes the splash without starting anything. The testing module seeds station data, and the
 * first start replaces a stored buffer size with its default.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.ApplicationModule;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import roboguice.RoboGuice;

import static com.mirabex.tunekast3.activities.ScreenTestHelper.open;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.runUntil;
import static com.mirabex.tunekast3.activities.SplashActivityTest.awaitNext;
import static com.mirabex.tunekast3.activities.SplashActivityTest.launch;
import static com.mirabex.tunekast3.activities.SplashActivityTest.licenceAccepted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start from the launcher with the app's settings and the station's requirements: the user registration, the
 * version the station requires, the testing module.
 */
public class StartSettingsTest extends StartedApp
{
	@Test
	public void registrationFormRefusesAnEmptyRequiredFieldThenTheStartGoesOnWithIt() throws Exception
	{
		// Turns registration on for this test only; the finally block clears the property.
		System.setProperty(Config.SYSTEM_PREFIX + "supportUserRegistration", "true");
		try
		{
			station = new StationTestServer();
			licenceAccepted();
			ActivityController<SplashActivity> splash = launch();
			Intent registration = awaitNext(splash.get());
			assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());

			RegistrationActivity form = open(RegistrationActivity.class, registration).get();
			LinearLayout fields = (LinearLayout) form.findViewById(R.id.registration_fields);
			((EditText) fields.getChildAt(0)).setText("Ann");
			form.findViewById(R.id.registration_continue_button).performClick();
			assertFalse(form.isFinishing());
			assertEquals(View.VISIBLE, form.findViewById(R.id.registration_error).getVisibility());
			((EditText) fields.getChildAt(2)).setText("ann@example.com");
			form.findViewById(R.id.registration_continue_button).performClick();
			assertTrue(form.isFinishing());

			// Robolectric does not route the form's result back by itself, so the form's result
			// code and intent are delivered to the splash by hand.
			shadowOf(splash.get()).receiveResult(registration, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
			assertEquals(MainActivity.class.getName(), awaitNext(splash.get()).getComponent().getClassName());
			// Empty optional fields are stored as empty strings, with the keys in field order.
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
		// Lowers the installed versionName in the shadow package manager before launch, below the
		// version the sample station requires.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "8.1.9";
		ActivityController<SplashActivity> splash = launch();

		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_version_too_old), shadowOf(message).getMessage().toString());
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.get().isFinishing());
		// No screen was started: the splash stops instead of going on to the main screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theTestingModulePreparesTheStationDataAndTheFirstStartResetsTheBufferSettings() throws Exception
	{
		station = new StationTestServer();
		licenceAccepted();
		Application app = (Application) RuntimeEnvironment.getApplication();
		// A non-default buffer size is stored before the start, which the first start must replace
		// with the default.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_total_buffer_size), "64")
				.commit();
		// as Application does with supportTesting=true and testingProperties=navigationControlTestModelData
		ApplicationModule testing = RoboGuice.getBaseApplicationInjector(app).getInstance(ApplicationModuleFactory.class)
				.addModule(TestingHelper.TESTING_MODULE_NAME);
		// Initialising the testing module with this property name seeds the station data into
		// storage before launch.
		testing.initialize(app, "navigationControlTestModelData");

		assertEquals(MainActivity.class.getName(), awaitNext(launch().get()).getComponent().getClassName());
		List<MenuItem> menu = new StorageDAO(app).restoreData(NavigationControl.class).getMenuItems();
		// The last menu item restored from storage is the videos item.
		assertEquals(MenuActions.VIDEOS_MENU_NAME, menu.get(menu.size() - 1).getName());
		assertEquals(app.getString(R.string.total_buffer_size_default), PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.pref_total_buffer_size), null));
	}
}
