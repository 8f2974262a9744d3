/*
 * Immutable latitude and longitude kept as text. Built from a Location, each coordinate is
 * formatted by String.valueOf, and toString joins the two with a comma, as in 52.5,13.4.
 */
package com.mirabex.tunekast3.location;

import android.location.Location;

public class LocationPair
{
	private final String lat;
	private final String lon;

	public LocationPair(String lat, String lon)
	{
		this.lat = lat;
		this.lon = lon;
	}

	public LocationPair(Location location)
	{
		this(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
	}

	public String getLat()
	{
		return lat;
	}

	public String getLon()
	{
		return lon;
	}

	@Override
	public String toString()
	{
		return lat + "," + lon;
	}
}
