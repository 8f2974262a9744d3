package com.mirabex.tunekast3.auto.controllers;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * A branch of the Android Auto menu: its item in the parent's list, its children (when browsable), what playing one
 * of its items does, and what the car screen shows while it plays.
 */
public abstract class MediaItemController extends UiControl
{
	public static final int LOAD_STATE_LOADING = 0;
	public static final int LOAD_STATE_LOADED = 1;
	public static final int LOAD_STATE_FAILED = 2;

	protected static final long ACTIONS_ALWAYS = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
			| PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

	protected final AutoUiController ui;
	protected final String mediaId;
	protected String title;
	protected String subtitle;
	protected String iconUrl;

	public MediaItemController(AutoUiController ui, int id, String mediaId, String title, String iconUrl)
	{
		super(ui, id);
		this.ui = ui;
		this.mediaId = mediaId;
		this.title = title;
		this.iconUrl = iconUrl;
		RoboGuice.injectMembers(ui.getContext(), this);
	}

	public String getMediaId()
	{
		return mediaId;
	}

	/**
	 * @return whether the media id is this branch's or one of its items
	 */
	public boolean isMatch(String id)
	{
		return id != null && (id.equals(mediaId) || id.startsWith(mediaId + "-") || id.startsWith(mediaId + "_"));
	}

	public boolean isBrowsable()
	{
		return false;
	}

	public MediaBrowserCompat.MediaItem toMediaItem()
	{
		return createItem(mediaId, title, subtitle, iconUrl, isBrowsable());
	}

	protected static MediaBrowserCompat.MediaItem createItem(String id, String title, String subtitle, String iconUrl,
			boolean browsable)
	{
		MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
				.setMediaId(id)
				.setTitle(title)
				.setSubtitle(subtitle);
		if (!TextUtils.isEmpty(iconUrl))
		{
			builder.setIconUri(Uri.parse(iconUrl));
		}
		return new MediaBrowserCompat.MediaItem(builder.build(),
				browsable ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
	}

	/**
	 * @return the children of the node, or null when the node is not one of this branch's
	 */
	public List<MediaBrowserCompat.MediaItem> getChildren(String parentId)
	{
		return null;
	}

	public abstract void playPauseWithId(String id);

	public abstract void resumeOrStart();

	public abstract void pauseOrStop();

	public boolean supportSwitchTo(boolean next)
	{
		return false;
	}

	public void switchTo(boolean next)
	{
	}

	/**
	 * Adds the media ids of this branch whose titles match the query, scored from 0 to 1.
	 */
	public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> results, String query)
	{
		putIfMatches(results, query, title, mediaId);
	}

	protected static void putIfMatches(ArrayList<Pair<Float, String>> results, String query, String text, String id)
	{
		float score = matchScore(query, text);
		if (score > 0)
		{
			results.add(new Pair<Float, String>(score, id));
		}
	}

	static float matchScore(String query, String text)
	{
		if (TextUtils.isEmpty(query) || TextUtils.isEmpty(text))
		{
			return 0;
		}
		String q = query.trim().toLowerCase();
		String t = text.trim().toLowerCase();
		if (q.isEmpty())
		{
			return 0;
		}
		if (t.equals(q))
		{
			return 1;
		}
		if (t.contains(q))
		{
			return 0.5f + 0.4f * q.length() / t.length();
		}
		String[] words = q.split("\\s+");
		int found = 0;
		for (String word : words)
		{
			if (t.contains(word))
			{
				found++;
			}
		}
		return 0.4f * found / words.length;
	}

	/**
	 * @return what the car screen shows for this branch's playing item
	 */
	protected abstract DisplayInfo getDisplayInfo();

	protected AudioServiceController audio()
	{
		return ui.getService().getAudioServiceController();
	}

	protected String getString(int resId)
	{
		return ui.getService().getString(resId);
	}

	/**
	 * Shows the playing state of this branch's item on the car screen.
	 */
	protected void showState(int state, long actions, DisplayInfo info)
	{
		long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
		if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED)
		{
			position = positionOfPlaying();
		}
		PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
				.setActions(actions | ACTIONS_ALWAYS)
				.setState(state, position, 1, SystemClock.elapsedRealtime())
				.build();
		ui.getService().update(playbackState, info == null ? null : info.toMetadata());
	}

	protected long positionOfPlaying()
	{
		return PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
	}

	/**
	 * @return the title the car screen shows when this branch's item fails to play
	 */
	protected int getErrorTitle()
	{
		return R.string.auto_error_menu_title;
	}

	protected void showError()
	{
		showState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.ACTION_PLAY,
				new DisplayInfo(mediaId, getString(getErrorTitle()), getString(R.string.auto_error_menu_subtitle), iconUrl));
	}

	/**
	 * The player events of the audio controller: 10 playing, 25 resumed, 20 paused, 30 stopped, 50 buffering,
	 * 100 error.
	 */
	@Override
	public void onMessage(int category, int what, Bundle data)
	{
		switch (what)
		{
			case 10:
			case 25:
				showState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.ACTION_PAUSE
						| PlaybackStateCompat.ACTION_STOP | switchActions(), getDisplayInfo());
				break;
			case 20:
				showState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.ACTION_PLAY | switchActions(),
						getDisplayInfo());
				break;
			case 30:
				showState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.ACTION_PLAY | switchActions(),
						getDisplayInfo());
				break;
			case 50:
				showState(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.ACTION_STOP | switchActions(),
						getDisplayInfo());
				break;
			case 100:
				showError();
				break;
		}
	}

	protected long switchActions()
	{
		long actions = 0;
		if (supportSwitchTo(true))
		{
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
		}
		if (supportSwitchTo(false))
		{
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
		}
		return actions;
	}
}
