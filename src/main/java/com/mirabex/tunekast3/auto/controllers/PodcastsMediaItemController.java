/*
 * Serves the podcasts branch of the Auto menu from a podcast list supplied from outside through
 * setPodcasts and setLoadState. Media ids carry the podcast id after the first dash and, for
 * episodes, the episode id after a colon; the extract helpers parse them back for browsing,
 * playing and search. Playing turns the podcast's episodes into download items, filling in the
 * branch preroll where a podcast has none, and hands them to the audio controller as the playlist.
 * Next and previous go through the audio controller's episode switching.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's podcasts: a browsable list of podcasts ("podcast-&lt;podcast id&gt;"), each listing its episodes
 * ("podcast_episode-&lt;podcast id&gt;:&lt;episode id&gt;"); playing an episode plays it with the other episodes of its
 * podcast as the playlist.
 */
public class PodcastsMediaItemController extends MediaItemController
{
	public static final String MEDIA_ID = "podcast";
	public static final String PODCAST_PREFIX = "podcast-";
	public static final String EPISODE_PREFIX = "podcast_episode-";

	private final String podcastsUrl;
	private final String prerollUrl;
	/**
	 * Replaced as a whole by setPodcasts and never null; volatile, so another thread reading it
	 * gets the latest list reference.
	 */
	private volatile ArrayList<AutoUiController.MenuPodcastItem> podcasts = new ArrayList<AutoUiController.MenuPodcastItem>();
	/**
	 * Starts as loading; only LOAD_STATE_FAILED triggers a refresh, and that refresh is of the
	 * root.
	 */
	private volatile int loadState = LOAD_STATE_LOADING;

	public PodcastsMediaItemController(AutoUiController ui, int id, String podcastsUrl, String title, String iconUrl,
			String prerollUrl)
	{
		super(ui, id, MEDIA_ID, title, iconUrl);
		this.podcastsUrl = podcastsUrl;
		this.prerollUrl = prerollUrl;
	}

	public String getPodcastsUrl()
	{
		return podcastsUrl;
	}

	public void setPodcasts(ArrayList<AutoUiController.MenuPodcastItem> podcasts)
	{
		// Null becomes an empty list, so the loops in this class need no null check; the car is
		// then told to reload the branch.
		this.podcasts = podcasts == null ? new ArrayList<AutoUiController.MenuPodcastItem>() : podcasts;
		ui.getService().notifyChildrenChanged(MEDIA_ID);
	}

	/**
	 * @param loadState {@link #LOAD_STATE_LOADING}, {@link #LOAD_STATE_LOADED} or {@link #LOAD_STATE_FAILED}
	 */
	public void setLoadState(int loadState)
	{
		this.loadState = loadState;
		LogFactory.get().i(PodcastsMediaItemController.class, "podcasts load state " + loadState);
		if (loadState == LOAD_STATE_FAILED)
		{
			// On failure the car reloads the root rather than this branch.
			ui.getService().notifyChildrenChanged(AndroidAutoService.ROOT_ID);
		}
	}

	public int getLoadState()
	{
		return loadState;
	}

	// ---------------------------------------------------------------- media ids

	/**
	 * @return the podcast id of "podcast-&lt;id&gt;" or "podcast_episode-&lt;id&gt;:&lt;episode id&gt;"
	 */
	public static String extractPodcastId(String mediaId)
	{
		// For example, "podcast_episode-12:345" and "podcast-12" both give "12"; an id without a
		// dash gives null.
		String rest = afterDash(mediaId);
		if (rest == null)
		{
			return null;
		}
		int colon = rest.indexOf(':');
		return colon < 0 ? rest : rest.substring(0, colon);
	}

	/**
	 * @return the episode id of "podcast_episode-&lt;podcast id&gt;:&lt;episode id&gt;"
	 */
	public static String extractEpisodeId(String mediaId)
	{
		// For example, "podcast_episode-12:345" gives "345"; "podcast-12" has no colon and gives
		// null, which playPauseWithId reads as "play the first episode".
		String rest = afterDash(mediaId);
		if (rest == null)
		{
			return null;
		}
		int colon = rest.indexOf(':');
		return colon < 0 ? null : rest.substring(colon + 1);
	}

	/**
	 * @return the station id of "multistation-&lt;id&gt;" or "start_multistation-&lt;id&gt;"
	 */
	public static String extractMultistationId(String mediaId)
	{
		// Uses the same first-dash rule, so "multistation-7" and "start_multistation-7" both give
		// "7".
		return afterDash(mediaId);
	}

