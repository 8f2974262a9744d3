/*
 * Callbacks for weather audio: start, stop, service, location and weather failures, and saved
 * service state.
 */
package com.mirabex.tunekast3.utils.weather;

public interface WeatherAudioListener
{
	void onAudioStarted();

	void onAudioStopped();

	void onErrorFromService(String message);

	void onFailReceiveLocation(int errorCode);

	void onFailReceiveWeather();

	void setStoredAudioServiceState(Object storedData);
}
