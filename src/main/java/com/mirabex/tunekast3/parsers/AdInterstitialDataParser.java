package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdInterstitialData;

/**
 * AdInterstitialData to and from JSON, as passed in intents and kept in the ad preferences.
 */
public class AdInterstitialDataParser extends ModelParser<AdInterstitialData>
{
	public AdInterstitialDataParser()
	{
		super(AdInterstitialData.class);
	}
}
