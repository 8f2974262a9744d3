/*
 * Tests the app with seven optional modules switched on through system properties. The properties
 * are set before any test of the class runs and cleared after the last one. Each test reaches the
 * running modules through the application's RoboGuice injector. The tests check that each module
 * exists, that the Nielsen button leads to an opt-out page the station server can answer, and that
 * a OneSignal topic ticked on screen ends up in the module's tags.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.OneSignalModule;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app with every analytics, push and sign-in module its settings can turn on.
 */
public class ModulesTest extends StartedApp
{
	/**
	 * Keys without the system prefix, mapped to their values. The LinkedHashMap keeps the
	 * properties in the order they are listed.
	 */
	private static final Map<String, String> SETTINGS = new LinkedHashMap<String, String>();

	/**
	 * Each module has a support flag, and all but AdIdProvider have a value of their own. The
	 * Nielsen app id is checked again in the opt-out URL.
	 */
	static
	{
		SETTINGS.put("supportFlurry", "true");
		SETTINGS.put("flurryApiKey", "flurry-key");
		SETTINGS.put("supportComScore", "true");
		SETTINGS.put("comScoreCustomerC2", "1000001");
		SETTINGS.put("supportOmniture", "true");
		SETTINGS.put("omnitureRsid", "sample-rsid");
		SETTINGS.put("supportNielsen", "true");
		SETTINGS.put("nielsenAppId", "PSAMPLE-APP");
		SETTINGS.put("supportAdIdProvider", "true");
		SETTINGS.put("supportOneSignal", "true");
		SETTINGS.put("oneSignalTags", "news, sport");
		SETTINGS.put("supportGigya", "true");
		SETTINGS.put("gigyaApiKey", "gigya-key");
	}

	/** Read when the application starts. */
	@BeforeClass
	public static void turnModulesOn()
	{
		for (Map.Entry<String, String> setting : SETTINGS.entrySet())
		{
			// Config.SYSTEM_PREFIX is added here, so the keys above stay short.
			System.setProperty(Config.SYSTEM_PREFIX + setting.getKey(), setting.getValue());
		}
	}

	@AfterClass
	public static void turnModulesOff()
	{
		// Clears the same prefixed names, so later test classes start without these modules.
		for (String name : SETTINGS.keySet())
		{
			System.clearProperty(Config.SYSTEM_PREFIX + name);
		}
	}

	private static ApplicationModuleFactory modules()
	{
		// Asks the base application injector each time, so tests always see the modules of the
		// running application.
		return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(ApplicationModuleFactory.class);
	}

	@Test
	public void everyModuleTurnedOnStarts()
	{
		// The name is the assertion message, so a failure reports which module is missing.
		for (String name : new String[] {"Flurry", "ComScore", "Omniture", "Nielsen", "AdIdProvider", "OneSignal", "Gigya"})
		{
			assertNotNull(name, modules().getModule(name));
		}
	}

	@Test
	public void nielsenOptOutOpensTheModulesPage() throws Exception
	{
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Tapping the button only starts the setup screen. The test then builds that screen itself
		// from the recorded intent.
		settings.findViewById(R.id.settings_nielsen_button).performClick();

		Intent optOut = shadowOf(settings).getNextStartedActivity();
		assertEquals(NielsenSetupActivity.class.getName(), optOut.getComponent().getClassName());
		String url = optOut.getStringExtra("content_url");
		// The app id from SETTINGS must appear as the appid query parameter.
		assertTrue(url, url.contains("appid=PSAMPLE-APP"));
		NielsenSetupActivity page = Robolectric.buildActivity(NielsenSetupActivity.class, optOut).setup().get();
		// The web view must load exactly the URL passed in the content_url extra.
		assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());

		station = new StationTestServer();
		// The station server is used as an HTTP proxy, so the test server answers whatever host
		// the opt-out URL names.
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", station.server.getPort())));
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Opt out"));
		in.close();
	}

	@Test
	public void topicsTheUserChoosesReachTheOneSignalModule()
	{
		OneSignalTagsSetupActivity activity = Robolectric.buildActivity(OneSignalTagsSetupActivity.class).setup().get();
		// Child 1 is the second topic in "news, sport", which is sport.
		CheckBox sport = (CheckBox) ((LinearLayout) activity.findViewById(R.id.one_signal_tags_list)).getChildAt(1);
		sport.performClick();
		// Only the ticked topic appears in the tags, with the value "0".
		assertEquals(Collections.singletonMap("sport", "0"), ((OneSignalModule) modules().getModule("OneSignal")).getTags());
	}
}
