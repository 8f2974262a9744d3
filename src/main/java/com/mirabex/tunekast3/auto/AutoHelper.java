/*
 * Decides whether the app is in car mode and connects an activity to the Android Auto service's
 * media session. isCarMode checks the Android Auto connection flag first and the UI mode second,
 * and one static provider exposes that check to CustomToast. connectMediaController builds a media
 * browser for AndroidAutoService and sets the activity's media controller when it connects.
 * Lifecycle callbacks disconnect it when that activity is destroyed.
 */
package com.mirabex.tunekast3.auto;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Singleton;

/**
 * Tells whether the app runs in car mode: the device is in the car UI mode or Android Auto is connected; connects a
 * screen to the app's media session.
 */
@Singleton
public class AutoHelper
{
	/**
	 * One shared instance, because it keeps no state and only delegates to isCarMode.
	 */
	private static final CustomToast.CarModeInformationProvider CAR_MODE_INFORMATION_PROVIDER = new CustomToast.CarModeInformationProvider()
	{
		@Override
		public boolean isCarMode(Context context)
		{
			return AutoHelper.isCarMode(context);
		}
	};

	public static boolean isCarMode(Context context)
	{
		// A connected Android Auto counts as car mode even with a null context or a non-car UI
		// mode.
		if (AndroidAutoConnectedReceiver.isConnected())
		{
			return true;
		}
		if (context == null)
		{
			return false;
		}
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		// Otherwise car mode requires the UI mode manager to report UI_MODE_TYPE_CAR; a missing
		// manager gives false.
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

	/**
	 * Reaches the app's media session (the Android Auto service's), makes it the activity's media controller, then runs
	 * onConnected.
	 */
	public static void connectMediaController(final Activity activity, final Runnable onConnected)
	{
		// A one-element array lets the anonymous callbacks reach the browser, which is created
		// together with them.
		final MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
		browser[0] = new MediaBrowserCompat(activity.getApplicationContext(), new ComponentName(activity, AndroidAutoService.class),
				new MediaBrowserCompat.ConnectionCallback()
				{
					@Override
					public void onConnected()
					{
						// Unwraps the compat token into the framework MediaSession.Token that the
						// platform MediaController takes, then runs the caller's action; if the
						// connection fails, onConnected never runs.
						activity.setMediaController(new MediaController(activity, (MediaSession.Token) browser[0].getSessionToken().getToken()));
						onConnected.run();
					}

					@Override
					public void onConnectionFailed()
					{
						LogFactory.get().w(AutoHelper.class, "the app's media session can't be reached");
					}
				}, null);
		// The callbacks are registered on the whole application, so every activity's events arrive
		// here; the identity check below ignores the others.
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState)
			{
			}

			@Override
			public void onActivityStarted(Activity a)
			{
			}

			@Override
			public void onActivityResumed(Activity a)
			{
			}

			@Override
			public void onActivityPaused(Activity a)
			{
			}

			@Override
			public void onActivityStopped(Activity a)
			{
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity a)
			{
				if (a == activity)
				{
					// Disconnects the browser and unregisters these callbacks when the activity
					// passed in is destroyed.
					browser[0].disconnect();
					activity.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}
		});
		// Connects last, after the cleanup is in place.
		browser[0].connect();
	}

	public static CustomToast.CarModeInformationProvider getCarModeInformationProvider()
	{
		return CAR_MODE_INFORMATION_PROVIDER;
	}
}
