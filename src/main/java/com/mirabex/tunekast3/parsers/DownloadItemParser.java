package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.DownloadItem;

/**
 * DownloadItem to and from JSON, as passed in intents and kept with the downloads.
 */
public class DownloadItemParser extends ModelParser<DownloadItem>
{
	public DownloadItemParser()
	{
		super(DownloadItem.class);
	}
}
