/*
 * Holds the playing item's id, texts, art link and duration, and turns them into session metadata
 * for the car screen; only the duration can change after construction.
 */
package com.mirabex.tunekast3.auto;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

/**
 * What the car screen shows for the playing item: its media id, title, subtitle, art and duration.
 */
public class DisplayInfo
{
	private final String mediaId;
	private final String title;
	private final String subtitle;
	private final String iconUrl;
	/**
	 * -1 means unknown; toMetadata writes the duration only when it is above zero.
	 */
	private long duration = -1;

	public DisplayInfo(String mediaId, String title, String subtitle, String iconUrl)
	{
		this.mediaId = mediaId;
		this.title = title;
		this.subtitle = subtitle;
		this.iconUrl = iconUrl;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Leaves empty fields out of the metadata. A blank title is replaced by the subtitle, which is
	 * then not shown a second time: title " " with subtitle "News" gives the title "News" and no
	 * subtitle or artist.
	 */
	public MediaMetadataCompat toMetadata()
	{
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
		if (mediaId != null)
		{
			builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
		}
		String t = title == null ? "" : title.trim();
		String s = subtitle == null ? "" : subtitle.trim();
		if (TextUtils.isEmpty(t))
		{
			t = s;
			s = "";
		}
		builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, t);
		builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, t);
		if (!TextUtils.isEmpty(s))
		{
			builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, s);
			builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, s);
		}
		// The same link serves as both the display icon and the album art.
		if (!TextUtils.isEmpty(iconUrl))
		{
			builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl);
			builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl);
		}
		if (duration > 0)
		{
			builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
		}
		return builder.build();
	}
}
