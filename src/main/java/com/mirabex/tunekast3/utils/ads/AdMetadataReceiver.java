package com.mirabex.tunekast3.utils.ads;

/**
 * Told when the stream's metadata marks an ad break (ad sync), so companion banners can follow it.
 */
public interface AdMetadataReceiver
{
	void onAdMetadata();
}
