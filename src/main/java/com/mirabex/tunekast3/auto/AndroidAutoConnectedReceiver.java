/*
 * Tracks whether Android Auto media is connected. Each broadcast sets a static flag, which is true
 * only when the status extra equals media_connected, so any other or missing status reads as
 * disconnected. The flag is volatile, so isConnected on other threads sees the latest value.
 */
package com.mirabex.tunekast3.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.axhive.logging.LogFactory;

/**
 * Receives the car's media connection status (com.google.android.gms.car.media.STATUS) and keeps whether Android Auto
 * is connected.
 */
public class AndroidAutoConnectedReceiver extends BroadcastReceiver
{
	public static final String EXTRA_MEDIA_CONNECTION_STATUS = "media_connection_status";
	public static final String MEDIA_CONNECTED = "media_connected";

	private static volatile boolean connected = false;

	public static boolean isConnected()
	{
		return connected;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String status = intent.getStringExtra(EXTRA_MEDIA_CONNECTION_STATUS);
		connected = MEDIA_CONNECTED.equals(status);
		LogFactory.get().i(AndroidAutoConnectedReceiver.class, "Android Auto media status: " + status);
	}
}
