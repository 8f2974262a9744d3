/*
 * Pairs a content Uri with an integer media type; unlike the other models here, it is not
 * Serializable.
 */
package com.mirabex.tunekast3.models;

import android.net.Uri;

public class MediaModel
{
	private Uri uri;
	private int mediaType;

	public Uri getUri()
	{
		return uri;
	}

	public void setUri(Uri uri)
	{
		this.uri = uri;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
}
