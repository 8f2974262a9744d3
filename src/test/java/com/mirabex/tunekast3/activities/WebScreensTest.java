/*
 * Drives the app's web-content screens under Robolectric. Each test builds one screen from an
 * intent that carries a page address and a title, then reads back the address the screen's WebView
 * was last asked to load, its title text, its result code or whether it is finishing. setUp binds
 * the media service through ScreenTestHelper and starts a StationTestServer whose weather page
 * serves as the address. tearDown stops that server, so every test gets a fresh one.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	private StationTestServer station;
	private String page;

	@Before
	public void bindMediaService() throws Exception {
		ScreenTestHelper.bindMediaService();
		station = new StationTestServer();
		page = station.url("/weather.html");
	}

	@After
	public void stopServer() {
		station.stop();
	}

	/**
	 * The extra names are passed in rather than fixed, and both extras are put even when the title
	 * is null or empty, so tests can hand those values to a screen.
	 */
	private static Intent intent(Class<?> screen, String urlExtra, String url, String titleExtra, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra(urlExtra, url);
		intent.putExtra(titleExtra, title);
		return intent;
	}

	private static String loadedUrl(Activity activity) {
		// This reads the shadow's record of the last loadUrl call, so the tests compare addresses
		// only and never check a page body.
		return shadowOf((WebView) activity.findViewById(R.id.web_screen_content)).getLastLoadedUrl();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.web_screen_title)).getText().toString();
	}

	@Test
	public void webInfoShowsTheMenuPageWithItsTitle() {
		WebInfoActivity activity = Robolectric.buildActivity(WebInfoActivity.class,
				intent(WebInfoActivity.class, "content_url", page, "content_title", "About us")).setup().get();
		assertEquals(page, loadedUrl(activity));
		assertEquals("About us", title(activity));
	}

	@Test
	public void webControlsShowsThePageAndReloadsIt() {
		WebControlsActivity activity = Robolectric.buildActivity(WebControlsActivity.class,
				intent(WebControlsActivity.class, "content_url", page, "content_title", null)).setup().get();
		assertEquals(page, loadedUrl(activity));
		// After the reload click the last loaded address must still be the same page, so a reload
		// that loaded some other address fails the next assertion.
		activity.findViewById(R.id.web_controls_reload).performClick();
		assertEquals(page, loadedUrl(activity));
	}

	@Test
	public void fullScreenPageAnswersItsCaller() {
		FullScreenWebActivity activity = Robolectric.buildActivity(FullScreenWebActivity.class,
				intent(FullScreenWebActivity.class, "content_url", "http://www.youtube.com/watch?v=abc", "content_title", ""))
				.setup().get();
		assertEquals("http://www.youtube.com/watch?v=abc", loadedUrl(activity));
		// RESULT_OK is already set for the caller when setup returns, before any user action.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void weatherShowsTheReportPage() {
		Intent intent = intent(WeatherActivity.class, "content_url", page, "content_title", "Weather");
		intent.putExtra("audio_type", WeatherActivity.AUDIO_TYPE_WEATHER);
		WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
		assertEquals(page, loadedUrl(activity));
		// Unlike the screen built without a page in the last test, a weather screen that has a
		// page stays open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aWebScreenWithoutPageCloses() {
		WebInfoActivity activity = Robolectric.buildActivity(WebInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebInfoActivity.class)).setup().get();
		assertTrue(activity.isFinishing());
	}
}
