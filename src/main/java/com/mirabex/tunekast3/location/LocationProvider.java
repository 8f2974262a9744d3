/*
 * Supplies the device location through callbacks; a configured fake location takes precedence over
 * every real source. location() reads the newest cached fix synchronously.
 * getCurrentLocationOrWaitLastKnown adds a wait for a live update. getLastLocation wraps both with
 * the permission request and an optional prompt to switch location on, and reports a RequestResult
 * code. Permission answers return through onRequestPermissionsResult, which the hosting activity
 * must forward; between the two calls the pending continuation is kept in one field. Every
 * callback runs on the main thread.
 */
package com.mirabex.tunekast3.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class LocationProvider
{
	/**
	 * Codes for RequestResult.result: a location was found, permission is missing or refused,
	 * location is switched off, or no fix was obtained.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_DENIED = 1;
	public static final int RESULT_DISABLED = 2;
	public static final int RESULT_FAILED = 3;

	public static final int REQUEST_LOCATION_PERMISSION = 7301;
	/**
	 * Milliseconds, 15 s here, that getCurrentLocationOrWaitLastKnown waits for a live update
	 * before falling back to the cached fixes.
	 */
	public static final long WAIT_LOCATION_TIMEOUT = 15 * 1000;

	private static final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	public static class RequestResult
	{
		public final int result;
		public final LocationPair location;

		public RequestResult(int result, LocationPair location)
		{
			this.result = result;
			this.location = location;
		}
	}

	private final android.app.Application application;
	private final Config config;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The continuation of a getLastLocation call that is waiting on the permission dialog; only
	 * one is kept.
	 */
	private RunnableWithParams<Boolean> permissionRequest;

	@Inject
	public LocationProvider(android.app.Application application, Config config)
	{
		this.application = application;
		this.config = config;
	}

	public LocationPair location()
	{
		LocationPair fake = fakeLocation();
		if (fake != null)
		{
			return fake;
		}
		if (!hasPermission())
		{
			return null;
		}
		Location best = null;
		try
		{
			LocationManager manager = locationManager();
			List<String> providers = manager.getProviders(true);
			// Of the fixes cached by the enabled providers, the one with the latest timestamp
			// wins; the result is null when none has a fix.
			for (String provider : providers)
			{
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
				{
					best = location;
				}
			}
		}
		catch (SecurityException ex)
		{
			// Permission can be withdrawn between the check and the call; the method then returns
			// whatever fix it found before the failure, or null.
			LogFactory.get().w(LocationProvider.class, "no access to location: " + ex);
		}
		return best == null ? null : new LocationPair(best);
	}

	public void requestAbilityToGetLocation(RunnableWithParams<Boolean> callback)
	{
		// Asks for nothing. The answer is posted, so the callback runs later even though it is
		// known now.
		deliver(callback, fakeLocation() != null || (hasPermission() && isEnabled()));
	}

	public void getCurrentLocationOrWaitLastKnown(final RunnableWithParams<LocationPair> callback)
	{
		LocationPair known = location();
		// A cached fix, missing permission or disabled location ends the call at once, passing the
		// fix or null.
		if (known != null || !hasPermission() || !isEnabled())
		{
			deliver(callback, known);
			return;
		}
		final LocationManager manager = locationManager();
		// Shared by the listener and the timeout, which both run on the main looper, so exactly
		// one of them delivers a result.
		final boolean[] done = {false};
		final LocationListener listener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				finish(new LocationPair(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			@Override
			public void onProviderEnabled(String provider)
			{
			}

			@Override
			public void onProviderDisabled(String provider)
			{
			}

			private void finish(LocationPair location)
			{
				if (done[0])
				{
					return;
				}
				done[0] = true;
				manager.removeUpdates(this);
				callback.setParam(location);
				callback.run();
			}
		};
		try
		{
			for (String provider : manager.getProviders(true))
			{
				// A minimum time and distance of 0 ask for an update as soon as any enabled
				// provider has one.
				manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
		}
		catch (SecurityException ex)
		{
			LogFactory.get().w(LocationProvider.class, "no access to location: " + ex);
		}
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The timeout stays posted after an update wins, and then does nothing. If it
				// fires first, it unregisters the listener and reads the cached fixes once more,
				// which can still give null.
				if (!done[0])
				{
					done[0] = true;
					manager.removeUpdates(listener);
					LogFactory.get().i(LocationProvider.class, "no location update in time");
					callback.setParam(location());
					callback.run();
				}
			}
		}, WAIT_LOCATION_TIMEOUT);
	}

	public void getLastLocation(final Activity activity, final String title, final String message, final boolean askUser,
								final RunnableWithParams<RequestResult> callback)
	{
		LocationPair fake = fakeLocation();
		if (fake != null)
		{
			deliver(callback, new RequestResult(RESULT_OK, fake));
			return;
		}
		if (!hasPermission())
		{
			if (activity != null)
			{
				// Once the user answers, granted permission restarts the whole call from the top;
				// anything else reports denied.
				permissionRequest = new RunnableWithParams<Boolean>()
				{
					@Override
					public void run()
					{
						if (getParam())
						{
							getLastLocation(activity, title, message, askUser, callback);
						}
						else
						{
							deliver(callback, new RequestResult(RESULT_DENIED, null));
						}
					}
				};
				ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_LOCATION_PERMISSION);
				return;
			}
			// Without an activity there is no way to ask, so the call reports denied.
			deliver(callback, new RequestResult(RESULT_DENIED, null));
			return;
		}
		if (!isEnabled())
		{
			// Either button reports disabled; OK also opens the system location settings. The
			// caller gets no second result if the user switches location on there.
			if (askUser && activity != null && !activity.isFinishing())
			{
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								deliver(callback, new RequestResult(RESULT_DISABLED, null));
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								deliver(callback, new RequestResult(RESULT_DISABLED, null));
							}
						})
						.setCancelable(false)
						.show();
			}
			else
			{
				deliver(callback, new RequestResult(RESULT_DISABLED, null));
			}
			return;
		}
		getCurrentLocationOrWaitLastKnown(new RunnableWithParams<LocationPair>()
		{
			@Override
			public void run()
			{
				LocationPair location = getParam();
				callback.setParam(new RequestResult(location != null ? RESULT_OK : RESULT_FAILED, location));
				callback.run();
			}
		});
	}

	/**
	 * The answer to the permission request of {@link #getLastLocation}: its caller gets the location, or "denied".
	 */
	public void onRequestPermissionsResult(int requestCode)
	{
		RunnableWithParams<Boolean> request = permissionRequest;
		if (requestCode != REQUEST_LOCATION_PERMISSION || request == null)
		{
			return;
		}
		// Cleared before running, so a retry that still lacks permission can store a new
		// continuation. The permission state is checked afresh rather than taken from the dialog's
		// grant results.
		permissionRequest = null;
		request.setParam(hasPermission());
		request.run();
	}

	private LocationPair fakeLocation()
	{
		String lat = config.getProperty("fakeLatitude");
		String lon = config.getProperty("fakeLongitude");
		// Both properties must be present and parse as numbers, and the text is then used as
		// given, so "52.50" stays "52.50". A value such as "abc" logs a warning and gives null.
		if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon))
		{
			return null;
		}
		try
		{
			Double.parseDouble(lat);
			Double.parseDouble(lon);
		}
		catch (NumberFormatException ex)
		{
			LogFactory.get().w(LocationProvider.class, "fake location is not a number: " + lat + "," + lon);
			return null;
		}
		return new LocationPair(lat, lon);
	}

	private boolean hasPermission()
	{
		return ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean isEnabled()
	{
		LocationManager manager = locationManager();
		// Only the GPS and network providers count; a missing LocationManager counts as disabled.
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	private LocationManager locationManager()
	{
		return (LocationManager) application.getSystemService(android.content.Context.LOCATION_SERVICE);
	}

	private <T> void deliver(final RunnableWithParams<T> callback, final T value)
	{
		// Always posted to the main looper, so the callback never runs inside the caller's own
		// stack, even when the caller is on the main thread.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.setParam(value);
				callback.run();
			}
		});
	}
}
