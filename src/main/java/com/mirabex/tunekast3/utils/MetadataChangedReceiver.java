/*
 * Receives the player's metadata broadcast and stores the trimmed stream metadata in the injected
 * StateController. It only sets and logs when the value differs from the stored one, so repeats
 * are dropped.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.StateController;
import com.axhive.logging.LogFactory;

import roboguice.RoboGuice;

public class MetadataChangedReceiver extends BroadcastReceiver
{
	public static String readMetadata(Intent intent)
	{
		String metadata = intent.getStringExtra(MediaPlayerService.EXTRA_METADATA);
		// Null when the extra is absent; onReceive then ignores the broadcast.
		return metadata == null ? null : metadata.trim();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String metadata = readMetadata(intent);
		if (metadata == null)
		{
			return;
		}
		StateController stateController = RoboGuice.getInjector(context).getInstance(StateController.class);
		if (!metadata.equals(stateController.getStreamMetadata()))
		{
			LogFactory.get().i(MetadataChangedReceiver.class, "stream metadata: " + metadata);
			stateController.setStreamMetadata(metadata);
		}
	}
}
