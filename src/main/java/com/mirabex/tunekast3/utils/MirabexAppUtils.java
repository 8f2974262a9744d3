package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/**
 * Helpers of the app: opening screens and the browser, the "main screen running" flag, the version shown and the
 * start-up gate on the station profile, images, and facts about the device for the logs.
 */
public class MirabexAppUtils
{
	static final String PREF_RADIO_IN_BACKGROUND_SINCE = "MIRABEX_RADIO_IN_BACKGROUND_SINCE";

	/** {@link #checkAppVersionSync} result: the app can go on. */
	public static final int VERSION_OK = 0;
	/** {@link #checkAppVersionSync} result: there is no station profile to go on with. */
	public static final int VERSION_NO_PROFILE = 2;
	/** {@link #checkAppVersionSync} result: the station requires a newer version of the app. */
	public static final int VERSION_TOO_OLD = 3;

	private static Timer radioInBackgroundTimer;

	public static void openActivity(Context context, Class<?> activityClass, Intent intent)
	{
		Intent target = intent == null ? new Intent() : intent;
		if (target.getComponent() == null)
		{
			target.setClass(context, activityClass);
		}
		if (!(context instanceof Activity))
		{
			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(target);
	}

	public static void openBrowser(Context context, String url)
	{
		if (TextUtils.isEmpty(url))
		{
			return;
		}
		String target = url.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*") ? url : "http://" + url;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			LogFactory.get().w(MirabexAppUtils.class, "No browser for " + target);
		}
	}

	// ================================================================ running instance

	/**
	 * The "main screen running" flag of this process: a new process starts without it.
	 */
	public static void setRunningInstance(Context context, boolean running)
	{
		MainActivity.mainActivityRunning = running;
	}

	public static boolean getRunningInstance(Context context)
	{
		return MainActivity.mainActivityRunning;
	}

	// ================================================================ radio in background

	/**
	 * The app starts in the foreground: forgets when the radio went on playing in the background.
	 */
	public static void resetRadioInBackground(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_RADIO_IN_BACKGROUND_SINCE).apply();
		destroyRadioInBackgroundTimer();
	}

	public static synchronized void destroyRadioInBackgroundTimer()
	{
		if (radioInBackgroundTimer != null)
		{
			radioInBackgroundTimer.cancel();
			radioInBackgroundTimer = null;
		}
	}

	// ================================================================ version

	public static String getVersionForSplash(Context context)
	{
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : "v" + info.versionName + " (" + info.versionCode + ")";
	}

	private static PackageInfo getPackageInfo(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (Exception e)
		{
			LogFactory.get().w(MirabexAppUtils.class, "No package info: " + e);
			return null;
		}
	}

	/**
	 * @return {@link #VERSION_OK} when the app can go on with the profile, {@link #VERSION_NO_PROFILE} without one,
	 * {@link #VERSION_TOO_OLD} when the profile requires a newer version of the app (minAppVersion)
	 */
	public static int checkAppVersionSync(Context context, StationProfile profile)
	{
		if (profile == null)
		{
			LogFactory.get().w(MirabexAppUtils.class, "No station profile, the app can't go on");
			return VERSION_NO_PROFILE;
		}
		PackageInfo info = getPackageInfo(context);
		String required = profile.getMinAppVersion();
		LogFactory.get().i(MirabexAppUtils.class, "Version " + getVersionForSplash(context) + " starts "
				+ profile.getDisplayStationName() + ", which requires " + required);
		if (info != null && !TextUtils.isEmpty(required) && compareVersions(info.versionName, required) < 0)
		{
			return VERSION_TOO_OLD;
		}
		return VERSION_OK;
	}

	/**
	 * Compares dotted versions ("8.2.0.52") part by part, as numbers; a missing part counts as 0.
	 */
	static int compareVersions(String version, String other)
	{
		String[] a = version.split("\\.");
		String[] b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			int diff = versionPart(a, i) - versionPart(b, i);
			if (diff != 0)
			{
				return diff;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int index)
	{
		String digits = index < parts.length ? parts[index].trim().replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	/**
	 * Runs "continue" through the handler when the app can go on; otherwise tells the user and runs "stop".
	 */
	public static void checkAppVersion(final Activity activity, StationProfile profile, final Runnable onContinue,
			final Runnable onStop, HandlerWrapper handler)
	{
		final int result = checkAppVersionSync(activity, profile);
		if (result == VERSION_OK)
		{
			handler.post(onContinue);
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DialogUtils.showMessageBox(activity, activity.getString(result == VERSION_TOO_OLD ? R.string.app_version_too_old
						: R.string.connection_error), onStop);
			}
		});
	}

	// ================================================================ images

	/**
	 * Decodes the image into a bitmap of its own (not purgeable by the system).
	 */
	public static Bitmap loadNonPurgeableBitmap(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = false;
		options.inInputShareable = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * @return the background image named so in the app's assets (backgrounds/NAME.png), null when there is none
	 */
	public static Drawable getBackground(Context context, String name)
	{
		InputStream in = null;
		try
		{
			in = context.getAssets().open("backgrounds/" + name + ".png");
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	// ================================================================ information

	/**
	 * @return a text describing the device, the app and its configuration, for the logs
	 */
	public static String collectSystemInformation(Context context, ApplicationModuleFactory factory, Config config)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		StringBuilder sb = new StringBuilder();
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("App: ").append(context.getPackageName()).append(' ').append(getVersionForSplash(context)).append('\n');
		sb.append("Screen: ").append(metrics.widthPixels).append('x').append(metrics.heightPixels)
				.append(" density ").append(metrics.density).append('\n');
		sb.append("Locale: ").append(Locale.getDefault()).append('\n');
		if (config != null)
		{
			sb.append("Station profile: ").append(config.getProperty(MirabexHttpUtils.STATION_PROFILE_URL_KEY)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Reads ad parameters written as "KEY=>value||KEY2=>value2".
	 */
	public static Map<String, String> createMapFromAdParameters(String parameters)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (TextUtils.isEmpty(parameters))
		{
			return map;
		}
		for (String pair : parameters.split("\\|\\|"))
		{
			int separator = pair.indexOf("=>");
			if (separator > 0)
			{
				map.put(pair.substring(0, separator).trim(), pair.substring(separator + 2).trim());
			}
		}
		return map;
	}
}