	private static String afterDash(String mediaId)
	{
		if (mediaId == null)
		{
			return null;
		}
		// Splits at the first dash only, so everything after it, later dashes included, is kept.
		int dash = mediaId.indexOf('-');
		return dash < 0 ? null : mediaId.substring(dash + 1);
	}

	static String episodeMediaId(String podcastId, String episodeId)
	{
		// The inverse of the two extract methods: ("12", "345") gives "podcast_episode-12:345".
		return EPISODE_PREFIX + podcastId + ":" + episodeId;
	}

	public static DownloadItem downloadItemFromEpisodeAndPodcast(Episode episode, PodcastEpisode podcast)
	{
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		item.setPodcastId(podcast.getPodcastId());
		// Falls back to the podcast's name when its podcast-name field is empty.
		item.setPodcastName(TextUtils.isEmpty(podcast.getPodcastName()) ? podcast.getName() : podcast.getPodcastName());
		item.setPodcastDescription(podcast.getPodcastDescription());
		item.setPodcastImgUrl(podcast.getImgUrl());
		item.setPodcastImgMd5(podcast.getImgUrlMd5());
		item.setPodcastImgWidth(podcast.getImgWidth());
		item.setPodcastImgHeight(podcast.getImgHeight());
		item.setPodcastPreRollAudioUrl(podcast.getPreRollAudioUrl());
		item.setTrackName(episode.getEpisodeTitle());
		return item;
	}

	// ---------------------------------------------------------------- browsing

	@Override
	public boolean isMatch(String id)
	{
		// "podcast_episode-" doesn't start with "podcast-", so all three forms are tested
		// separately.
		return id != null && (id.equals(MEDIA_ID) || id.startsWith(PODCAST_PREFIX) || id.startsWith(EPISODE_PREFIX));
	}

	@Override
	public boolean isBrowsable()
	{
		return true;
	}

	private AutoUiController.MenuPodcastItem findPodcast(String podcastId)
	{
		if (podcastId != null)
		{
			for (AutoUiController.MenuPodcastItem podcast : podcasts)
			{
				// Podcast ids are compared case-insensitively, and the first match wins.
				if (podcastId.equalsIgnoreCase(podcast.podcast.getPodcastId()))
				{
					return podcast;
				}
			}
		}
		return null;
	}

	@Override
	public List<MediaBrowserCompat.MediaItem> getChildren(String parentId)
	{
		// The branch node lists the podcasts as browsable nodes, and a podcast node lists its
		// episodes as playable items.
		if (MEDIA_ID.equals(parentId))
		{
			ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>();
			for (AutoUiController.MenuPodcastItem podcast : podcasts)
			{
				items.add(createItem(PODCAST_PREFIX + podcast.podcast.getPodcastId(), podcast.getTitle(),
						podcast.getSubtitle(), podcast.getImgUrl(), true));
			}
			return items;
		}
		if (parentId != null && parentId.startsWith(PODCAST_PREFIX))
		{
			AutoUiController.MenuPodcastItem podcast = findPodcast(extractPodcastId(parentId));
			if (podcast == null)
			{
				// An unknown podcast yields null, the same as a node outside this branch.
				return null;
			}
			ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>();
			for (Episode episode : podcast.episodes)
			{
				// Episode art falls back to the podcast image.
				String art = TextUtils.isEmpty(episode.getImageUrl()) ? podcast.getImgUrl() : episode.getImageUrl();
				items.add(createItem(episodeMediaId(podcast.podcast.getPodcastId(), episode.getId()),
						episode.getEpisodeTitle(), podcast.getTitle(), art, false));
			}
			return items;
		}
		return null;
	}

	// ---------------------------------------------------------------- playing

	/**
	 * Plays the episode of the media id (a podcast's id plays its first episode) with its podcast's episodes as the
	 * playlist.
	 */
	@Override
	public void playPauseWithId(String id)
	{
		AutoUiController.MenuPodcastItem podcast;
		String episodeId = null;
		if (MEDIA_ID.equals(id))
		{
			// The branch id plays the first podcast's first episode.
			podcast = podcasts.isEmpty() ? null : podcasts.get(0);
		}
		else
		{
			podcast = findPodcast(extractPodcastId(id));
			episodeId = extractEpisodeId(id);
		}
		// An unknown podcast, or one without episodes, shows the error state; an unknown episode
		// id below is only logged.
		if (podcast == null || podcast.episodes.isEmpty())
		{
			LogFactory.get().w(PodcastsMediaItemController.class, "nothing to play for " + id);
			showError();
			return;
		}
		Episode episode = episodeId == null ? podcast.episodes.get(0) : podcast.getEpisode(episodeId);
		if (episode == null)
		{
			LogFactory.get().w(PodcastsMediaItemController.class, "no episode " + episodeId + " in " + podcast.getTitle());
			return;
		}
		play(podcast, episode);
	}

