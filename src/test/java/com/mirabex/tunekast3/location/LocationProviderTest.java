/*
 * Checks that LocationProvider reports the simulated GPS fix when fine-location permission is
 * granted, and that fakeLatitude and fakeLongitude system properties under Config.SYSTEM_PREFIX
 * take its place. Without permission, neither location nor request gives a fix. setUp places the
 * shadowed GPS at 40.5,-74.25 before each test, and tearDown clears both properties so they cannot
 * carry into later tests. request drives the asynchronous getLastLocation and reads its result
 * after idling the main looper.
 */
package com.mirabex.tunekast3.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.mirabex.tunekast3.utils.Config;
import com.axhive.utils.RunnableWithParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest
{
	private android.app.Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		systemLocation(40.5, -74.25);
	}

	/** The device's GPS is on and finds itself at the place. */
	public static void systemLocation(double latitude, double longitude)
	{
		Location system = new Location(LocationManager.GPS_PROVIDER);
		system.setLatitude(latitude);
		system.setLongitude(longitude);
		system.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled on the shadow before the fix is simulated on it.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(system);
	}

	@After
	public void tearDown()
	{
		System.clearProperty(Config.SYSTEM_PREFIX + "fakeLatitude");
		System.clearProperty(Config.SYSTEM_PREFIX + "fakeLongitude");
	}

	/**
	 * Each call builds a new provider with a new Config, so one built after setting the properties
	 * is the one that sees them.
	 */
	private LocationProvider provider()
	{
		return new LocationProvider(app, new Config(app));
	}

	/**
	 * The callback stores the RequestResult it gets from getParam in an AtomicReference; idling
	 * the main looper lets it run before returning, and if it never runs the method returns null.
	 */
	private LocationProvider.RequestResult request(LocationProvider provider)
	{
		final AtomicReference<LocationProvider.RequestResult> result = new AtomicReference<LocationProvider.RequestResult>();
		provider.getLastLocation(null, null, "use your location", false, new RunnableWithParams<LocationProvider.RequestResult>()
		{
			@Override
			public void run()
			{
				result.set(getParam());
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return result.get();
	}

	@Test
	public void fakeLocationSettingWinsOverTheSystemLocation()
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// No fake properties are set yet, so the location printed as "lat,lon" comes from the
		// simulated fix.
		assertEquals("40.5,-74.25", provider().location().toString());

		System.setProperty(Config.SYSTEM_PREFIX + "fakeLatitude", "51.5");
		System.setProperty(Config.SYSTEM_PREFIX + "fakeLongitude", "-0.12");
		LocationProvider provider = provider();
		assertEquals("51.5", provider.location().getLat());
		assertEquals("-0.12", provider.location().getLon());
		LocationProvider.RequestResult result = request(provider);
		assertEquals(LocationProvider.RESULT_OK, result.result);
		assertEquals("51.5,-0.12", result.location.toString());
	}

	@Test
	public void withoutPermissionOnlyTheFakeLocationIsGiven()
	{
		assertNull(provider().location());
		LocationProvider.RequestResult result = request(provider());
		assertEquals(LocationProvider.RESULT_DENIED, result.result);
		assertNull(result.location);

		// A latitude that does not parse as a number drops the whole fake location even though the
		// longitude is valid, and with no permission the result is null.
		System.setProperty(Config.SYSTEM_PREFIX + "fakeLatitude", "not a number");
		System.setProperty(Config.SYSTEM_PREFIX + "fakeLongitude", "-0.12");
		assertNull("an unreadable fake location is ignored", provider().location());
	}
}
