package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles the media service's events while the audio of its context plays; a handler returning false leaves the
 * event to the controller's default handling.
 */
public abstract class MediaServiceFilter
{
	protected AudioServiceController audioServiceController;

	public MediaServiceFilter(AudioServiceController audioServiceController)
	{
		this.audioServiceController = audioServiceController;
	}

	protected void updateUi(int category, int what)
	{
		audioServiceController.updateUi(category, what, null);
	}

	protected void updateUi(int category, int what, Bundle extras)
	{
		audioServiceController.updateUi(category, what, extras);
	}

	public abstract boolean onStartNative();

	public abstract boolean onStopNative(int stopContext, int lastPosition);

	public abstract boolean onPauseNative(int lastPosition);

	public abstract boolean onResumeNative();

	public abstract boolean onBufferingNative();

	public abstract boolean onBufferingPercentNative(int percent);

	public abstract int getFilterContext();

	public abstract String getName();
}
