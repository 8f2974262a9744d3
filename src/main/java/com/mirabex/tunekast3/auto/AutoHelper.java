package com.mirabex.tunekast3.auto;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.axhive.utils.CustomToast;
import com.google.inject.Singleton;

/**
 * Tells whether the app runs in car mode: the device is in the car UI mode or Android Auto is connected.
 */
@Singleton
public class AutoHelper
{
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
		if (AndroidAutoConnectedReceiver.isConnected())
		{
			return true;
		}
		if (context == null)
		{
			return false;
		}
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

	public static CustomToast.CarModeInformationProvider getCarModeInformationProvider()
	{
		return CAR_MODE_INFORMATION_PROVIDER;
	}
}
