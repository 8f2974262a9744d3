/*
 * Opens three screens from the main menu of the launched app and checks what each one sends to the
 * station server replacement or shows in return. openFromMenu starts MainActivity, taps a menu
 * item and opens whichever activity the app then started. The schedule test compares the rendered
 * items as "start-end name" strings for one day in station time and in local time. The text test
 * fills each form field, sends, and compares the request the server saved. The settings test turns
 * logging on through the testing module, uploads the logs, compares the uploaded bytes with the
 * collected file, then clears the saved logs.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationProviderTest;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.views.ScheduleLineView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens of the station's menu, from the launcher against the station server replacement: the schedule, a text message
 * to the station, and the Settings' debug logs.
 */
public class StationScreensTest extends StartedApp
{
	private static android.app.Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher, taps the menu item and shows the screen it opens. */
	private <A extends Activity> A openFromMenu(Class<A> screen, String item) throws Exception
	{
		tapMenuItem(start(MainActivity.class).get(), item);
		// The activity is built from the intent the app actually started, so the test sees the
		// same extras the menu passed.
		return ScreenTestHelper.open(screen, shadowOf(app()).getNextStartedActivity()).get();
	}

	/** Scrolls the screen to the view and taps it, as the user does. */
	private static void tap(View view)
	{
		// Passing true asks for an immediate scroll; idling afterwards lets the layout settle so
		// the touch lands on the view where it now is.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		ScreenTestHelper.touch(view);
	}

	private static List<String> shows(ScheduleLineView schedule)
	{
		List<String> names = new ArrayList<String>();
		for (ScheduleLineView.ScheduleItem item : schedule.getSchedule())
		{
			// Formats each item as "time1-time2 activity", the form the expected lists use.
			names.add(item.getTime1() + "-" + item.getTime2() + " " + item.getActivity());
		}
		return names;
	}

	@Test
	public void scheduleShowsTheDayTappedInStationThenLocalTime() throws Exception
	{
		// A device location and the fine-location permission are set before the screen opens,
		// since the local-time view is switched on later in this test.
		LocationProviderTest.systemLocation(40.5, -74.25);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ScheduleActivity screen = openFromMenu(ScheduleActivity.class, "Schedule");
		ScheduleLineView day = (ScheduleLineView) screen.findViewById(R.id.schedule_line_view);
		ScreenTestHelper.await("Monday's shows", () -> shows(day).equals(Arrays.asList("06:00-10:00 Morning Show", "10:00-15:00 Midday Music")));

		ScreenTestHelper.touch(screen.findViewById(R.id.schedule_day_tuesday));
		List<String> tuesday = Arrays.asList("06:00-10:00 Morning Show", "10:00-15:00 Tuesday Talk");
		assertEquals(tuesday, shows(day));

		List<ScheduleLineView.ScheduleItem> stationTime = day.getSchedule();
		ScreenTestHelper.touch(screen.findViewById(R.id.schedule_local_time));
		// Waits for a new list object, since Tuesday's shows read the same in both time modes and
		// equality alone would not show that a reload happened.
		ScreenTestHelper.await("Tuesday's shows loaded again in local time", () -> day.getSchedule() != stationTime);
		assertEquals(tuesday, shows(day));
		ScreenTestHelper.touch(screen.findViewById(R.id.header_back_button));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aTextMessageReachesTheStationAndTheScreenSaysItWasSent() throws Exception
	{
		NewTextStationActivity screen = openFromMenu(NewTextStationActivity.class, "Text The Station");
		int[] fields = {R.id.text_station_message_et, R.id.text_station_name_et, R.id.text_station_lname_et,
				R.id.text_station_phone_et, R.id.text_station_email_et};
		String[] values = {"Play some jazz", "Ann", "Lee", "5550101", "ann@example.com"};
		// Each field is tapped before text goes in, as a user focuses it first.
		for (int i = 0; i < fields.length; i++)
		{
			EditText field = (EditText) screen.findViewById(fields[i]);
			tap(field);
			field.setText(values[i]);
		}
		shadowOf(Looper.getMainLooper()).idle();

		tap(screen.findViewById(R.id.text_station_send_button));
		View overlay = screen.findViewById(R.id.permissions);
		ScreenTestHelper.await("the answer shown", overlay::isShown);
		ImageView answer = (ImageView) overlay.findViewById(R.id.permission_background);
		assertEquals(R.drawable.tk8_permission_text_message_send, shadowOf(answer.getDrawable()).getCreatedFromResId());
		// The server saves each request under received/sendText with a running number; its field
		// order (email before telephone) is not the form's order.
		assertEquals("message: Play some jazz\nfirstName: Ann\nlastName: Lee\nemail: ann@example.com\ntelephone: 5550101\n",
				new String(Files.readAllBytes(new File(station.received, "sendText/sendText-1.txt").toPath()), "UTF-8"));
		ScreenTestHelper.touch(overlay.findViewById(R.id.permission_ok));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void settingsSendTheLogToTheStationWithItsReferenceAndClearTheSavedLogs() throws Exception
	{
		// as Application does with supportTesting=true and testingProperties=configureLogs
		RoboGuice.getBaseApplicationInjector(app()).getInstance(ApplicationModuleFactory.class)
				.addModule(TestingHelper.TESTING_MODULE_NAME).initialize(app(), "configureLogs");
		SettingsActivity screen = openFromMenu(SettingsActivity.class, "Settings");
		tap(screen.findViewById(R.id.settings_debug_save_logs_layout));

		tap(screen.findViewById(R.id.settings_debug_send_logs));
		// ProgressDialog extends AlertDialog, so it is excluded to wait past the upload progress
		// for the answer dialog.
		ScreenTestHelper.await("the answer shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		// The reference in the message is the name the server gave the upload, the same name as
		// the file checked below.
		assertEquals(screen.getString(R.string.settings_send_log_success_with_ref, "uploadLogs-1"), shadowOf(answer).getMessage());
		// The upload is compared byte for byte with the first file in the app's collected-logs
		// directory.
		File collected = new File(app().getFilesDir(), LogCollector.LOGS_DIR).listFiles()[0];
		assertArrayEquals(Files.readAllBytes(collected.toPath()),
				Files.readAllBytes(new File(station.received, "uploadLogs/uploadLogs-1.log").toPath()));
		ToFileLoggerNoEncrypt saved = (ToFileLoggerNoEncrypt) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
		// Saved log files must exist here, so the count of zero after clearing shows that the
		// clear removed them.
		assertTrue(saved.listLogFiles().length > 0);

		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tap(screen.findViewById(R.id.settings_debug_clear_logs));
		assertEquals(0, saved.listLogFiles().length);
	}
}
