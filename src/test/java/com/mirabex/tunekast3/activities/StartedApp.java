package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.mirabex.tunekast3.activities.ScreenTestHelper.find;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.idle;
import static com.mirabex.tunekast3.activities.ScreenTestHelper.open;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the user starts it from the launcher, with its own Application, against the station server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public abstract class StartedApp
{
	/** Services the app binds run for real, as Android runs them (read when the application starts). */
	private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

	/**
	 * Value the property had before this class set it, or null if it was unset, so it can be put
	 * back after the class.
	 */
	private static String boundServicesBefore;
	protected StationTestServer station;

	@BeforeClass
	public static void runBoundServices()
	{
		// Set once before any test of the class, so the application created for each test reads it
		// when it starts.
		boundServicesBefore = System.setProperty(BIND_REAL_SERVICES, "true");
	}

	@AfterClass
	public static void restoreBoundServices()
	{
		// A null previous value means the property was unset; System.setProperty does not accept a
		// null value, so the property is cleared instead.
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
		// Cleared after every test, so a station profile URL set during one test does not carry
		// into the next.
		System.clearProperty(Config.SYSTEM_PREFIX + MirabexHttpUtils.STATION_PROFILE_URL_KEY);
	}

	/** The user starts the app on the station (the sample if none; licence accepted before) and reaches the screen after the splash. */
	protected <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception
	{
		// A subclass may assign its own server before calling start; the sample server is created
		// only when none is set.
		if (station == null)
		{
			station = new StationTestServer();
		}
		// The licence must count as accepted before launch, so the splash goes on to the next
		// screen.
		SplashActivityTest.licenceAccepted();
		return open(screen, SplashActivityTest.awaitNext(SplashActivityTest.launch().get()));
	}

	/** The feed's first shown cell of the type, scrolling the feed down to it as the user does. */
	static <V extends View> V feedCell(MainActivity main, Class<V> type) throws InterruptedException
	{
		RecyclerView feed = (RecyclerView) main.findViewById(R.id.verticalRecycler);
		V cell = find(feed, type, null);
		// At most 10 scrolls; after that the assertion below fails.
		for (int page = 0; cell == null && page < 10; page++)
		{
			// Half a screen per step keeps an overlap between pages, so no cell is skipped.
			feed.scrollBy(0, feed.getHeight() / 2);
			idle(200);
			cell = find(feed, type, null);
		}
		assertNotNull("no " + type.getSimpleName() + " in the feed", cell);
		return cell;
	}

	/** The user opens the main screen's menu and taps the item with the label. */
	static void tapMenuItem(MainActivity main, String label)
	{
		ScreenTestHelper.touch(main.findViewById(R.id.menu_button_view));
		assertTrue("the menu did not open from its button", main.getMenuController().isOpenOrOpening());
		AdapterView<?> menu = (AdapterView<?>) main.findViewById(R.id.menu_items_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
		{
			// A fresh row built from the adapter, not the one on screen, so items outside the
			// visible list are compared too.
			View row = menu.getAdapter().getView(i, null, (ViewGroup) menu);
			if (label.equals(((TextView) row.findViewById(R.id.menu_item_label)).getText().toString()))
			{
				menu.performItemClick(row, i, menu.getAdapter().getItemId(i));
			}
		}
		// Runs the work the click posted, such as starting the chosen screen.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
