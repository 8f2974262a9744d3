/*
 * Serves the downloads branch of the Auto menu. It lists the downloaded episodes, plays one with
 * every download as the episode playlist, and shows the current episode on the car screen.
 * getChildren, playPauseWithId and putSearchResultsForQuery each ask the podcast downloader for
 * the list again. Message 502 asks the car to reload the list, and every other message goes to the
 * base class's player handling.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.PodcastDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded episodes ("download-&lt;episode id&gt;"): playing one plays it from its file with the other downloads
 * as the playlist.
 */
public class DownloadsMediaItemController extends MediaItemController
{
	public static final String MEDIA_ID = "downloads";
	public static final String ITEM_PREFIX = "download-";

	@Inject
	private PodcastDownloader podcastDownloader;

	public DownloadsMediaItemController(AutoUiController ui, int id, String title, String iconUrl, String iconName,
			String iconMd5)
	{
		super(ui, id, MEDIA_ID, title, iconUrl);
	}

	@Override
	public boolean isMatch(String id)
	{
		// Claims the branch id and every id with the "download-" prefix.
		return id != null && (id.equals(MEDIA_ID) || id.startsWith(ITEM_PREFIX));
	}

	@Override
	public boolean isBrowsable()
	{
		return true;
	}

	private ArrayList<DownloadItem> downloads()
	{
		return podcastDownloader.getDownloads(true);
	}

	@Override
	public List<MediaBrowserCompat.MediaItem> getChildren(String parentId)
	{
		// Only the branch node has children; any other id yields null, meaning the node isn't
		// listed by this branch.
		if (!MEDIA_ID.equals(parentId))
		{
			return null;
		}
		ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>();
		for (DownloadItem item : downloads())
		{
			// Art falls back to the podcast image when the episode is missing or has no image.
			String art = item.getEpisode() == null || TextUtils.isEmpty(item.getEpisode().getImageUrl())
					? item.getPodcastImgUrl() : item.getEpisode().getImageUrl();
			items.add(createItem(ITEM_PREFIX + item.getId(), item.getEpisode() == null ? null : item.getEpisode().getEpisodeTitle(),
					item.getPodcastName(), art, false));
		}
		return items;
	}

	@Override
	public void playPauseWithId(String id)
	{
		ArrayList<DownloadItem> items = downloads();
		if (items.isEmpty())
		{
			LogFactory.get().w(DownloadsMediaItemController.class, "no downloads to play");
			return;
		}
		// An item id plays that episode, and any other id, such as the branch id from
		// resumeOrStart, plays the first download; for example, "download-abc" gives the episode
		// id "abc".
		String episodeId = id != null && id.startsWith(ITEM_PREFIX) ? id.substring(ITEM_PREFIX.length()) : items.get(0).getId();
		AudioServiceController audio = audio();
		// Playing audio is stopped before the playlist is replaced, and the episode is then
		// started by id from the new playlist.
		if (audio.isPlaying())
		{
			audio.stopAnyAudio();
		}
		LogFactory.get().i(DownloadsMediaItemController.class, "play download " + episodeId);
		audio.clearEpisodesPlaylist();
		audio.addEpisodesToPlayList(items);
		audio.switchAndStartItemFromList(episodeId);
	}

	@Override
	public void resumeOrStart()
	{
		// Resumes the current episode if there is one; otherwise starts from the first download.
		if (audio().getCurrentEpisode() != null)
		{
			audio().playEpisode(false);
		}
		else
		{
			playPauseWithId(MEDIA_ID);
		}
	}

	@Override
	public void pauseOrStop()
	{
		audio().pauseEpisode();
	}

	@Override
	public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> results, String query)
	{
		super.putSearchResultsForQuery(results, query);
		for (DownloadItem item : downloads())
		{
			if (item.getEpisode() != null)
			{
				// Only downloads that have an episode record are searchable, scored on the episode
				// title.
				putIfMatches(results, query, item.getEpisode().getEpisodeTitle(), ITEM_PREFIX + item.getId());
			}
		}
	}

	@Override
	protected DisplayInfo getDisplayInfo()
	{
		DownloadItem item = audio().getCurrentEpisode();
		if (item == null || item.getEpisode() == null)
		{
			// With no current episode, the screen shows the branch itself.
			return new DisplayInfo(MEDIA_ID, title, null, iconUrl);
		}
		DisplayInfo info = new DisplayInfo(ITEM_PREFIX + item.getId(), item.getEpisode().getEpisodeTitle(),
				item.getPodcastName(), item.getPodcastImgUrl());
		info.setDuration(audio().getEpisodeDuration());
		return info;
	}

	/**
	 * 502: the downloads changed; the car lists them again.
	 */
	@Override
	public void onMessage(int category, int what, Bundle data)
	{
		if (what == 502)
		{
			ui.getService().notifyChildrenChanged(MEDIA_ID);
		}
		else
		{
			super.onMessage(category, what, data);
		}
	}
}
