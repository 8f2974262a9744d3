/*
 * Builds the weather audio URL from the given URL or the station profile's, adds the common
 * dynamic parameters, asks for permission to get the location, then waits for the current or last
 * known location and puts its latitude and longitude into the URL before running onReady with it.
 * Any failure on the way goes to the listener instead, and onReady is then not run.
 */
package com.mirabex.tunekast3.utils.weather;

import android.text.TextUtils;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class WeatherHelper
{
	/**
	 * Codes passed to onFailReceiveLocation: LOCATION_NOT_ALLOWED when location access is refused,
	 * LOCATION_NOT_RECEIVED when no location comes back.
	 */
	public static final int LOCATION_NOT_ALLOWED = 0;
	public static final int LOCATION_NOT_RECEIVED = 1;

	@Inject
	private LocationProvider locationProvider;

	@Inject
	private DataManager dataManager;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	public void prepareWeatherAudioUrl(String url, final WeatherAudioListener listener,
									   final RunnableWithParams<String> onReady)
	{
		// An empty URL falls back to the station profile's weather audio URL; with no profile it
		// becomes null and fails at the next check.
		if (TextUtils.isEmpty(url))
		{
			StationProfile profile = dataManager.getStationProfile();
			url = profile == null ? null : profile.getWeatherAudioUrl();
		}
		if (TextUtils.isEmpty(url))
		{
			LogFactory.get().w(WeatherHelper.class, "no weather audio url");
			listener.onFailReceiveWeather();
			return;
		}
		final String audioUrl = mirabexHttpUtils.setCommonDynamicParameters(url);
		locationProvider.requestAbilityToGetLocation(new RunnableWithParams<Boolean>()
		{
			@Override
			public void run()
			{
				if (!getParam())
				{
					listener.onFailReceiveLocation(LOCATION_NOT_ALLOWED);
					return;
				}
				locationProvider.getCurrentLocationOrWaitLastKnown(new RunnableWithParams<LocationPair>()
				{
					@Override
					public void run()
					{
						LocationPair location = getParam();
						if (location == null)
						{
							listener.onFailReceiveLocation(LOCATION_NOT_RECEIVED);
							return;
						}
						// The lat and lon values replace the parameters of those names in the URL
						// that already carries the common dynamic parameters.
						String result = MirabexHttpUtils.replaceParameter(audioUrl, "lat", location.getLat());
						result = MirabexHttpUtils.replaceParameter(result, "lon", location.getLon());
						onReady.setParam(result);
						onReady.run();
					}
				});
			}
		});
	}
}
