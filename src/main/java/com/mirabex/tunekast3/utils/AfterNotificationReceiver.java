/*
 * Opens the app when its notification broadcast arrives: a running main screen is brought to the
 * front, otherwise the app starts from the splash screen.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.axhive.logging.LogFactory;

public class AfterNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent open = new Intent();
		// The static flag from MainActivity decides which screen is opened.
		if (MainActivity.mainActivityRunning)
		{
			LogFactory.get().i(AfterNotificationReceiver.class, "notification: bring main screen to front");
			open.setClass(context, MainActivity.class);
			// A receiver's context is not an activity, so NEW_TASK is required; REORDER_TO_FRONT
			// reuses the existing main screen instead of stacking a new one.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		else
		{
			LogFactory.get().i(AfterNotificationReceiver.class, "notification: start the app");
			open.setClass(context, SplashActivity.class);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(open);
	}
}