	private void play(AutoUiController.MenuPodcastItem podcast, Episode episode)
	{
		LogFactory.get().i(PodcastsMediaItemController.class, "play episode " + episode.getId() + " of " + podcast.getTitle());
		AudioServiceController audio = audio();
		// Playing audio is stopped before the playlist is replaced, and the chosen episode is then
		// started by id from that playlist.
		if (audio.isPlaying())
		{
			audio.stopAnyAudio();
		}
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		for (Episode e : podcast.episodes)
		{
			items.add(toDownloadItem(e, podcast));
		}
		audio.clearEpisodesPlaylist();
		audio.addEpisodesToPlayList(items);
		audio.switchAndStartItemFromList(episode.getId());
	}

	private DownloadItem toDownloadItem(Episode episode, AutoUiController.MenuPodcastItem podcast)
	{
		DownloadItem item = downloadItemFromEpisodeAndPodcast(episode, podcast.podcast);
		// The menu's title and image override those of the podcast record, and the branch preroll
		// is used only when the podcast has none.
		item.setPodcastName(podcast.getTitle());
		item.setPodcastImgUrl(podcast.getImgUrl());
		if (TextUtils.isEmpty(item.getPodcastPreRollAudioUrl()))
		{
			item.setPodcastPreRollAudioUrl(prerollUrl);
		}
		return item;
	}

	@Override
	public void resumeOrStart()
	{
		AudioServiceController audio = audio();
		if (audio.getCurrentEpisode() != null)
		{
			// Resumes the current episode if there is one; otherwise plays the first podcast.
			audio.playEpisode(false);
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
	public boolean supportSwitchTo(boolean next)
	{
		// Next and previous are both offered whenever the audio controller is playing an episode.
		return audio().isEpisode();
	}

	@Override
	public void switchTo(boolean next)
	{
		final AudioServiceController audio = audio();
		audio.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>()
		{
			@Override
			public void run()
			{
				// The callback receives the episode to switch to and plays it with its own preroll
				// in the episode context; when there is none, nothing is played.
				DownloadItem nextEpisode = getParam().nextEpisode;
				if (nextEpisode != null)
				{
					audio.playDownloadItem(nextEpisode, nextEpisode.getPodcastPreRollAudioUrl(),
							AudioServiceController.CONTEXT_EPISODE, true);
				}
			}
		}, next);
	}

	@Override
	public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> results, String query)
	{
		super.putSearchResultsForQuery(results, query);
		for (AutoUiController.MenuPodcastItem podcast : podcasts)
		{
			String podcastId = podcast.podcast.getPodcastId();
			if (!podcast.episodes.isEmpty())
			{
				// A podcast-title match points at the podcast's first episode, so choosing it
				// plays that episode; a podcast without episodes can't be found by its title.
				putIfMatches(results, query, podcast.getTitle(), episodeMediaId(podcastId, podcast.episodes.get(0).getId()));
			}
			for (Episode episode : podcast.episodes)
			{
				putIfMatches(results, query, episode.getEpisodeTitle(), episodeMediaId(podcastId, episode.getId()));
			}
		}
	}

	@Override
	protected DisplayInfo getDisplayInfo()
	{
		DownloadItem item = audio().getCurrentEpisode();
		if (item == null || item.getEpisode() == null)
		{
			return new DisplayInfo(MEDIA_ID, title, null, iconUrl);
		}
		// Art prefers the episode image, then the podcast image; the media id is rebuilt in the
		// episode form.
		String art = TextUtils.isEmpty(item.getEpisode().getImageUrl()) ? item.getPodcastImgUrl() : item.getEpisode().getImageUrl();
		DisplayInfo info = new DisplayInfo(episodeMediaId(item.getPodcastId(), item.getId()),
				item.getEpisode().getEpisodeTitle(), item.getPodcastName(), art);
		info.setDuration(audio().getEpisodeDuration());
		return info;
	}

	@Override
	protected long positionOfPlaying()
	{
		// The position comes from the episode player, and showState reports it for the playing and
		// paused states.
		return audio().getEpisodePosition();
	}
}
