/*
 * Drives the live stream item. initialize passes the station's stream urls to the audio controller
 * and registers for now-playing updates; play and pause go to the audio controller's radio
 * methods. The display shows the second and third lines and the art of the first now-playing
 * entry. Without usable lines it falls back to the station name, the play-radio subtitle and the
 * splash image. Feed updates and player messages both pass through onMessage, which turns a feed
 * change (200) into the current player state, so the base class redraws with fresh information.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.os.Bundle;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.StationProfile;

/**
 * The station's live stream: one playable item; while it plays the car screen shows what the station plays now.
 */
public class StreamMediaItemController extends MediaItemController
{
	public static final String MEDIA_ID = "stream";

	private final StationProfile stationProfile;
	private final CurrentPlayingManager currentPlayingManager;

	/**
	 * A feed change reaches the screen only while the radio context is current; during an episode,
	 * weather or traffic it is dropped.
	 */
	private final RunnableWithParams<CurrentMaster> currentPlayingListener = new RunnableWithParams<CurrentMaster>()
	{
		@Override
		public void run()
		{
			if (audio().isRadio())
			{
				onMessage(10, 200, null);
			}
		}
	};

	public StreamMediaItemController(AutoUiController ui, int id, StationProfile stationProfile,
			CurrentPlayingManager currentPlayingManager)
	{
		super(ui, id, MEDIA_ID, stationProfile.getDisplayStationName(), stationProfile.getIconUrl());
		this.stationProfile = stationProfile;
		this.currentPlayingManager = currentPlayingManager;
		// subtitle is the base-class field that the fallback display uses as its second line.
		this.subtitle = getString(R.string.auto_title_play_radio);
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// A profile without stream urls leaves the audio controller's list as it was.
		if (stationProfile.getStreamUrls() != null)
		{
			audio().setStreamUrls(stationProfile.getStreamUrls());
		}
		if (currentPlayingManager != null)
		{
			currentPlayingManager.registerListener(currentPlayingListener);
		}
	}

	@Override
	public boolean isMatch(String id)
	{
		return MEDIA_ID.equals(id);
	}

	/**
	 * @param currentMaster the now-playing feed to show, or null for the last one loaded
	 */
	public DisplayInfo getScreenDisplayInfo(CurrentMaster currentMaster)
	{
		if (currentMaster == null && currentPlayingManager != null)
		{
			// A null argument takes the latest cached feed, so getDisplayInfo shows current data
			// without waiting for the next update.
			currentMaster = currentPlayingManager.getLastLoaded();
		}
		CurrentMasterItem item = currentMaster == null ? null : currentMaster.getCurrentMasterItem(0);
		// The entry is used if line2 or line3 has text. For example, line2 "Song" with an empty
		// line3 is shown, while both empty falls back to the station name.
		if (item != null && !(TextUtils.isEmpty(item.getLine2()) && TextUtils.isEmpty(item.getLine3())))
		{
			// The entry's own image is preferred; the station splash is used only when it is
			// empty.
			String art = TextUtils.isEmpty(item.getCellImageUrl()) ? stationProfile.getSplashScreenUlr() : item.getCellImageUrl();
			return new DisplayInfo(MEDIA_ID, item.getLine2(), item.getLine3(), art);
		}
		return new DisplayInfo(MEDIA_ID, stationProfile.getDisplayStationName(), subtitle, stationProfile.getSplashScreenUlr());
	}

	@Override
	protected DisplayInfo getDisplayInfo()
	{
		return getScreenDisplayInfo(null);
	}

	@Override
	public void playPauseWithId(String id)
	{
		AudioServiceController audio = audio();
		// Tapping while the stream plays or buffers keeps it going instead of pausing. Otherwise
		// any other audio is stopped first, so the stream starts through playRadio with its
		// preroll and url list.
		if (audio.isRadio() && audio.isPlayingOrBuffering())
		{
			return;
		}
		LogFactory.get().i(StreamMediaItemController.class, "play the stream");
		audio.stopAnyAudio();
		audio.playRadio();
	}

	@Override
	public void resumeOrStart()
	{
		audio().playRadio();
	}

	@Override
	public void pauseOrStop()
	{
		audio().stopAnyAudio();
	}

	/**
	 * 200: the now-playing feed changed; 40: buffering progress; the others are the player states.
	 */
	@Override
	public void onMessage(int category, int what, Bundle data)
	{
		if (what == 200)
		{
			int state = audio().getRawAudioServiceState();
			// This is the same mapping as the audio controller's whatOfState without its resume
			// case: playing 10, buffering 50, paused 20, anything else 30.
			super.onMessage(category, state == MediaPlayerService.STATE_PLAYING ? 10
					: state == MediaPlayerService.STATE_BUFFERING ? 50
					: state == MediaPlayerService.STATE_PAUSED ? 20 : 30, data);
		}
		else if (what != 40)
		{
			super.onMessage(category, what, data);
		}
	}
}
