/*
 * Routes all playback through one media service facade, tagging each play with an integer audio
 * context. It turns the facade's state, buffering and error callbacks into local broadcasts of
 * category and action codes for the UI. configure, then initialize, must run first: initialize
 * builds the main-looper handler, loads stream urls, installs the episode filter and registers as
 * the facade's listener. Play calls record state for their context: episode info, the
 * stream-interrupt flag, the weather listener and the traffic id. onStateChanged reads it back to
 * choose follow-ups such as preroll then stream, the next traffic report, the next slider item, or
 * a return to the interrupted stream. Alarm sounds use a separate MediaPlayer.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's audio: the station stream, episodes (with their preroll, next/previous), weather and traffic audio through
 * the media service, and the alarm sounds; turns the service's events into player UI messages.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject, MediaServiceFacade.Listener
{
	/**
	 * Context ids passed to the facade with each play and read back through
	 * getRawAudioServiceContext. categoryOf maps episode to 20, podcast app to 25 and every other
	 * context to 10.
	 */
	public static final int CONTEXT_RADIO = 0;
	public static final int CONTEXT_EPISODE = 1;
	public static final int CONTEXT_RADIO_PREROLL = 2;
	public static final int CONTEXT_WEATHER = 6;
	public static final int CONTEXT_TRAFFIC = 8;
	public static final int CONTEXT_PODCAST_APP = 9;

	/**
	 * Preroll progress values, used by EpisodeInfo.prerollRequest and by the state controller's
	 * radio preroll state.
	 */
	public static final int PREROLL_NONE = 0;
	public static final int PREROLL_PLAYING = 4;
	public static final int PREROLL_DONE = 5;

	/**
	 * Marks episode ids that were built from slider items; podcastSliderIdToSliderId strips it
	 * again.
	 */
	private static final String SLIDER_ID_PREFIX = "slider_";

	public static class SwitchEpisodeInfo
	{
		public DownloadItem currentEpisode;
		public DownloadItem nextEpisode;
	}

	/**
	 * Describes what playEpisode plays. changeEpisodeUrl replaces the whole object and keeps the
	 * old one as previousEpisodeInfo.
	 */
	public static class EpisodeInfo
	{
		private String episodeId;
		private String url;
		private String prerollUrl;
		private int context = CONTEXT_EPISODE;
		private int prerollRequest = PREROLL_NONE;

		public String getEpisodeId()
		{
			return episodeId;
		}

		public int getPrerollRequest()
		{
			return prerollRequest;
		}

		public void setPrerollRequest(int prerollRequest)
		{
			this.prerollRequest = prerollRequest;
		}
	}

	/**
	 * The snapshot that startWeatherAudio gives the weather listener and restoreCurrent reads
	 * back.
	 */
	private static class StoredState
	{
		int context;
		boolean wasPlaying;
	}

	@Inject
	private MediaServiceFacade mediaServiceFacade;
	@Inject
	private EpisodeHistoryController episodeHistoryController;
	@Inject
	private TrafficHelper trafficHelper;
	@Inject
	private WeatherHelper weatherHelper;
	@Inject
	private StateController stateController;

	private Context appContext;
	private HandlerWrapper handler;
	private ObjectManagerHelper.AudioServiceInitializer initializer;
	private boolean initialized = false;
	/**
	 * Looked up by context in dispatchState and onBuffering, under the list's own lock.
	 */
	private final List<MediaServiceFilter> filters = new ArrayList<MediaServiceFilter>();
	private final ArrayList<String> streamUrls = new ArrayList<String>();
	/**
	 * Index of the stream url tried now. onError moves it forward; setStreamUrls, and running past
	 * the last url, reset it to 0.
	 */
	private int streamIndex = 0;
	/**
	 * When set, currentStreamUrl uses it instead of the url list, and onError does not fail over.
	 */
	private String passTritonStreamUrl;
	private String tritonBroadcasterKey;
	private String tritonMountKey;
	private String tritonStationNameKey;

	private EpisodeInfo episodeInfo = new EpisodeInfo();
	private EpisodeInfo previousEpisodeInfo = new EpisodeInfo();
	private DownloadItem currentEpisode;
	private final ArrayList<DownloadItem> episodesPlaylist = new ArrayList<DownloadItem>();
	/**
	 * Candidates become the playlist only when setCurrentEpisode picks an item from them. Both
	 * lists are guarded by the playlistCandidates lock.
	 */
	private final ArrayList<DownloadItem> playlistCandidates = new ArrayList<DownloadItem>();
	/**
	 * Set when an episode or traffic report starts over a playing stream, so the stream is played
	 * again after that audio ends.
	 */
	private boolean streamInterrupt = false;
	/**
	 * The previous facade state, used to tell a resume (paused, buffering, playing) from a fresh
	 * start.
	 */
	private int lastState = MediaPlayerService.STATE_STOPPED;
	/**
	 * Maps each played url to its episode id, so a late stop event that carries a url saves its
	 * position to the right episode.
	 */
	private final HashMap<String, String> episodeIdsByUrl = new HashMap<String, String>();
	/**
	 * dispatching and eventEpisodeId are set only during onStateChanged. Within a dispatch,
	 * saveLastEpisodePosition then saves to the event's episode rather than to the current
	 * episodeInfo.
	 */
	private boolean dispatching = false;
	private boolean resuming = false;
	private String eventEpisodeId;

	/**
	 * Listener of the weather report playing now. It is cleared when the report stops or fails, so
	 * it gets exactly one final call.
	 */
	private WeatherAudioListener weatherListener;
	private MediaPlayer alarmPlayer;
	private float alarmVolume = 1f;
	private Runnable onAlarmFinished;
	private final AlarmIntroHelper alarmIntroHelper = new AlarmIntroHelper();

	@Override
	public int getName()
	{
		return ObjectManager.AUDIO_SERVICE_CONTROLLER;
	}

	@Override
	public void configure(Context context, Object initializer)
	{
		// Keeps the application context where there is one.
		this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.initializer = (ObjectManagerHelper.AudioServiceInitializer) initializer;
	}

	@Override
	public void initialize(Context context, int step)
	{
		// A second call does nothing until dispose clears the flag.
		if (initialized)
		{
			return;
		}
		if (appContext == null)
		{
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
		// Every post goes to the main looper, whichever thread posts it.
		handler = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()));
		StationProfile profile = initializer == null ? null : initializer.getStationProfile();
		if (profile != null && profile.getStreamUrls() != null)
		{
			setStreamUrls(profile.getStreamUrls());
		}
		synchronized (filters)
		{
			// Only the episode filter is installed; the other contexts use the default handling in
			// dispatchState.
			filters.clear();
			filters.add(new MediaServiceEpisodeFilter(this));
		}
		// Registered after the handler and filters exist, because the callbacks use both.
		mediaServiceFacade.setListener(this);
		initialized = true;
		log("initialized, step " + step + ", stream urls: " + streamUrls.size());
	}

	@Override
	public boolean isInitialized()
	{
		return initialized;
	}

	@Override
	public void dispose()
	{
		if (!initialized)
		{
			return;
		}
		log("dispose");
		initialized = false;
		mediaServiceFacade.setListener(null);
		stopAnyAudio();
		stopPlayAlarm();
		alarmIntroHelper.stop();
		handler.dispoce();
	}

	public void log(String message)
	{
		LogFactory.get().i(AudioServiceController.class, message);
	}

	public Context getAppContext()
	{
		return appContext;
	}

	public MediaServiceFacade getMediaServiceFacade()
	{
		return mediaServiceFacade;
	}

	public TrafficHelper getTrafficHelper()
	{
		return trafficHelper;
	}

	public void isReadyAsync(Runnable runnable)
	{
		isReadyAsync(runnable, handler);
	}

	public void isReadyAsync(final Runnable runnable, final HandlerWrapper handlerWrapper)
	{
		mediaServiceFacade.whenReady(new Runnable()
		{
			@Override
			public void run()
			{
				// The facade's ready callback re-posts the runnable on the given handler, so it
				// runs on that handler's thread.
				handlerWrapper.post(runnable);
			}
		});
	}

	public boolean isAutoStartAudio()
	{
		StationProfile profile = initializer == null ? null : initializer.getStationProfile();
		return profile != null && profile.isRadioAutoOn();
	}

	public long getPodcastPreRollTimeout()
	{
		AdMaster adMaster = initializer == null ? null : initializer.getAdMaster();
		AdMaster.AdType type = adMaster == null ? null : adMaster.byName("instreamatic");
		// Returns 0 when there is no ad configuration, no type of that name, or no data; otherwise
		// the data's timeout value, which also defaults to 0.
		return type == null || type.getData() == null ? 0 : type.getData().optLong("timeout", 0);
	}

	// ---------------------------------------------------------------- state

	public int getRawAudioServiceState()
	{
		return mediaServiceFacade.getState();
	}

	public int getRawAudioServiceContext()
	{
		return mediaServiceFacade.getAudioContext();
	}

	public boolean isPlaying()
	{
		int state = getRawAudioServiceState();
		// Buffering counts as playing, so isPlayingOrBuffering, isPausedOrStopped and the radio
		// and episode checks all treat buffering as playing.
		return state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING;
	}

	public boolean isPlayingOrBuffering()
	{
		return isPlaying();
	}

	public boolean isPaused()
	{
		return getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED;
	}

	public boolean isPausedOrStopped()
	{
		return !isPlaying();
	}

	public boolean isRadio()
	{
		return getRawAudioServiceContext() == CONTEXT_RADIO;
	}

	public boolean isPodcastApp()
	{
		return getRawAudioServiceContext() == CONTEXT_PODCAST_APP;
	}

	public boolean isEpisode()
	{
		// Also needs currentEpisode, so the episode context without a current item does not count.
		return getRawAudioServiceContext() == CONTEXT_EPISODE && currentEpisode != null;
	}

	public boolean isRadioPlaying()
	{
		return isRadio() && isPlaying();
	}

	public boolean isRadioStopped()
	{
		return !isRadio() || getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED;
	}

	public boolean isEpisodeOrPodcastApp()
	{
		int context = getRawAudioServiceContext();
		return context == CONTEXT_EPISODE || context == CONTEXT_PODCAST_APP;
	}

	public boolean isEpisodePlayOrPaused()
	{
		return isEpisodeOrPodcastApp() && getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED;
	}

	public boolean isPrerollAudio()
	{
		// The episode preroll is tracked in episodeInfo; the radio preroll is read from the facade
		// context until it stops.
		return episodeInfo.prerollRequest == PREROLL_PLAYING || isRadioPreroll();
	}

	private boolean isRadioPreroll()
	{
		return getRawAudioServiceContext() == CONTEXT_RADIO_PREROLL
				&& getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED;
	}

	public boolean isEpisodePlaying()
	{
		return getRawAudioServiceContext() == CONTEXT_EPISODE && isPlaying();
	}

	public boolean isEpisodeStopped()
	{
		return getRawAudioServiceContext() != CONTEXT_EPISODE || getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED;
	}

	public boolean isPlayingNotRadio()
	{
		return !isRadio() && isPlaying();
	}

	public boolean isWeatherAudioPlay()
	{
		return getRawAudioServiceContext() == CONTEXT_WEATHER && getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED;
	}

	public boolean isStreamInterrupt()
	{
		return streamInterrupt;
	}

	public int getEpisodePosition()
	{
		// The stream has no position, so radio gives 0. Radio preroll, weather and traffic return
		// the facade's values.
		return getRawAudioServiceContext() == CONTEXT_RADIO ? 0 : mediaServiceFacade.getPosition();
	}

	public int getEpisodeDuration()
	{
		return getRawAudioServiceContext() == CONTEXT_RADIO ? 0 : mediaServiceFacade.getDuration();
	}

	// ---------------------------------------------------------------- radio

	public void setStreamUrls(List<String> urls)
	{
		synchronized (streamUrls)
		{
			streamUrls.clear();
			for (String url : urls)
			{
				// Empty and null urls are dropped; the order is kept for failover in onError.
				if (!TextUtils.isEmpty(url))
				{
					streamUrls.add(url);
				}
			}
			// A new list restarts failover from its first url.
			streamIndex = 0;
		}
	}

	public void prepareStream(HandlerWrapper handlerWrapper, List<String> urls)
	{
		setStreamUrls(urls);
		log("prepare stream, urls: " + streamUrls.size());
		playRadio();
	}

	private String currentStreamUrl()
	{
		if (!TextUtils.isEmpty(passTritonStreamUrl))
		{
			return passTritonStreamUrl;
		}
		synchronized (streamUrls)
		{
			// The modulo keeps any index within the list; for example, index 3 with 2 urls reads
			// url 1.
			return streamUrls.isEmpty() ? null : streamUrls.get(streamIndex % streamUrls.size());
		}
	}

	public void playRadio()
	{
		// Stations whose type is 3 have no stream; play goes to their slider items instead.
		if (isPodcastStation())
		{
			playPodcastApp();
			return;
		}
		// A paused stream resumes; every other state starts a fresh play.
		if (isRadio() && isPaused())
		{
			log("resume radio");
			mediaServiceFacade.resume();
			return;
		}
		String url = currentStreamUrl();
		if (url == null)
		{
			log("no stream url to play");
			// The same category 40, action 100 message that onError sends for a failed play.
			updateUi(40, 100, null);
			return;
		}
		// This only pauses the alarm; its player is kept.
		stopAlarmSound();
		streamInterrupt = false;
		String preroll = StationLoaderHelper.getPrerollAudioUrl(appContext);
		// The preroll plays only if one is configured, no audio ad has played, and the state
		// controller's preroll state is not done. onRadioPrerollStopped marks it done and calls
		// this method again, which then starts the stream.
		if (!TextUtils.isEmpty(preroll) && !stateController.isAudioAdPlayed()
				&& stateController.getPreRollAudioState() != PREROLL_DONE)
		{
			log("play preroll " + preroll + " before the stream");
			stateController.setPreRollAudioState(PREROLL_PLAYING);
			updateUi(10, 802, null);
			// Played in its own context, so dispatchState can tell its stop from the stream's.
			mediaServiceFacade.play(preroll, CONTEXT_RADIO_PREROLL, 0, false);
			return;
		}
		log("play radio " + url);
		mediaServiceFacade.play(url, CONTEXT_RADIO, 0, false);
	}

	private void onRadioPrerollStopped(int stopContext)
	{
		// A completed or failed preroll leads on to the stream; a stop for any other reason ends
		// there.
		if (stopContext == MediaPlayerService.STOP_COMPLETED || stopContext == MediaPlayerService.STOP_ERROR)
		{
			stateController.setPreRollAudioState(PREROLL_DONE);
			updateUi(10, 803, null);
			playRadio();
		}
	}

	private boolean isPodcastStation()
	{
		StationProfile profile = initializer == null ? null : initializer.getStationProfile();
		return profile != null && profile.getStationType() == 3;
	}

	/**
	 * A podcast station's play: resumes its paused item or plays its current (first) slider item.
	 */
	private void playPodcastApp()
	{
		if (isPodcastApp() && isPaused())
		{
			mediaServiceFacade.resume();
			return;
		}
		// Plays the current episode if there is one, otherwise the first slider item.
		playSliderItem(podcastPlayerGetFirstItemToPlay());
	}

	private void playSliderItem(DownloadItem item)
	{
		if (item == null)
		{
			log("no slider item to play");
			return;
		}
		// Slider items play without a preroll in the podcast-app context. The broadcast tells the
		// UI which slider cell is now current.
		playDownloadItem(item, null, CONTEXT_PODCAST_APP, false);
		Bundle extras = new Bundle();
		extras.putString(NewRadioPlayer.EXTRA_SLIDER_ID, item.getId());
		updateUi(25, 1000, extras);
	}

	private DownloadItem nextSliderItem()
	{
		SliderMaster slider = initializer == null ? null : initializer.getSliderMaster();
		List<SliderMasterItem> items = slider == null ? new ArrayList<SliderMasterItem>() : slider.getSliderMasterItems();
		String id = currentEpisode == null ? null : podcastSliderIdToSliderId(currentEpisode.getId());
		// The loop stops before the last item, so the last item, or an id not in the list, gives
		// null. For example, with items A, B, C and current slider_B, the result is C.
		for (int i = 0; i + 1 < items.size(); i++)
		{
			if (items.get(i).getSliderCellId().equals(id))
			{
				return sliderItemToDownloadItem(items.get(i + 1));
			}
		}
		return null;
	}

	public void pauseRadio()
	{
		if (isRadio())
		{
			mediaServiceFacade.pause();
		}
	}

	public void setPassTritonStreamUrlKey(String url)
	{
		// A non-empty value makes currentStreamUrl ignore the url list.
		passTritonStreamUrl = url;
	}

	public void setTritonBroadcasterKey(String key)
	{
		tritonBroadcasterKey = key;
	}

	public void setTritonMountKey(String key)
	{
		tritonMountKey = key;
	}

	public void setTritonStrtionNameKey(String key)
	{
		tritonStationNameKey = key;
		log("triton: broadcaster=" + tritonBroadcasterKey + " mount=" + tritonMountKey + " station=" + key);
	}

	public void stopAnyAudio()
	{
		// Skips the stop when the facade is already stopped, whatever the context.
		if (getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED)
		{
			mediaServiceFacade.stop();
		}
	}

	// ---------------------------------------------------------------- episodes

	public EpisodeInfo getEpisodeInfo()
	{
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo()
	{
		return previousEpisodeInfo;
	}

	public DownloadItem getCurrentEpisode()
	{
		return currentEpisode;
	}

	public void setCurrentEpisode(DownloadItem item)
	{
		currentEpisode = item;
		synchronized (playlistCandidates)
		{
			// Candidates replace the playlist only when the item is among them; otherwise the
			// existing playlist stays.
			if (item != null && indexOf(playlistCandidates, item.getId()) >= 0)
			{
				episodesPlaylist.clear();
				episodesPlaylist.addAll(playlistCandidates);
			}
		}
	}

	public String getEpisodeAudioUrl()
	{
		return mediaServiceFacade.getEpisodeAudioUrl();
	}

	public void changeEpisodeUrl(String episodeId, String url, String prerollUrl, int context)
	{
		// The new info starts with prerollRequest NONE, so its preroll plays again.
		previousEpisodeInfo = episodeInfo;
		EpisodeInfo info = new EpisodeInfo();
		info.episodeId = episodeId;
		info.url = url;
		info.prerollUrl = prerollUrl;
		info.context = context;
		episodeInfo = info;
	}

	public void playDownloadItem(DownloadItem item, String prerollUrl, int context, boolean start)
	{
		String url = item.getEpisode() == null ? null : item.getEpisode().getAudioUrl();
		// A completed download whose file exists plays from the file. Otherwise the remote url is
		// used; that is null without an episode, and playEpisode then only logs.
		if (item.isDownloadComplete() && item.getFilePath() != null && new File(item.getFilePath()).exists())
		{
			url = item.getFilePath();
		}
		changeEpisodeUrl(item.getId(), url, prerollUrl, context);
		setCurrentEpisode(item);
		playEpisode(start);
	}

	public void playEpisode(boolean fromStart)
	{
		final EpisodeInfo info = episodeInfo;
		if (TextUtils.isEmpty(info.url))
		{
			log("no episode to play");
			return;
		}
		// Resumes only when not starting over, when paused in the same context, and when the
		// facade still holds this episode's id, which is stored through setEpisodeAudioUrl below.
		if (!fromStart && isPaused() && getRawAudioServiceContext() == info.context
				&& TextUtils.equals(info.episodeId, mediaServiceFacade.getEpisodeAudioUrl()))
		{
			log("resume episode " + info.episodeId);
			mediaServiceFacade.resume();
			return;
		}
		if (isRadioPlaying())
		{
			// Remembers the interrupted stream, so runNextPlay or a completed stop can return to
			// it.
			streamInterrupt = true;
		}
		stopAlarmSound();
		if (fromStart)
		{
			// fromStart clears the saved position, so callEpisodePlay reads 0.
			episodeHistoryController.savePosition(info.episodeId, 0);
		}
		// Set before the preroll as well, so a later resume check matches this episode.
		mediaServiceFacade.setEpisodeAudioUrl(info.episodeId);
		if (!TextUtils.isEmpty(info.prerollUrl) && info.prerollRequest != PREROLL_DONE)
		{
			log("play preroll " + info.prerollUrl + " before " + info.episodeId);
			// While the preroll plays, PLAYING makes isPrerollAudio true; callEpisodePlay later
			// marks it DONE.
			info.prerollRequest = PREROLL_PLAYING;
			mediaServiceFacade.play(info.prerollUrl, info.context, 0, false);
		}
		else
		{
			callEpisodePlay();
		}
	}

	public void callEpisodePlay()
	{
		EpisodeInfo info = episodeInfo;
		// Marked done, so replaying the same info skips the preroll.
		info.prerollRequest = PREROLL_DONE;
		int position = episodeHistoryController.getPosition(info.episodeId);
		log("play episode " + info.episodeId + " from " + position);
		episodeIdsByUrl.put(info.url, info.episodeId);
		mediaServiceFacade.setEpisodeAudioUrl(info.episodeId);
		mediaServiceFacade.play(info.url, info.context, position, false);
		if (currentEpisode != null)
		{
			// Saves 1 as the last player for the episode context and 0 for the podcast app.
			NotificationPlayer.saveLastPlayer(appContext, info.context == CONTEXT_EPISODE ? 1 : 0, currentEpisode);
		}
	}

	public void seekPlayingPosition(int positionMs)
	{
		// No seeking in the stream or during a preroll.
		if (isEpisodeOrPodcastApp() && !isPrerollAudio())
		{
			mediaServiceFacade.seekTo(positionMs);
		}
	}

	public DownloadItem podcastPlayerGetFirstItemToPlay()
	{
		if (currentEpisode != null)
		{
			return currentEpisode;
		}
		SliderMaster slider = initializer == null ? null : initializer.getSliderMaster();
		if (slider == null || slider.getSliderMasterItems() == null || slider.getSliderMasterItems().isEmpty())
		{
			return null;
		}
		return sliderItemToDownloadItem(slider.getSliderMasterItems().get(0));
	}

	public void pauseEpisode()
	{
		if (!isRadio())
		{
			mediaServiceFacade.pause();
		}
	}

	public void stopEpisode()
	{
		if (getRawAudioServiceContext() == CONTEXT_EPISODE || isPodcastApp())
		{
			mediaServiceFacade.stop();
		}
	}

	public void saveLastEpisodePosition(int position)
	{
		// During onStateChanged this is the episode of the event's url, so a late event after a
		// switch saves to the episode it belongs to.
		String episodeId = dispatching ? eventEpisodeId : episodeInfo.episodeId;
		if (episodeId != null)
		{
			episodeHistoryController.savePosition(episodeId, position);
		}
	}

	public void runNextPlay()
	{
		// Paused non-radio audio resumes; otherwise the stream plays again if it was interrupted
		// or the station is a podcast station.
		if (isPaused() && !isRadio())
		{
			mediaServiceFacade.resume();
		}
		else if (streamInterrupt || isPodcastStation())
		{
			log("episode over, back to the stream");
			playRadio();
		}
	}

	public void clearEpisodesPlaylistCandidate()
	{
		synchronized (playlistCandidates)
		{
			playlistCandidates.clear();
		}
	}

	public void addEpisodesPlaylistCandidate(PodcastEpisode podcastEpisode, String name)
	{
		if (podcastEpisode == null || podcastEpisode.getEpisodes() == null)
		{
			return;
		}
		synchronized (playlistCandidates)
		{
			for (Episode episode : podcastEpisode.getEpisodes())
			{
				DownloadItem item = new DownloadItem();
				item.setEpisode(episode);
				item.setPodcastId(podcastEpisode.getPodcastId());
				item.setPodcastName(name);
				item.setPodcastDescription(podcastEpisode.getPodcastDescription());
				item.setPodcastImgUrl(podcastEpisode.getImgUrl());
				item.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
				item.setPodcastImgWidth(podcastEpisode.getImgWidth());
				item.setPodcastImgHeight(podcastEpisode.getImgHeight());
				item.setPodcastPreRollAudioUrl(podcastEpisode.getPreRollAudioUrl());
				playlistCandidates.add(item);
			}
		}
	}

	public void clearEpisodesPlaylist()
	{
		synchronized (playlistCandidates)
		{
			episodesPlaylist.clear();
		}
	}

	public void addEpisodesToPlayList(List<DownloadItem> items)
	{
		synchronized (playlistCandidates)
		{
			episodesPlaylist.addAll(items);
		}
	}

	public void switchAndStartItemFromList(String episodeId)
	{
		DownloadItem item;
		synchronized (playlistCandidates)
		{
			// Only items already in the playlist can be switched to; the first id match wins.
			int index = indexOf(episodesPlaylist, episodeId);
			item = index < 0 ? null : episodesPlaylist.get(index);
		}
		if (item == null)
		{
			log("episode " + episodeId + " is not in the playlist");
			return;
		}
		// Items from the list play with their podcast's preroll.
		playDownloadItem(item, item.getPodcastPreRollAudioUrl(), CONTEXT_EPISODE, false);
	}

	public void switchToNextOrPreviousEpisode(final RunnableWithParams<SwitchEpisodeInfo> callback, boolean next)
	{
		SwitchEpisodeInfo info = new SwitchEpisodeInfo();
		info.currentEpisode = currentEpisode;
		synchronized (playlistCandidates)
		{
			// A current episode not in the playlist gives -1 and no neighbour. At either end
			// nextEpisode stays null; for example, size 3, index 2 and next give target 3, which
			// yields null.
			int index = currentEpisode == null ? -1 : indexOf(episodesPlaylist, currentEpisode.getId());
			int target = next ? index + 1 : index - 1;
			if (index >= 0 && target >= 0 && target < episodesPlaylist.size())
			{
				info.nextEpisode = episodesPlaylist.get(target);
			}
		}
		callback.setParam(info);
		// The callback is always posted, even with a null nextEpisode.
		handler.post(callback);
	}

	private static int indexOf(List<DownloadItem> list, String id)
	{
		for (int i = 0; i < list.size(); i++)
		{
			// A null id never matches.
			if (id != null && id.equals(list.get(i).getId()))
			{
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- weather and traffic

	public void startWeatherAudio(String url, final WeatherAudioListener listener)
	{
		// The snapshot is taken before the weather url is resolved, so it records what played
		// before the report.
		StoredState stored = new StoredState();
		stored.context = getRawAudioServiceContext();
		stored.wasPlaying = isPlaying();
		listener.setStoredAudioServiceState(stored);
		weatherHelper.prepareWeatherAudioUrl(url, listener, new RunnableWithParams<String>()
		{
			@Override
			public void run()
			{
				final String audioUrl = getParam();
				// The resolved url arrives in a callback; the play is posted to the handler.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						log("play weather audio " + audioUrl);
						// Stored just before the play, so dispatchState routes this report's
						// events to it.
						weatherListener = listener;
						mediaServiceFacade.play(audioUrl, CONTEXT_WEATHER, 0, false);
					}
				});
			}
		});
	}

	public void stopWeatherAudio()
	{
		if (getRawAudioServiceContext() == CONTEXT_WEATHER)
		{
			mediaServiceFacade.stop();
		}
	}

	public void restoreCurrent(Object storedData)
	{
		// Restores only audio that was playing. Radio and episode contexts are restored; traffic
		// and the podcast app are not.
		if (!(storedData instanceof StoredState) || !((StoredState) storedData).wasPlaying)
		{
			return;
		}
		StoredState stored = (StoredState) storedData;
		if (stored.context == CONTEXT_RADIO)
		{
			playRadio();
		}
		else if (stored.context == CONTEXT_EPISODE)
		{
			// false keeps the episode's saved position.
			playEpisode(false);
		}
	}

	public void playTraffic(boolean interruptStream, String trafficId, String audioUrl)
	{
		// An empty url plays nothing and leaves the current audio alone.
		if (TextUtils.isEmpty(audioUrl))
		{
			return;
		}
		if (interruptStream && isRadioPlaying())
		{
			// With interruptStream false, as when play-all moves on, the flag keeps its earlier
			// value.
			streamInterrupt = true;
		}
		trafficHelper.setCurrentTrafficId(trafficId);
		log("play traffic " + trafficId);
		mediaServiceFacade.play(audioUrl, CONTEXT_TRAFFIC, 0, false);
	}

	public void stopTraffic(boolean resumeStream)
	{
		if (getRawAudioServiceContext() == CONTEXT_TRAFFIC)
		{
			mediaServiceFacade.stop();
		}
		// The helper is told in every context, so its current report is cleared.
		trafficHelper.onAudioStopped();
		if (resumeStream && streamInterrupt)
		{
			playRadio();
		}
	}

	// ---------------------------------------------------------------- volume

	private AudioManager audioManager()
	{
		return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public int getMaxVolume()
	{
		return audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public int getVolume()
	{
		return audioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(int volume)
	{
		// Clamped to 0..max; for example, 20 with a max of 15 sets 15. Flag 0 shows no system UI.
		audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, getMaxVolume())), 0);
	}

	// ---------------------------------------------------------------- alarm

	public void prepareAlarm(String assetName, Runnable onFinished)
	{
		// Releases any earlier player and replaces the finish callback.
		stopPlayAlarm();
		onAlarmFinished = onFinished;
		MediaPlayer player = new MediaPlayer();
		try
		{
			AssetFileDescriptor descriptor = appContext.getAssets().openFd(assetName);
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			// Plays on the alarm stream, so the music volume does not apply.
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.prepare();
			player.setVolume(alarmVolume, alarmVolume);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (!mp.isLooping())
					{
						// The callback is read before the player is released, then runs with
						// alarmPlayer already null, so it may prepare a new alarm.
						Runnable finished = onAlarmFinished;
						stopPlayAlarm();
						if (finished != null)
						{
							finished.run();
						}
					}
				}
			});
			alarmPlayer = player;
			log("alarm prepared: " + assetName);
		}
		catch (Exception ex)
		{
			LogFactory.get().e(AudioServiceController.class, "Alarm sound " + assetName + " not playable", ex);
			// On failure the new player is released and alarmPlayer stays null, because
			// stopPlayAlarm cleared it above.
			player.release();
			updateUi(40, 100, null);
		}
	}

	public void setAlarmVolume(int volumePercent)
	{
		// The percent is clamped to 0–100 and scaled; for example, 50 gives 0.5f. It applies now
		// and to players prepared later.
		alarmVolume = Math.max(0, Math.min(100, volumePercent)) / 100f;
		if (alarmPlayer != null)
		{
			alarmPlayer.setVolume(alarmVolume, alarmVolume);
		}
	}

	public void playAlarmOnce()
	{
		if (alarmPlayer != null)
		{
			alarmPlayer.setLooping(false);
			alarmPlayer.start();
		}
	}

	public void playAlarmLoop()
	{
		if (alarmPlayer == null)
		{
			// Falls back to the beep asset and keeps the current finish callback.
			prepareAlarm("beep.mp3", onAlarmFinished);
		}
		if (alarmPlayer != null)
		{
			alarmPlayer.setLooping(true);
			alarmPlayer.start();
		}
	}

	public void stopPlayAlarm()
	{
		if (alarmPlayer != null)
		{
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}

	private void stopAlarmSound()
	{
		if (alarmPlayer != null && alarmPlayer.isPlaying())
		{
			// Paused, not released, so the prepared player stays usable.
			alarmPlayer.pause();
		}
	}

	public void playPlarmIntro(AlarmIntroHelper.AlarmIntroListener listener)
	{
		StationProfile profile = initializer == null ? null : initializer.getStationProfile();
		alarmIntroHelper.play(appContext, profile == null ? null : profile.getAlarmIntro(), listener);
	}

	public void stopAlarmIntro()
	{
		alarmIntroHelper.stop();
	}

	public boolean isAlarmIntoPlay()
	{
		return alarmIntroHelper.isPlaying();
	}

	// ---------------------------------------------------------------- UI messages

	public void updateUi(int category, int what, Bundle extras)
	{
		Intent intent = new Intent(UiController.ACTION_UPDATE);
		if (extras != null)
		{
			// Extras are copied first, so the category and action keys written next win over any
			// extras with the same names.
			intent.putExtras(extras);
		}
		intent.putExtra(UiController.Category.EXTRA, category);
		intent.putExtra(UiController.Action.EXTRA, what);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	public void updateViewAfterResume()
	{
		int context = getRawAudioServiceContext();
		int state = getRawAudioServiceState();
		// Redraws from the facade's current context and state; it never reports a resume (25).
		updateUi(categoryOf(context), whatOfState(state, false), null);
	}

	private static int categoryOf(int context)
	{
		switch (context)
		{
			case CONTEXT_EPISODE:
				return 20;
			case CONTEXT_PODCAST_APP:
				return 25;
			default:
				return 10;
		}
	}

	private static int whatOfState(int state, boolean resumed)
	{
		switch (state)
		{
			case MediaPlayerService.STATE_PLAYING:
				// Returns 25 only when playing follows a buffering that followed a pause (see
				// dispatchState).
				return resumed ? 25 : 10;
			case MediaPlayerService.STATE_BUFFERING:
				return 50;
			case MediaPlayerService.STATE_PAUSED:
				return 20;
			default:
				return 30;
		}
	}

	private MediaServiceFilter filterFor(int context)
	{
		synchronized (filters)
		{
			for (MediaServiceFilter filter : filters)
			{
				// Returns the first filter for the context.
				if (filter.getFilterContext() == context)
				{
					return filter;
				}
			}
		}
		return null;
	}

	@Override
	public void onStateChanged(int state, int context, int stopContext, int position, String url)
	{
		dispatching = true;
		// The event's url, not the facade's current one, picks the episode.
		eventEpisodeId = url == null ? null : episodeIdsByUrl.get(url);
		// a stop that comes after the next play started (or of another url) is not the stop of what plays now
		boolean stale = state == MediaPlayerService.STATE_STOPPED && (getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED
				|| !TextUtils.equals(url, mediaServiceFacade.getUrl()));
		try
		{
			// A stale stop of a replaced episode still saves its last position, because stale
			// events skip the filters.
			if (stale && stopContext == MediaPlayerService.STOP_REPLACED && eventEpisodeId != null)
			{
				episodeHistoryController.savePosition(eventEpisodeId, position);
			}
			dispatchState(state, context, stopContext, position, stale);
		}
		finally
		{
			// Cleared in finally, so an exception in a filter never leaves later saves pointing at
			// the event's episode.
			dispatching = false;
			eventEpisodeId = null;
		}
	}

	private void dispatchState(int state, int context, int stopContext, int position, boolean stale)
	{
		int previous = lastState;
		lastState = state;
		// Paused then buffering sets resuming; a later playing consumes it, and any other state
		// clears it. For example, PAUSED, BUFFERING, PLAYING gives resumed true once, while
		// STOPPED, BUFFERING, PLAYING gives false.
		if (state == MediaPlayerService.STATE_BUFFERING && previous == MediaPlayerService.STATE_PAUSED)
		{
			resuming = true;
		}
		else if (state != MediaPlayerService.STATE_BUFFERING && state != MediaPlayerService.STATE_PLAYING)
		{
			resuming = false;
		}
		boolean resumed = state == MediaPlayerService.STATE_PLAYING && resuming;
		if (resumed)
		{
			resuming = false;
		}
		if (context == CONTEXT_WEATHER && weatherListener != null)
		{
			WeatherAudioListener listener = weatherListener;
			if (state == MediaPlayerService.STATE_PLAYING)
			{
				listener.onAudioStarted();
			}
			else if (state == MediaPlayerService.STATE_STOPPED)
			{
				// Cleared before the call, so a play started by restoreCurrent does not reach this
				// listener.
				weatherListener = null;
				listener.onAudioStopped();
			}
		}
		// During play-all a completed report starts the next one, and the event goes no further:
		// no UI message and no return to the stream.
		if (context == CONTEXT_TRAFFIC && state == MediaPlayerService.STATE_STOPPED
				&& stopContext == MediaPlayerService.STOP_COMPLETED && trafficHelper.isPlayAll())
		{
			TrafficItem next = trafficHelper.getNextPlayAllItem();
			if (next != null)
			{
				playTraffic(false, next.getId(), next.getAudioUrl());
				return;
			}
		}
		// Stale events skip the filters and go straight to the default UI message.
		MediaServiceFilter filter = stale ? null : filterFor(context);
		boolean handled = false;
		if (filter != null)
		{
			switch (state)
			{
				case MediaPlayerService.STATE_BUFFERING:
					handled = filter.onBufferingNative();
					break;
				case MediaPlayerService.STATE_PLAYING:
					handled = resumed ? filter.onResumeNative() : filter.onStartNative();
					break;
				case MediaPlayerService.STATE_PAUSED:
					handled = filter.onPauseNative(position);
					break;
				default:
					handled = filter.onStopNative(stopContext, position);
					break;
			}
		}
		if (!handled)
		{
			updateUi(categoryOf(context), whatOfState(state, resumed), null);
		}
		if (context == CONTEXT_RADIO && state == MediaPlayerService.STATE_PLAYING)
		{
			// A playing stream records radio (0) as the last player.
			NotificationPlayer.saveLastPlayer(appContext, 0, null);
		}
		// Follow-ups run only for a current stop.
		if (state != MediaPlayerService.STATE_STOPPED || stale)
		{
			return;
		}
		if (context == CONTEXT_RADIO_PREROLL)
		{
			onRadioPrerollStopped(stopContext);
		}
		else if (context == CONTEXT_PODCAST_APP && stopContext == MediaPlayerService.STOP_COMPLETED)
		{
			playSliderItem(nextSliderItem());
		}
		else if (stopContext == MediaPlayerService.STOP_COMPLETED && context != CONTEXT_EPISODE && context != CONTEXT_RADIO
				&& streamInterrupt)
		{
			// Traffic or weather that completes over an interrupted stream returns to it; episode
			// and radio stops are excluded here.
			playRadio();
		}
	}

	@Override
	public void onBuffering(int percent)
	{
		int context = getRawAudioServiceContext();
		MediaServiceFilter filter = filterFor(context);
		// A filter returning true takes the percent; otherwise the UI gets action 40 with a
		// BUFFER_PERCENT extra.
		if (filter == null || !filter.onBufferingPercentNative(percent))
		{
			Bundle extras = new Bundle();
			extras.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
			updateUi(categoryOf(context), 40, extras);
		}
	}

	@Override
	public void onError(String error)
	{
		int context = getRawAudioServiceContext();
		log("audio error in context " + context + ": " + error);
		if (context == CONTEXT_WEATHER && weatherListener != null)
		{
			WeatherAudioListener listener = weatherListener;
			// Cleared before the call, so a stop that follows does not call it again.
			weatherListener = null;
			listener.onErrorFromService(error);
		}
		// A failed preroll sends no error message. If the facade then reports a stop with
		// STOP_ERROR, onRadioPrerollStopped plays the stream.
		if (context == CONTEXT_RADIO_PREROLL)
		{
			log("the preroll fails, the stream follows");
			return;
		}
		if (context == CONTEXT_RADIO)
		{
			synchronized (streamUrls)
			{
				// Failover tries the next url while one remains and no override url is set. For
				// example, with 3 urls an error at index 1 moves to 2; an error at 2 resets to 0
				// and shows the error.
				if (streamIndex + 1 < streamUrls.size() && TextUtils.isEmpty(passTritonStreamUrl))
				{
					streamIndex++;
					log("trying the next stream url");
					mediaServiceFacade.play(streamUrls.get(streamIndex), CONTEXT_RADIO, 0, false);
					return;
				}
				streamIndex = 0;
			}
		}
		Bundle extras = new Bundle();
		extras.putString(MediaPlayerService.EXTRA_ERROR, error);
		updateUi(40, 100, extras);
	}

	// ---------------------------------------------------------------- slider items

	public static String podcastSliderIdToSliderId(String id)
	{
		if (id != null && id.startsWith(SLIDER_ID_PREFIX))
		{
			return id.substring(SLIDER_ID_PREFIX.length());
		}
		// Ids without the prefix pass through unchanged.
		return id;
	}

	public static DownloadItem sliderItemToDownloadItem(SliderMasterItem sliderItem)
	{
		if (sliderItem == null)
		{
			return null;
		}
		Episode episode = new Episode();
		// The prefix keeps slider-based ids apart from episode ids; downloadsItemToSliderItem
		// strips it again.
		episode.setId(SLIDER_ID_PREFIX + sliderItem.getSliderCellId());
		episode.setEpisodeTitle(sliderItem.getLine1());
		episode.setEpisodeDescription(sliderItem.getLine2());
		episode.setAudioUrl(sliderItem.getCellAtnUrl());
		episode.setImageUrl(sliderItem.getCellImageUrl());
		episode.setImageMd5(sliderItem.getCellImageMd5());
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		item.setPodcastImgUrl(sliderItem.getCellImageUrl());
		item.setPodcastImgMd5(sliderItem.getCellImageMd5());
		item.setPodcastName(sliderItem.getLine1());
		item.setPodcastDescription(sliderItem.getLine2());
		return item;
	}

	public static SliderMasterItem downloadsItemToSliderItem(DownloadItem item)
	{
		if (item == null || item.getEpisode() == null)
		{
			return null;
		}
		SliderMasterItem sliderItem = new SliderMasterItem();
		// Going through sliderItemToDownloadItem and then this method gives back the same cell id,
		// lines, audio url and image fields.
		sliderItem.setSliderCellId(podcastSliderIdToSliderId(item.getId()));
		sliderItem.setLine1(item.getEpisode().getEpisodeTitle());
		sliderItem.setLine2(item.getEpisode().getEpisodeDescription());
		sliderItem.setCellAtnUrl(item.getEpisode().getAudioUrl());
		sliderItem.setCellImageUrl(item.getEpisode().getImageUrl());
		sliderItem.setCellImageMd5(item.getEpisode().getImageMd5());
		return sliderItem;
	}
}
