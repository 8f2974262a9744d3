package com.mirabex.tunekast3.data;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;

import java.util.ArrayList;

/**
 * The episode list of a podcast, gathered page by page, and the episode the user chose in it.
 */
public class PodcastListManager
{
	private final ArrayList<Episode> episodeList = new ArrayList<Episode>();
	private String nextListUrl;
	private boolean itemsListEnd = true;
	private Episode choosenEpisode;

	/**
	 * @param firstPage true when the page starts a new list, false when it continues the current one
	 */
	public synchronized void setPodcastEpisode(boolean firstPage, PodcastEpisode page)
	{
		if (firstPage)
		{
			episodeList.clear();
		}
		if (page == null)
		{
			nextListUrl = null;
			itemsListEnd = true;
			return;
		}
		if (page.getEpisodes() != null)
		{
			for (Episode episode : page.getEpisodes())
			{
				episodeList.add(episode);
			}
		}
		nextListUrl = page.getNextListUrl();
		itemsListEnd = page.isEol() || TextUtils.isEmpty(nextListUrl);
	}

	public synchronized ArrayList<Episode> getEpisodeList()
	{
		return new ArrayList<Episode>(episodeList);
	}

	public String getNextListUrl()
	{
		return nextListUrl;
	}

	public boolean isItemsListEnd()
	{
		return itemsListEnd;
	}

	public Episode getChoosenEpisode()
	{
		return choosenEpisode;
	}

	public void setChoosenEpisode(Episode choosenEpisode)
	{
		this.choosenEpisode = choosenEpisode;
	}
}
