/*
 * Plays the weather report as one item. play picks the profile's weather audio url or the menu's,
 * sends the buffering message, and hands a listener to the audio controller's startWeatherAudio.
 * The controller first gives the listener a snapshot of what was playing, then reports start, stop
 * or failure. On stop the snapshot goes back to restoreCurrent, so the earlier radio or episode
 * resumes; each failure posts an error message on the handler.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

/**
 * The weather report: one playable item; the audio of the report for the car's location plays, then what played
 * before it resumes.
 */
public class WeatherMediaItemController extends MediaItemController
{
	public static final String MEDIA_ID = "weather";

	private final String weatherUrl;

	public WeatherMediaItemController(AutoUiController ui, int id, String weatherUrl, String title, String iconUrl)
	{
		super(ui, id, MEDIA_ID, title, iconUrl);
		this.weatherUrl = weatherUrl;
	}

	@Override
	public boolean isMatch(String id)
	{
		return MEDIA_ID.equals(id);
	}

	@Override
	public void playPauseWithId(String id)
	{
		AudioServiceController audio = audio();
		// Only a playing or buffering weather context is stopped. Any other state starts a new
		// play, which resolves the report again.
		if (audio.getRawAudioServiceContext() == AudioServiceController.CONTEXT_WEATHER && audio.isPlayingOrBuffering())
		{
			audio.stopWeatherAudio();
		}
		else
		{
			play();
		}
	}

	/**
	 * @return the station's weather audio, or the menu's weather url
	 */
	private String audioUrl()
	{
		StationProfile profile = ui.getStationProfile();
		if (profile != null && !TextUtils.isEmpty(profile.getWeatherAudioUrl()))
		{
			return profile.getWeatherAudioUrl();
		}
		return weatherUrl;
	}

	private void play()
	{
		String url = audioUrl();
		LogFactory.get().i(WeatherMediaItemController.class, "play weather " + url);
		final AudioServiceController audio = audio();
		onMessage(60, 50, null);
		audio.startWeatherAudio(url, new WeatherAudioListener()
		{
			// An opaque snapshot that the controller sets before the report plays; only
			// restoreCurrent reads it.
			private Object storedState;

			@Override
			public void onAudioStarted()
			{
			}

			@Override
			public void onAudioStopped()
			{
				audio.restoreCurrent(storedState);
			}

			@Override
			public void onErrorFromService(String msg)
			{
				fail();
			}

			@Override
			public void onFailReceiveLocation(int errorCode)
			{
				fail();
			}

			@Override
			public void onFailReceiveWeather()
			{
				fail();
			}

			@Override
			public void setStoredAudioServiceState(Object storedData)
			{
				storedState = storedData;
			}
		});
	}

	private void fail()
	{
		// Posted to the handler, so the error message is sent from its thread whichever thread
		// reported the failure.
		ui.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// Uses the same category (60) as the buffering message sent in play.
				onMessage(60, 100, null);
			}
		});
	}

	@Override
	public void resumeOrStart()
	{
		play();
	}

	@Override
	public void pauseOrStop()
	{
		audio().stopWeatherAudio();
	}

	@Override
	protected DisplayInfo getDisplayInfo()
	{
		return new DisplayInfo(MEDIA_ID, title, null, iconUrl);
	}

	@Override
	protected int getErrorTitle()
	{
		return R.string.auto_error_weather_title;
	}
}
