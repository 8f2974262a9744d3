package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.Config;

/**
 * Gigya sign-in (settings supportGigya, gigyaApiKey, gigyaScreenSetLogin, gigyaScreenSetUpdateProfile). The main screen
 * stays covered until the user has logged in or skipped the login. The Gigya service is not available here: its login
 * screen says so, and leaving it counts as the user skipping the login; the profile screen is only logged.
 */
@Singleton
public class GigyaHelper
{
	public static final int STATUS_NO_LOGIN_NEEDED = 0;
	public static final int STATUS_LOGGED_IN = 1;
	public static final int STATUS_NOT_LOGGED_IN = 2;

	static final String SHARED_GIGYA_UID = "SHARED_GIGYA_UID";
	static final String SHARED_GIGYA_LOGIN_SKIPPED = "SHARED_GIGYA_LOGIN_SKIPPED";

	@Inject
	android.app.Application context;

	@Inject
	Config config;

	private SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private boolean isEnabled()
	{
		return config.isEnabled("supportGigya");
	}

	public int getUserStatusWithoutOfSkipFlag()
	{
		if (!isEnabled())
		{
			return STATUS_NO_LOGIN_NEEDED;
		}
		return preferences().getString(SHARED_GIGYA_UID, null) != null ? STATUS_LOGGED_IN : STATUS_NOT_LOGGED_IN;
	}

	/**
	 * @return the status, a skipped login counting as logged in
	 */
	public int getUserStatus()
	{
		int status = getUserStatusWithoutOfSkipFlag();
		if (status == STATUS_NOT_LOGGED_IN && preferences().getBoolean(SHARED_GIGYA_LOGIN_SKIPPED, false))
		{
			return STATUS_LOGGED_IN;
		}
		return status;
	}

	public void register(AudioServiceController audioServiceController)
	{
		LogFactory.get().i(GigyaHelper.class, "Gigya: audio registered, user status " + getUserStatus());
	}

	/**
	 * Shows the login screen; when the user leaves it the callback gets the user's status.
	 */
	public void showLogin(Activity activity, final RunnableWithParams<Integer> onDone)
	{
		LogFactory.get().i(GigyaHelper.class, "Gigya: login screen-set " + config.getProperty("gigyaScreenSetLogin")
				+ " not available");
		new AlertDialog.Builder(activity).setTitle(R.string.auth_button_label).setMessage("The sign-in service is not available.")
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						LogFactory.get().i(GigyaHelper.class, "Gigya: login skipped");
						preferences().edit().putBoolean(SHARED_GIGYA_LOGIN_SKIPPED, true).apply();
						onDone.setAndRun(getUserStatus());
					}
				}).show();
	}

	public void start(Activity activity, RunnableWithParams<Integer> onDone)
	{
		if (getUserStatusWithoutOfSkipFlag() == STATUS_NOT_LOGGED_IN)
		{
			showLogin(activity, onDone);
		}
		else
		{
			onDone.setAndRun(getUserStatus());
		}
	}

	/**
	 * Asks the user to confirm, then forgets the login; the callback gets whether the user logged out.
	 */
	public void logOut(Activity activity, final RunnableWithParams<Boolean> onDone)
	{
		new AlertDialog.Builder(activity).setMessage("Log out?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						preferences().edit().remove(SHARED_GIGYA_UID).remove(SHARED_GIGYA_LOGIN_SKIPPED).apply();
						LogFactory.get().i(GigyaHelper.class, "Gigya: logged out");
						onDone.setAndRun(true);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onDone.setAndRun(false);
					}
				}).show();
	}

	public void showUpdateProfileDialog(Activity activity)
	{
		LogFactory.get().i(GigyaHelper.class, "Gigya: profile screen-set " + config.getProperty("gigyaScreenSetUpdateProfile")
				+ " not available");
	}

	/**
	 * @return true when the permission request was Gigya's
	 */
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		return false;
	}
}
