/*
 * Runs the Android Auto media browser for the station: setupView builds the root menu controller,
 * shows a waiting placeholder and starts loadData on a background thread. loadData takes the
 * station profile from the data cache or the network, then createMenuWithStationProfile adds the
 * stream controller and, where the navigation control has entries, the podcast, downloads, weather
 * and traffic controllers, and registers each for message codes. Playback commands go to the
 * controller picked from the audio service's current context, and search queries are scored by
 * every main-menu controller, with the highest score winning. Static helpers turn player-service
 * states into media-session values.
 */
package com.mirabex.tunekast3.auto;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.controllers.DownloadsMediaItemController;
import com.mirabex.tunekast3.auto.controllers.MediaItemController;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.auto.controllers.RootMediaItemController;
import com.mirabex.tunekast3.auto.controllers.StreamMediaItemController;
import com.mirabex.tunekast3.auto.controllers.TrafficMediaItemController;
import com.mirabex.tunekast3.auto.controllers.WeatherMediaItemController;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Pair;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoUiController extends UiController implements AndroidAutoService.UiInterfecce {
	/**
	 * Caps how many podcasts loadPodcasts keeps, and is also the block size that loadPodcasts uses
	 * to shrink the episode budget.
	 */
	public static final int MAX_PODCASTS = 10;
	/**
	 * Episode budget for each podcast in loadPodcasts, before the per-block reduction.
	 */
	public static final int MAX_EPISODES = 15;

	/**
	 * Needs setService to have run first, because service is dereferenced directly.
	 */
	public Context getContext(){
		return service.getApplicationContext();
	}

	@Override
	public int getCategory() {
		return 100;
	}

	/**
	 * The focus extra picks which tag extra is read, and any other focus, including a missing one,
	 * falls back to the title extra. extras must be non-null. If the tag is empty, or the tag
	 * search finds nothing, the raw query is searched instead, so the result can still be null.
	 */
	private String searchMediaIdForQuery(String query, Bundle extras) {
		String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
		String tag = "";
		// tag kinds: 0 artist, 1 album, 2 genre, 3 radio, 4 playlist, 5 title
		int tagId;
		if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
			tagId = 0;
			tag = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
		} else if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
			tagId = 1;
			tag = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
		} else if (TextUtils.equals(focus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
			tagId = 2;
			tag = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
		} else if (TextUtils.equals(focus, "vnd.android.cursor.item/radio")) {
			tagId = 3;
			tag = extras.getString(MediaStore.EXTRA_MEDIA_RADIO_CHANNEL);
		} else if (TextUtils.equals(focus, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE)) {
			tagId = 4;
			tag = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
		} else {
			tagId = 5;
			tag = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
		}

		String mediaId = null;
		if (!TextUtils.isEmpty(tag)) {
			if (tagId == 0 || tagId == 1) {
				mediaId = getMediaIdForTag(tag);
			} else if (tagId == 2 || tagId == 3) {
				mediaId = getMediaIdForTag(tag);
			} else if (tagId == 4) {
				mediaId = getMediaIdForTag(tag);
			} else if (tagId == 5) {
				mediaId = getMediaIdForTag(tag);
			}
		}
		// Second chance: search the spoken query itself when the focused tag gave no id.
		if (TextUtils.isEmpty(mediaId)) {
			mediaId = getMediaIdForTag(query);
		}
		return mediaId;
	}

	@Override
	public void playFromQuery(String query, Bundle extras) {
		// A null id from the search is passed on unchanged, and the matching in playPauseWithId
		// decides what happens to it.
		playPauseWithId(searchMediaIdForQuery(query, extras));
	}

	@Override
	public void playPause() {
		// Playing or buffering toggles to pause or stop, and every other state, including paused,
		// stopped or unknown, toggles to resume or start. Controllers exist only after loadData
		// succeeds, so early calls find a null controller and do nothing.
		int audioServiceState = audioController.getRawAudioServiceState();
		MediaItemController controller = getActiveController();
		if (controller != null) {
			if (audioServiceState==MediaPlayerService.STATE_BUFFERING || audioServiceState==MediaPlayerService.STATE_PLAYING ){
				controller.pauseOrStop();
			}else{
				controller.resumeOrStart();
			}
		}
	}

	@Override
	public void playPauseWithId(String mediaId){
		// The first main-menu controller, in menu order, whose isMatch accepts the id handles it,
		// and ids nobody claims go to the stream controller. If the main menu is null, nothing
		// plays.
		ArrayList<MediaItemController> mainMenu = rootItem.getMainMenu();
		MediaItemController controller = null;
		if(mainMenu != null){
			// Searching for suitable handler
			for(MediaItemController c: rootItem.getMainMenu()){
				if (c.isMatch(mediaId)){
					controller = c;
					break;
				}
			}
			if (controller == null) {
				controller = streamController;
			}
		}
		if(controller != null){
			controller.playPauseWithId(mediaId);
		}
	}

	@Override
	public void pauseOrStop() {
		// Before the menu is built there is no controller, so any playing audio is stopped through
		// the audio controller instead.
		MediaItemController controller = getActiveController();
		if (controller != null) {
			controller.pauseOrStop();
		}else{
			audioController.stopAnyAudio();
		}
	}

	@Override
	public void playNextItem() {
		MediaItemController controller = getActiveController();
		// true asks for the next item and false for the previous one, and the switch happens only
		// if the controller supports that direction.
		if (controller != null && controller.supportSwitchTo(true)) {
			controller.switchTo(true);
		}
	}

	@Override
	public void playPreviousItem() {
		MediaItemController controller = getActiveController();
		if (controller != null && controller.supportSwitchTo(false)) {
			controller.switchTo(false);
		}
	}

	public DownloadsMediaItemController getDownloadsController() {
		return downloadsController;
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> listResult) {
		// rootItem is created in setupView, which must run before the browser asks for children.
		rootItem.getChildrenFor(parentId, listResult);
	}

	@Override
	public void setupView() {
		// The root must exist before loadData runs, because createMenuWithStationProfile adds
		// every child controller to it.
		rootItem = new RootMediaItemController(this, Controls.MENU);
		rootItem.initialize();

		// Placeholder shown while data loads: buffering, position unknown, speed 1, with the
		// waiting strings. loadData replaces it once the station profile arrives.
		service.update(new PlaybackStateCompat.Builder().setActions(2049L).setState(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime()).build(),
				new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, service.getString(R.string.auto_wait_menu_title)).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, service.getString(R.string.auto_wait_menu_subtitle)).build());

		// loadData makes blocking network calls, so it runs on its own thread rather than on the
		// caller's.
		loadDataAsync();
	}

	private void loadDataAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadData();
			}
		}).start();
	}

	@Override
	public void onMessage(int code, int arg, Bundle data) {
		// data must be non-null here, since it is logged with toString before any routing.
		LogFactory.get().i("StreamMediaItemController", "AndroidAuto UiController onMessage: c=" + code + " a=" + arg + " d=" + data.toString());
		UiControl dest = null;
		// Picks the controller for each message code. An episode message with arg 502 goes to
		// downloads, matching the code that downloadsController is registered for in
		// createMenuWithStationProfile. Unlisted codes, or codes whose controller was never
		// created, are dropped.
		switch (code) {
			case UiManager.CATEGORY_RADIO:
				dest = streamController;
				break;
			case UiManager.CATEGORY_EPISODE:
				if (arg == 502) {
					dest = downloadsController;
				} else {
					dest = podcastController;
				}
				break;
			case 50:
				dest = trafficController;
				break;
			case 60:
				dest = weatherController;
				break;
		}
		if (dest != null) {
			dest.onMessage(code, arg, data);
		}
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public void setService(AndroidAutoService service) {
		this.service = service;
	}

	/**
	 * Returns a bit mask of allowed actions: playing or buffering gives 2 + 1 = 3, stopped or
	 * paused gives 4, and any other state gives 1.
	 */
	public static long audioServiceStateToPlayBackActions(int audioServiceState) {
		long actions = 0;

		switch (audioServiceState) {
			case MediaPlayerService.STATE_PLAYING:
			case MediaPlayerService.STATE_BUFFERING:
				actions = 2 + 1;
				break;
			case MediaPlayerService.STATE_STOPPED:
			case MediaPlayerService.STATE_PAUSED:
				actions = 4;
				break;
			default:
				actions = 1;
		}
		return actions;
	}

	public static int audioServiceStateToPlayBackState(int audioServiceState) {
		// Unrecognised player states fall through to this stopped default.
		int state = PlaybackStateCompat.STATE_STOPPED;

		switch (audioServiceState) {
			case MediaPlayerService.STATE_PLAYING:
				state = PlaybackStateCompat.STATE_PLAYING;
				break;
			case MediaPlayerService.STATE_BUFFERING:
				state = PlaybackStateCompat.STATE_BUFFERING;
				break;
			case MediaPlayerService.STATE_PAUSED:
				state = PlaybackStateCompat.STATE_PAUSED;
				break;
			case MediaPlayerService.STATE_STOPPED:
				state = PlaybackStateCompat.STATE_STOPPED;
		}
		return state;
	}

	public static int audioServiceStateToUiAction(int audioServiceState) {
		// The default also covers unrecognised states, so they get the same value as playing.
		int action = 10;
		switch (audioServiceState) {
			case MediaPlayerService.STATE_PLAYING:
				action = 10;
				break;
			case MediaPlayerService.STATE_BUFFERING:
				action = 50;
				break;
			case MediaPlayerService.STATE_PAUSED:
				action = 20;
				break;
			case MediaPlayerService.STATE_STOPPED:
				action = 30;
		}
		return action;
	}

	public AndroidAutoService getService() {
		return service;
	}

	public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
		// Both getters delegate to the service and so need setService first.
		return service.getBroadcastGroupAdapter();
	}

	public MirabexHttpUtils getMirabexHttpUtils() {
		return service.getMirabexHttpUtils();
	}

	/**
	 * Pairs a podcast list entry with its fetched episode page and the trimmed episode list built
	 * in loadPodcasts. The getters prefer the list entry's fields and fall back to the episode
	 * page's.
	 */
	public static class MenuPodcastItem {
		public PodcastEpisode podcast;
		public PodcastItem podcastItem;
		public ArrayList<Episode> episodes = new ArrayList<Episode>();

		public String getTitle() {
			if (podcastItem != null) {
				// Order: the list entry's podcast name, then the episode page's podcast name, then
				// its plain name, then an empty string. With no list entry, the title is always
				// empty.
				return TextUtils.isEmpty(podcastItem.getPodcastName()) ? (podcast != null ? (!TextUtils.isEmpty(podcast.getPodcastName()) ? podcast.getPodcastName() : (!TextUtils.isEmpty(podcast.getName()) ? podcast.getName() : "")) : "") : podcastItem.getPodcastName();
			}
			return "";
		}

		public String getSubtitle() {
			if (podcastItem != null) {
				// Order: the list entry's description, then its additional description, then the
				// episode page's description, then an empty string.
				return TextUtils.isEmpty(podcastItem.getPodcastDescription()) ? (TextUtils.isEmpty(podcastItem.getPodcastAdditionalDescription()) ? (podcast != null ? (!TextUtils.isEmpty(podcast.getPodcastDescription()) ? podcast.getPodcastDescription() : "") : "") : podcastItem.getPodcastAdditionalDescription()) : podcastItem.getPodcastDescription();
			}
			// Without a list entry, only the episode page's description can be used.
			return (podcast != null && !TextUtils.isEmpty(podcast.getPodcastDescription())) ? podcast.getPodcastDescription() : "";
		}

		public String getImgUrl() {
			if (podcastItem != null) {
				// The list entry's image wins, then the episode page's, then an empty string, so
				// the result is never null.
				return TextUtils.isEmpty(podcastItem.getImgUrl()) ? ((podcast != null && !TextUtils.isEmpty(podcast.getImgUrl())) ? podcast.getImgUrl() : "") : podcastItem.getImgUrl();
			}
			return (podcast != null && !TextUtils.isEmpty(podcast.getImgUrl())) ? podcast.getImgUrl() : "";
		}

		/**
		 * Matches ids ignoring case and returns the first hit. An empty or null id, or no match,
		 * gives null.
		 */
		public Episode getEpisode(String episodeId){
			Episode result = null;
			if (!TextUtils.isEmpty(episodeId)) {
				for (Episode episode : episodes) {
					if ( episodeId.equalsIgnoreCase( episode.getId() ) ) {
						result = episode;
						break;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Each main-menu controller appends (score, mediaId) pairs, and the id with the highest score
	 * is returned. The (-1, null) sentinel keeps the list non-empty so Collections.max cannot
	 * throw, and it yields null when no controller adds anything. For example, (-1, null), (0.4,
	 * "a") and (0.9, "b") return "b".
	 */
	private String getMediaIdForTag(String tags) {
		ArrayList<Pair<Float, String>> queryResults = new ArrayList<Pair<Float, String>>();
		queryResults.add(new Pair<Float, String>(-1f, null));
		for (MediaItemController controller: rootItem.getMainMenu()) {
			// Query all controllers for search results for the tags passed
			controller.putSearchResultsForQuery(queryResults, tags);
		}

		class PairLeftComparator implements Comparator<Pair<Float, String>> {
			public int compare(Pair<Float, String> o1, Pair<Float, String> o2) {
				return Float.compare(o1.getLeftValue(), o2.getLeftValue());
			}
		}

		return Collections.max(queryResults, new PairLeftComparator()).getRightValue();
	}

	public void showError(String error) {
	}

	public void displayError() {
	}

	/**
	 * Maps the audio service's current context to the controller that owns it, and unrecognised
	 * contexts default to the stream controller. The result can be null while the menu has not
	 * been built.
	 */
	private MediaItemController getActiveController() {
		switch (service.getAudioServiceController().getRawAudioServiceContext()) {
			case AudioServiceController.CONTEXT_RADIO:
			case AudioServiceController.CONTEXT_RADIO_PREROLL:
			case 4:
				return streamController;
			case AudioServiceController.CONTEXT_WEATHER:
				return weatherController;
			case AudioServiceController.CONTEXT_TRAFFIC:
				return trafficController;
			case AudioServiceController.CONTEXT_EPISODE:
			case AudioServiceController.CONTEXT_PODCAST_APP:
				return podcastController;
			default:
				return streamController;
		}
	}

	/**
	 * The injected fields must be in place before setupView starts the load, because loadData and
	 * the menu builder call them directly.
	 */
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private AdManager adManager;

	@Inject
	private DataManager dataManager;

	@Inject
	private TestingHelper testingHelper;

	/**
	 * Written by loadData on the background thread, and null until a profile is found.
	 */
	private StationProfile stationProfile = null;

	// CONTROLLERS
	private StreamMediaItemController streamController;
	/**
	 * The stream controller is created whenever the menu is built. The others exist only if the
	 * navigation control has a matching entry, and the podcast controller can be created and then
	 * taken out of the main menu again.
	 */
	private PodcastsMediaItemController podcastController;
	private WeatherMediaItemController weatherController;
	private TrafficMediaItemController trafficController;
	private DownloadsMediaItemController downloadsController;

	/**
	 * Set through setService and dereferenced by nearly every method, so it must be set before any
	 * other call.
	 */
	private AndroidAutoService service;
	private RootMediaItemController rootItem;
	private Bitmap loadingIconBitmap = null;

	/**
	 * Ids handed to each controller's constructor, with MENU used for the root.
	 */
	public static class Controls {
		public static final int MENU = 4000;
		public static final int STREAM = 4001;
		public static final int PODCASTS = 4002;
		public static final int DOWNLOADS = 4003;
		public static final int WEATHER = 4004;
		public static final int TRAFFIC = 4005;
	}


	public void loadData() {
		boolean hasStationProfile;
		// loading StationProfile data
		stationProfile = dataManager.getStationProfile();
		// The cached profile counts as found. Only when both the cache and the network give null
		// does loading stop, after displayError, leaving the waiting placeholder on screen.
		hasStationProfile = true;
		if (stationProfile == null) {
			stationProfile = mirabexHttpUtils.getStationProfileSync(getHandler());
			if (stationProfile == null) {
				displayError();
				hasStationProfile = false;
			}else {
				// A freshly downloaded profile is cached and used to prepare styles before the
				// menu is built.
				dataManager.setStationProfile(stationProfile);
				uiManager.prepareStyles(stationProfile);
			}
		}
		//update media browser screen if all basic data is loaded
		if ( hasStationProfile ) {
			// Upgrades the placeholder with the station's display name and splash image, then
			// builds the menu in the same thread.
			service.update(new PlaybackStateCompat.Builder().setActions(2049L).setState(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime()).build(),
					new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, stationProfile.getDisplayStationName()).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, service.getString(R.string.auto_wait_menu_title)).putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, stationProfile.getSplashScreenUlr()).build());
			createMenuWithStationProfile();
		}
		LogFactory.get().i("StreamMediaItemController", "AndroidAutoUiController onloadData hasStationProfile = " + hasStationProfile);
	}

	/**
	 * Fetches the podcast list, then fetches each entry's first episode page, and pages further
	 * until the episode budget is met or the list ends. Entries whose pages fail to load or are
	 * empty are skipped, and at most MAX_PODCASTS items are kept.
	 */
	private ArrayList<MenuPodcastItem> loadPodcasts(String url) {
		ArrayList<MenuPodcastItem> podcastItemList = new ArrayList<MenuPodcastItem>();
		int count = -1;
		url = mirabexHttpUtils.setCommonDynamicParameters(url);
		Podcast podcast = mirabexHttpUtils.getDataSync(url, Podcast.class, handler);
		if (podcast != null) {
			// count starts at -1 and is pre-incremented, so it walks indexes 0, 1, 2 and so on. It
			// can run past 9 when entries are skipped, because the size check counts kept items,
			// not indexes.
			while (podcastItemList.size() < AutoUiController.MAX_PODCASTS && ++count < podcast.getSize()) {
				PodcastItem pi = podcast.getPodcastItem(count);
				PodcastEpisode pe = mirabexHttpUtils.getDataSync(pi.getNxtScrnUrl(), PodcastEpisode.class, handler);
				if (pe != null && pe.getSize() > 0) {
					MenuPodcastItem item = new MenuPodcastItem();
					item.podcast = pe;
					item.podcastItem = pi;
					// Budget by list index: indexes 0 to 9 give 15 - 0 = 15, indexes 10 to 19 give
					// 15 - 10 = 5, and from index 20 on the budget is 15 - 20 = -5, so no episodes
					// are copied and that entry is dropped.
					int cnt = AutoUiController.MAX_EPISODES - (count / AutoUiController.MAX_PODCASTS) * AutoUiController.MAX_PODCASTS;
					PodcastEpisode next_pe = pe;
					// Follows next-page links and appends each page's episodes to the first page
					// until there are enough, the last fetched page is marked end of list, or a
					// fetch returns null.
					while ((next_pe != null) && pe.getSize() < cnt && !next_pe.isEol()) {
						next_pe = mirabexHttpUtils.getDataSync(next_pe.getNextListUrl(), PodcastEpisode.class, handler);
						if (next_pe != null) {
							pe.getEpisodes().addAll(next_pe.getEpisodes());
						}
					}
					// Trims to the budget or the episodes available, whichever is smaller. For
					// example, a budget of 15 with 22 episodes keeps 15.
					cnt = Math.min(cnt, pe.getSize());
					item.episodes = new ArrayList<Episode>(cnt);
					for (int i = 0; i < cnt; i++) {
						item.episodes.add(pe.getEpisodes().get(i));
					}
					// Only entries with at least one episode are kept.
					if (item.episodes.size() > 0) {
						podcastItemList.add(item);
					}
				}
			}
		}
		return podcastItemList;
	}

	private void createMenuWithStationProfile() {

		// Order matters: the now-playing manager must exist before the stream controller that
		// takes it, and the stream controller is added first, so it heads the main menu and is the
		// match fallback.
		String sUrl = mirabexHttpUtils.setCommonDynamicParameters(stationProfile.getCurrentUrl());
		CurrentMaster currentMaster = mirabexHttpUtils.getDataSync(sUrl, CurrentMaster.class, getHandler());

		CurrentPlayingManager currentPlayingManager = new CurrentPlayingManager(new CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter(service, currentMaster));
		currentPlayingManager.start();
		currentPlayingManager.registerListener(currentPlayingListener);
		currentPlayingManager.requestRefresh();

		streamController = new StreamMediaItemController(this, Controls.STREAM, stationProfile, currentPlayingManager);
		streamController.initialize();
		rootItem.add(streamController);
		registerListener(streamController, 10, 20, 30, 50, 100, 40, 200);

		// If the stream controller has display info, it replaces the loading placeholder with a
		// stopped state. Otherwise the placeholder stays.
		DisplayInfo displayInfo = streamController.getScreenDisplayInfo(null);
		if( displayInfo != null) {
			service.update(new PlaybackStateCompat.Builder().setActions(3076L).setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime()).build(),
					displayInfo.toMetadata());
		}
		
		String navigationUrl = stationProfile.getNavigationControlUrl();
		navigationUrl = mirabexHttpUtils.setCommonDynamicParameters(navigationUrl);
		NavigationControl navigationControl = mirabexHttpUtils.getDataSync(navigationUrl, NavigationControl.class, getHandler());
		if (navigationControl != null) {
			MenuItem menuItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_PODCASTS);
			if (menuItem != null) {
				String url = "";
				// The preroll URL stays an empty string unless the ad master and its preroll
				// parameters are both present.
				if(adManager.getAdMaster() != null && adManager.getAdMaster().getPrerollAudioParameters() != null) {
					url = adManager.getAdMaster().getPrerollAudioParameters().getPreRollAudioUrl();
				}
				// Creating and activating node to browse Podcasts
				podcastController = new PodcastsMediaItemController(this, Controls.PODCASTS, menuItem.getNextScreenUrl(), menuItem.getNextScreenTitle(), menuItem.getEnableUrl(), url);
				podcastController.initialize();
				rootItem.add(podcastController);

				registerListener(podcastController, 10, 30, 50, 20, 25, 900, 901, 100, 40);
			}
			menuItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_DOWNLOADS);			{
				if (menuItem != null) {
					// The downloads controller gets the menu item's name plus "_enabled" as a key,
					// along with its enable URL and checksum.
					downloadsController = new DownloadsMediaItemController(this, Controls.DOWNLOADS, menuItem.getNextScreenTitle(), menuItem.getEnableUrl(), menuItem.getName()+"_enabled", menuItem.getEnableMd5());
					downloadsController.initialize();
					rootItem.add(downloadsController);
					registerListener(downloadsController, 502 );
				}
			}
			menuItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_WEATHER);
			{
				if (menuItem != null) {
					weatherController = new WeatherMediaItemController(this, Controls.WEATHER, menuItem.getNextScreenUrl(), menuItem.getNextScreenTitle(), menuItem.getEnableUrl());
					weatherController.initialize();
					rootItem.add(weatherController);

					registerListener(weatherController, 10, 30, 50, 20, 25, 100);
				}
			}
			menuItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_TRAFFIC);
			{
				if (menuItem != null) {
					trafficController = new TrafficMediaItemController(this, Controls.TRAFFIC, menuItem.getNextScreenUrl(), menuItem.getNextScreenTitle(), menuItem.getEnableUrl());
					trafficController.initialize();
					rootItem.add(trafficController);

					registerListener(trafficController, 10, 30, 50, 20, 25, 100, 900, 901);
				}
			}
		}

		// The podcast controller stays only if loading produced entries. Otherwise it is taken out
		// of the main menu but kept in the field, marked failed.
		if (podcastController != null) {
			ArrayList<MenuPodcastItem> podcastItemList = loadPodcasts( podcastController.getPodcastsUrl() );
			if ( podcastItemList.size()>0 && podcastItemList.get(0).episodes.size() > 0 ) {
				podcastController.setPodcasts(podcastItemList);
				podcastController.setLoadState(MediaItemController.LOAD_STATE_LOADED);
			}else{
				this.rootItem.getMainMenu().remove(this.podcastController);
				this.podcastController.setLoadState(MediaItemController.LOAD_STATE_FAILED);
			}
		}

		testingHelper.test(8100, this);

		LogFactory.get().i("StreamMediaItemController", "AndroidAutoUiController onCreateMenu podcastController" + podcastController);
	}

	private RunnableWithParams<CurrentMaster> currentPlayingListener = new RunnableWithParams<CurrentMaster>() {
		@Override
		public void run() {
		}
	};
}
