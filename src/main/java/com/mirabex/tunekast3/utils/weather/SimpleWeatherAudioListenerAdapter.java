/*
 * Collapses the end events of weather audio (stop, service error, location failure, weather
 * failure) into a single post of the given callback on the given handler, and keeps the last
 * stored service state for the caller to read back.
 */
package com.mirabex.tunekast3.utils.weather;

import com.mirabex.tunekast3.utils.HandlerWrapper;

public class SimpleWeatherAudioListenerAdapter implements WeatherAudioListener
{
	private final Runnable onFinished;
	private final HandlerWrapper handler;
	private Object storedData;
	private boolean finished = false;

	public SimpleWeatherAudioListenerAdapter(Runnable onFinished, HandlerWrapper handler)
	{
		this.onFinished = onFinished;
		this.handler = handler;
	}

	@Override
	public void onAudioStarted()
	{
	}

	@Override
	public void onAudioStopped()
	{
		finish();
	}

	@Override
	public void onErrorFromService(String message)
	{
		finish();
	}

	@Override
	public void onFailReceiveLocation(int errorCode)
	{
		finish();
	}

	@Override
	public void onFailReceiveWeather()
	{
		finish();
	}

	@Override
	public void setStoredAudioServiceState(Object storedData)
	{
		this.storedData = storedData;
	}

	public Object getStoredAudioServiceState()
	{
		return storedData;
	}

	private void finish()
	{
		// The flag is checked and set under the lock, so only the first end event posts the
		// callback and any later one returns here.
		synchronized (this)
		{
			if (finished)
			{
				return;
			}
			finished = true;
		}
		handler.post(onFinished);
	}
}
