/*
 * Serves an Android Auto media browser and keeps its playback status current. setupView starts a
 * StartHelper, and the listener from createListener grows a tree of TestMenuItem nodes under root
 * as profile, slider, navigation and now-playing data arrive. getChildrenFor hands that tree to
 * the car. Car commands (playPauseWithId, playPause, pauseOrStop, next, previous, query) become
 * audioController calls. Status messages return through onMessage, and each category handler
 * publishes metadata plus a PlaybackStateCompat through service.update. setService has to run
 * before setupView, because nearly every path reads the service. The start callbacks write the
 * shared fields that the command and message handlers read.
 */
package com.mirabex.tunekast3.auto;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.StartHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Plays two roles at once: a UiController that receives category/action messages from the UI
 * manager, and the AndroidAutoService.UiInterfecce that the service calls for browsing and
 * transport commands.
 */
public class TestAndroidAutoUiStub extends UiController implements AndroidAutoService.UiInterfecce {

    /**
     * Throttle for buffering-progress updates in handleRadio action 40, in milliseconds. A new
     * progress state is sent only when more than this much time has passed since the last one and
     * the percentage has changed.
     */
    public static final int UPDATE_PROGRESS_INTERVAL = 1000;

    /**
     * One node of the browse tree. findMenuItem and getChildrenFor match nodes by id. A null sub
     * marks a playable leaf; a non-null sub, even an empty one, marks a browsable folder.
     * description is what the car displays. The station nodes built for the multistation lists
     * never get an id, so they can only be picked through the media id inside their description.
     */
    public static class TestMenuItem {
        private String id;
        private ArrayList<TestMenuItem> sub;
        private MediaDescriptionCompat description;
    }

    /**
     * Top of the browse tree, created in setupView. Listener callbacks append to root.sub, and it
     * is cleared on interruption and on every station change, so it must exist before any
     * StartHelper is started.
     */
    public TestMenuItem root;
    /**
     * Set through setService. Strings, the media session, the location provider, the object
     * manager and storage all come from here, so it must be set before setupView runs.
     */
    private AndroidAutoService service;
    /**
     * Replaced by a fresh instance in changeMultistation. Callbacks and commands always read the
     * field rather than keeping their own copy, so they see the helper for the current station.
     */
    private StartHelper startHelper;
    /**
     * Chosen in onStationProfileSelected and null until then. This is why each status handler
     * falls back to the wait-menu strings when neither metadata nor a profile is available.
     */
    private StationProfile profile;
    private AdMaster adMaster;

    /**
     * Timing for sayNotAvailable, in milliseconds: the error state appears after DELAY_BEFORE_STOP
     * (400), and the normal state is restored after 3000 + 400 = 3400.
     */
    public final static int NOT_AVAILABLE_LENGTH = 3000;
    public final static int DELAY_BEFORE_STOP = 400;
    /**
     * Caps used by loadPodcasts: the number of podcasts kept, and the base number of episodes per
     * podcast.
     */
    public final static int MAX_PODCASTS = 10;
    public final static int MAX_EPISODES = 15;
    /**
     * Podcasts from loadPodcasts, each with its trimmed episode list. It is null until navigation
     * loads, and it is set back to null when nothing usable came back. playPodcast searches it by
     * podcast id.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> podcasts = null;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private Config config;
    private CurrentPlayingManager currentPlayingManager = null;
    /**
     * Slider from onSliderLoaded. It is used to look up the slider item shown in podcast-app
     * states; the lookup helper receives it even when it is null.
     */
    private SliderMaster slider;
    /**
     * Written by playPodcast and by the next/previous episode callbacks, which may run on another
     * thread; hence volatile. handlePodcast reports nothing until both this and
     * lastSelectedPodcast are set.
     */
    private volatile Episode lastSelectedEpisode;
    private volatile AutoUiController.MenuPodcastItem lastSelectedPodcast;
    /**
     * The last buffering percentage and the wall-clock time it was shown. Action 50 resets both,
     * and action 40 updates them.
     */
    private long lastProgressUpdateTime;
    private int lastProgress;
    /**
     * True between a radio buffering message and the point where playback starts, stops, or
     * progress reaches 100 percent. Only while it is true does action 40 publish a buffering
     * state.
     */
    private boolean isBuffering = false;
    /**
     * Copied from the weather or traffic fields by playWeather/playTraffic just before the audio
     * starts. handleWeather and handleTraffic therefore always label their states with whichever
     * report was started last.
     */
    private String currentImageUrl;
    private String currentTitle;
    /**
     * Weather and traffic URLs, titles and images, resolved in onNavigationLoaded from the profile
     * first and the navigation menu second. The audio URLs are rewritten again each time playback
     * starts.
     */
    private String weatherImageUrl;
    private String trafficImageUrl;
    private String weatherAudioUrl;
    private String weatherTitle;
    private String trafficTitle;
    private String trafficAudioUrl;

    /**
     * Must be called before setupView; the listener, the state publishers and the location helper
     * all dereference this service.
     */
    public void setService(AndroidAutoService service) {
        this.service = service;
    }

    /**
     * Returns the URL with the common dynamic parameters applied, plus lat/lon when a location is
     * known. An empty or null URL is returned unchanged. With no location fix, whatever lat/lon
     * values the URL already carries are left as they are.
     */
    private String setLocationAndDynamicPropertiesForUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url = mirabexHttpUtils.setCommonDynamicParameters(url);
            LocationPair location = service.getLocationProvider().location();
            if (location != null) {
                // When the fake-location testing feature is on, the fixed TestingHelper
                // coordinates replace the real ones. This still happens only when a real location
                // was obtained.
                if (service.getTestingHelper().isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                    url = MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE);
                    url = MirabexHttpUtils.replaceParameter(url, "lon", TestingHelper.FAKE_LONNGITUDE);
                } else {
                    url = MirabexHttpUtils.replaceParameter(url, "lat", location.getLat());
                    url = MirabexHttpUtils.replaceParameter(url, "lon", location.getLon());
                }
            }
        }

        return url;
    }

    /**
     * Builds the StartHelper listener that fills root and the session state as loading advances.
     * It is created anew for every StartHelper, including the one changeMultistation starts, so
     * each callback reads the current field values.
     */
    private StartHelper.Listener createListener() {
        return new StartHelper.Listener() {
            @Override
            public void onStarted() {
                LogFactory.get().i("AndroidAutoUiTest", "on Started");
                setMetadata("root",
                        "",
                        service.getString(R.string.auto_wait_menu_title),
                        "");
            }

            @Override
            public void checkAppVersion(boolean isMasterStation) {
                LogFactory.get().i("AndroidAutoUiTest", "on checkAppVersion");
                int versionCheck;
                if (isMasterStation) {
                    versionCheck = MirabexAppUtils.checkAppVersionSync(service, startHelper.getMasterStationProfile());
                    LogFactory.get().i("AndroidAutoUiTest", "on checkAppVersion isMasterStation");
                } else {
                    versionCheck = MirabexAppUtils.checkAppVersionSync(service, startHelper.getMultistationStationProfile());
                    LogFactory.get().i("AndroidAutoUiTest", "on checkAppVersion in not masterstation");
                }

                // only results 0 and 1 allow loading to continue
                if (versionCheck == MirabexAppUtils.VERSION_OK || versionCheck == 1) {
                    startHelper.versionCheckedContinueRun(true, isMasterStation);
                    LogFactory.get().i("AndroidAutoUiTest", "on checkAppVersion canContinueLoad");
                } else {
                    startHelper.versionCheckedContinueRun(false, isMasterStation);
                    LogFactory.get().i("AndroidAutoUiTest", "on checkAppVersion can't continue load");
                }
            }

            @Override
            public void onSplashImageLoaded(final ImageLoader.ImageLoaderResult result, final String title) {
                LogFactory.get().i("AndroidAutoUiTest", "on splashImageLoaded");
                final Bitmap splashBitmap = startHelper.getImageDecoder().decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMetadata("root",
                                title,
                                service.getString(R.string.auto_wait_menu_title),
                                splashBitmap);
                        service.notifyChildrenChanged("root");
                    }
                });
            }

            @Override
            public void onNeedToShowRegistration(boolean needToShowRegistration) {
                LogFactory.get().i("AndroidAutoUiTest", "on needToShowRegistration");
                startHelper.continueAfterRegistration(needToShowRegistration);
            }

            @Override
            public void onStationProfileSelected(boolean isMasterStation) {
                LogFactory.get().i("AndroidAutoUiTest", "on stationProfileSelected");
                if (isMasterStation) {
                    profile = startHelper.getMasterStationProfile();
                } else {
                    profile = startHelper.getMultistationStationProfile();
                }

                adMaster = startHelper.getAdManager().getAdMaster();
                // station type 0 - live stream
                if (profile.getStationType() == 0) {

                    if (profile.getStreamUrls() == null) {
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = live, stream urls is null");
                    } else {
                        LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: type = live, stream urls count: " + profile.getStreamUrls().size());
                    }

                    // The current controller is disposed before a new AudioServiceController is
                    // prepared through the object manager and read back from it. The null and
                    // isInitialized checks guard that lookup.
                    audioController.dispose();

                    service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), adMaster, profile, null);

                    AudioServiceController audioServiceController = (AudioServiceController) service.getObjectManager().manager().get(ObjectManager.AUDIO_SERVICE_CONTROLLER);

                    // Boolean.parseBoolean gives false for a missing property and for anything
                    // other than "true" (in any case). So the stream is prepared here unless
                    // useTriton is set to true, and then only when the profile has radio auto-on.
                    if (!Boolean.parseBoolean(config.getProperty("useTriton"))) {
                        if (audioServiceController != null && audioServiceController.isInitialized()) {
                            if (profile.isRadioAutoOn()) {
                                audioServiceController.prepareStream(handler, profile.getStreamUrls());
                            }
                        }
                    }

                    // A live station drops this controller from the podcast-app category; the
                    // podcast branch below drops it from the radio category instead.
                    uiManager.removePlayer(UiManager.CATEGORY_PODCAST_APP, TestAndroidAutoUiStub.this);

                    // Its sub stays null, so getChildrenFor marks it playable. The media id
                    // "stream" is the one playPauseWithId turns into radio playback.
                    TestMenuItem menuItem = new TestMenuItem();
                    menuItem.id = "stream";
                    menuItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(profile.getDisplayStationName())
                            .setSubtitle(service.getString(R.string.auto_title_play_radio))
                            .setIconUri(Uri.parse(profile.getIconUrl()))
                            .setMediaId("stream")
                            .build();

                    root.sub.add(menuItem);

                    service.notifyChildrenChanged("root");

                // station type 3 - podcast
                } else if (profile.getStationType() == 3) {

                    if (TextUtils.isEmpty(profile.getSliderUrl())) {
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = podcast, slider url is empty");
                    }

                    uiManager.removePlayer(UiManager.CATEGORY_RADIO, TestAndroidAutoUiStub.this);
                }

            }

            @Override
            public void askMultistation() {
                LogFactory.get().i("AndroidAutoUiTest", "on askMultistation");
                root.sub.clear();
                for (MultistationItem item : startHelper.getMultistationMaster().getStations()) {
                    if (item.isPodcast()) {
                        continue;
                    }

                    TestMenuItem menuItem = new TestMenuItem();
                    menuItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(item.getDisplayStationName())
                            .setSubtitle(item.getAddress())
                            .setMediaId("start_multistation-" + item.getStationId())
                            .setIconUri(Uri.parse(item.getIcon()))
                            .build();

                    root.sub.add(menuItem);
                }

                setState("root",
                        startHelper.getMasterStationProfile().getDisplayStationName(),
                        service.getString(R.string.auto_title_select_station),
                        PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.ACTION_STOP,
                        startHelper.getMasterStationProfile().getSplashScreenUlr());


                service.notifyChildrenChanged("root");
            }

            @Override
            public void onSliderLoaded(SliderMaster slider) {
                LogFactory.get().i("AndroidAutoUiTest", "on sliderLoaded");

                TestAndroidAutoUiStub.this.slider = slider;

                if (slider != null && profile.getStationType() == 3) {
                    TestMenuItem menuItem = new TestMenuItem();
                    menuItem.id = "app_podcasts";
                    menuItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(profile.getDisplayStationName())
                            .setSubtitle(service.getString(R.string.auto_title_play_podcasts))
                            .setIconUri(Uri.parse(profile.getIconUrl()))
                            .setMediaId("app_podcasts")
                            .build();

                    if (profile != null && profile.getStationType() == 3 && slider != null) {
                        service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), adMaster, profile, slider);
                    }

                    String title = "";
                    String subTitle = "";
                    String iconUrl = "";

                    // The first slider item supplies the title, description and image. Without
                    // one, the profile name and logo are used with an empty subtitle; for example,
                    // an empty slider yields the station name with no subtitle line.
                    SliderMasterItem sliderItem = slider.getSliderMasterItem(0);
                    if (sliderItem != null) {
                        title = sliderItem.playDisplayableGetTitle();
                        subTitle = sliderItem.playDisplayableGetDescription();
                        iconUrl = sliderItem.playDisplayableGetCellImageUrl();
                    } else {
                        if (profile != null) {
                            title = profile.getDisplayStationName();
                            iconUrl = profile.getLogoUrl();
                        }
                    }

                    final String tmpTitle = title;
                    final String tmpSubTitle = subTitle;
                    final String tmpIconUrl = iconUrl;
                    // Posted to the handler with final copies, so the state is published on the
                    // handler thread with the values chosen above.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setState("root",
                                    tmpTitle,
                                    tmpSubTitle,
                                    PlaybackStateCompat.STATE_STOPPED,
                                    PlaybackStateCompat.ACTION_PLAY,
                                    tmpIconUrl);
                        }
                    });


                    root.sub.add(menuItem);

                    service.notifyChildrenChanged("root");

                }
            }

            @Override
            public void onNavigationLoaded(NavigationControl navigationControl) {

                LogFactory.get().i("AndroidAutoUiTest", "on navigationLoaded");

                MenuItem podcastMenu = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_PODCASTS);
                if (podcastMenu != null) {
                    // Fetches every podcast and its episode pages before returning, so this
                    // callback does not continue until all of those requests have finished.
                    podcasts = loadPodcasts(podcastMenu.getNextScreenUrl());
                    // loadPodcasts keeps only podcasts that have at least one episode, so this
                    // check passes whenever the list is non-empty.
                    if (podcasts.size() > 0 && podcasts.get(0).episodes.size() > 0) {
                        Drawable podcastsDrawable = getAppContext().getResources().getDrawable(R.drawable.aa_podcasr);
                        TestMenuItem podcastsMenuItem = new TestMenuItem();
                        podcastsMenuItem.id = "podcast";
                        podcastsMenuItem.description = new MediaDescriptionCompat.Builder()
                                .setTitle(podcastMenu.getNextScreenTitle())
                                .setIconBitmap(((BitmapDrawable) podcastsDrawable).getBitmap())
                                .setMediaId(podcastsMenuItem.id)
                                .build();
                        root.sub.add(podcastsMenuItem);

                        // Builds a three-level tree: "podcast" holds "podcast-<podcastId>"
                        // folders, each holding "podcast_episode-<podcastId>:<episodeId>" leaves.
                        // For podcast 42, episode 7 becomes "podcast_episode-42:7".
                        podcastsMenuItem.sub = new ArrayList<>();

                        for (AutoUiController.MenuPodcastItem podcast : podcasts) {
                            TestMenuItem menuItem = new TestMenuItem();
                            menuItem.id = "podcast-" + podcast.podcast.getPodcastId();
                            menuItem.description = new MediaDescriptionCompat.Builder()
                                    .setTitle(podcast.getTitle())
                                    .setSubtitle("")
                                    .setIconUri(Uri.parse(podcast.getImgUrl()))
                                    .setMediaId(menuItem.id)
                                    .build();
                            menuItem.sub = new ArrayList<>();

                            for (Episode episode : podcast.episodes) {
                                TestMenuItem episodeMenuItem = new TestMenuItem();
                                // handlePodcast rebuilds exactly this string from the last
                                // selected podcast and episode, so the id published in the
                                // playback metadata is the same one the car got for this leaf.
                                episodeMenuItem.id = "podcast_episode-" + podcast.podcast.getPodcastId() + ":" + episode.getId();
                                episodeMenuItem.description = new MediaDescriptionCompat.Builder()
                                        .setTitle(episode.getEpisodeTitle())
                                        .setSubtitle("")
                                        .setIconUri(Uri.parse(podcast.getImgUrl()))
                                        .setMediaId(episodeMenuItem.id)
                                        .build();
                                menuItem.sub.add(episodeMenuItem);
                            }
                            podcastsMenuItem.sub.add(menuItem);
                        }
                    } else {
                        // Resetting to null means playPodcast has no list to search and no podcast
                        // folder is shown.
                        podcasts = null;
                    }
                }


                MenuItem multistationMenu = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_STATIONS);
                // Needs both a stations entry in the navigation and a loaded multistation master;
                // otherwise no station folder is built.
                if (multistationMenu != null && startHelper.getMultistationMaster() != null) {
                    TestMenuItem multistationMenuItem = new TestMenuItem();
                    multistationMenuItem.id = "multistation";
                    Drawable multistationDrawable = getAppContext().getResources().getDrawable(R.drawable.aa_stations);

                    multistationMenuItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(multistationMenu.getNextScreenTitle())
                            .setMediaId(multistationMenuItem.id)
                            .setIconBitmap(((BitmapDrawable) multistationDrawable).getBitmap())
                            .build();


                    multistationMenuItem.sub = new ArrayList<>();

                    // Every station, including podcast stations, is listed with media id
                    // "multistation-<stationId>". Selecting one is handled by changeMultistation,
                    // which restarts loading for that station.
                    for (MultistationItem item : startHelper.getMultistationMaster().getStations()) {
                        TestMenuItem menuItem = new TestMenuItem();
                        menuItem.description = new MediaDescriptionCompat.Builder().setTitle(item.getDisplayStationName())
                                .setSubtitle(item.getAddress())
                                .setMediaId("multistation-" + item.getStationId())
                                .setIconUri(Uri.parse(item.getIcon()))
                                .build();

                        multistationMenuItem.sub.add(menuItem);

                    }
                    root.sub.add(multistationMenuItem);

                }


                // Precedence, for example: when the profile gives a weather audio URL, only the
                // image comes from the weather menu item. When it gives none, the menu item
                // supplies the URL, the title and the image. When neither has a URL, no weather
                // entry is added.
                weatherAudioUrl = profile.getWeatherAudioUrl();
                weatherTitle = service.getString(R.string.weather_title);
                weatherImageUrl = profile.getWeatherAlertEnabledImgUrl();

                MenuItem weatherMenuItem =  navigationControl.findByNameOrAppRefName(MenuActions.EVENT_WEATHER);
                if (TextUtils.isEmpty(weatherAudioUrl)) {
                    if (weatherMenuItem != null) {
                        weatherAudioUrl = weatherMenuItem.getNextScreenUrl();
                        weatherTitle = weatherMenuItem.getNextScreenTitle();
                        weatherImageUrl = weatherMenuItem.getEnableUrl();
                    }
                } else {
                    if (weatherMenuItem != null) {
                        weatherImageUrl = weatherMenuItem.getEnableUrl();
                    }
                }

                if (!TextUtils.isEmpty(weatherAudioUrl)) {

                    // The Boolean result of the permission request is not read. The URL is
                    // finalized and the entry added either way, and
                    // setLocationAndDynamicPropertiesForUrl simply skips lat/lon when no location
                    // is available.
                    service.getLocationProvider().requestAbilityToGetLocation(new RunnableWithParams<Boolean>() {
                        @Override
                        public void run() {
                            weatherAudioUrl = setLocationAndDynamicPropertiesForUrl(weatherAudioUrl);

                            // Falls back to the profile's no-cover image, so handleWeather always
                            // has some artwork URL once the entry exists.
                            if (TextUtils.isEmpty(weatherImageUrl)) {
                                weatherImageUrl = profile.getNoCoverUrl();
                            }

                            Drawable weatherDrawable = getAppContext().getResources().getDrawable(R.drawable.aa_weather);
                            TestMenuItem menuItem = new TestMenuItem();
                            menuItem.id = "weather";
                            menuItem.description = new MediaDescriptionCompat.Builder()
                                    .setTitle(weatherTitle)
                                    .setIconBitmap(((BitmapDrawable) weatherDrawable).getBitmap())
                                    .setMediaId(menuItem.id)
                                    .build();
                            // The entry is appended without notifying the car; it shows up the
                            // next time root is fetched.
                            root.sub.add(menuItem);
                        }
                    });
                }

                // Traffic follows the same precedence as weather: the profile URL first, and
                // otherwise the traffic menu item's URL, title and image.
                trafficAudioUrl = profile.getTrafficAudioUrl();
                trafficTitle = service.getString(R.string.traffic_title);
                trafficImageUrl = profile.getTrafficAlertEnabledImgUrl();
                MenuItem trafficMenuItem =  navigationControl.findByNameOrAppRefName(MenuActions.EVENT_TRAFFIC);
                if (TextUtils.isEmpty(trafficAudioUrl)) {
                    if (trafficMenuItem != null) {
                        trafficAudioUrl = trafficMenuItem.getNextScreenUrl();
                        trafficTitle = trafficMenuItem.getNextScreenTitle();
                        trafficImageUrl = trafficMenuItem.getEnableUrl();
                    }
                } else {
                    if (trafficMenuItem != null) {
                        trafficImageUrl = trafficMenuItem.getEnableUrl();
                    }
                }

                if (!TextUtils.isEmpty(trafficAudioUrl)) {

                    service.getLocationProvider().requestAbilityToGetLocation(new RunnableWithParams<Boolean>() {
                        @Override
                        public void run() {
                            trafficAudioUrl = setLocationAndDynamicPropertiesForUrl(trafficAudioUrl);

                            if (TextUtils.isEmpty(trafficImageUrl)) {
                                trafficImageUrl = profile.getNoCoverUrl();
                            }

                            TestMenuItem menuItem = new TestMenuItem();
                            menuItem.id = "traffic";
                            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                                    .setTitle(trafficTitle)
                                    .setMediaId(menuItem.id);

                            // Unlike weather, which uses a bundled drawable, the traffic entry's
                            // icon is the resolved traffic image URL.
                            builder.setIconUri(Uri.parse(trafficImageUrl));

                            menuItem.description = builder.build();
                            root.sub.add(menuItem);
                        }
                    });
                }
            }

            @Override
            public void onCurrentMasterLoaded(CurrentMaster currentMaster) {
                LogFactory.get().i("AndroidAutoUiTest", "on CurrentMasterLoaded");
                if (profile != null && profile.getStationType() == 0) {
                    currentPlayingManager = new CurrentPlayingManager(new CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter(service, currentMaster));
                    // Each metadata update becomes a radio message with action 200. handleRadio
                    // then rebuilds the stream state from the newest item and the raw player
                    // state.
                    currentPlayingManager.registerListener(new RunnableWithParams<CurrentMaster>() {
                        @Override
                        public void run() {
                            onMessage(UiManager.CATEGORY_RADIO, 200, null);
                        }
                    });

                    currentPlayingManager.start();

                    // Until playback starts, the stream shows the first item's second and third
                    // lines in a stopped state with play allowed.
                    final CurrentMasterItem currentMasterItem = currentMaster.getCurrentMasterItem(0);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setState("stream",
                                    currentMasterItem.getLine2(),
                                    currentMasterItem.getLine3(),
                                    PlaybackStateCompat.STATE_STOPPED,
                                    PlaybackStateCompat.ACTION_PLAY,
                                    currentMasterItem.getCellImageUrl());

                        }
                    });
                }
            }

            @Override
            public void onComplete() {
                LogFactory.get().i("AndroidAutoUiTest", "on Complete");
                service.notifyChildrenChanged("root");
            }

            @Override
            public void onError() {
                LogFactory.get().i("AndroidAutoUiTest", "on Error");
                setState("root",
                        service.getString(R.string.auto_error_menu_title),
                        service.getString(R.string.auto_error_menu_subtitle), PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.ACTION_PLAY,
                        null);

            }

            @Override
            public void onInterrupted() {
                LogFactory.get().i("AndroidAutoUiTest", "on Interrupted");
                root.sub.clear();
                service.notifyChildrenChanged("root");
            }
        };
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void setupView() {
        LogFactory.get().i("AndroidAutoTestUi", "On setupView");
        super.setupView();
        root = new TestMenuItem();
        root.id = "root";
        root.sub = new ArrayList<>();
        setState("root",
                service.getString(R.string.auto_wait_menu_title),
                service.getString(R.string.auto_wait_menu_subtitle),
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.ACTION_STOP,
                null);

        startHelper = new StartHelper(service.getApplicationContext(), getHandler(), createListener());
        startHelper.start();
    }

    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (audioController.isPlaying()) {
            actions = actions | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY;
        } else {
            actions = actions | PlaybackStateCompat.ACTION_PLAY;
        }

        return actions;
    }

    /**
     * Normalizes the titles before writing them. A null title becomes the no-title string. A blank
     * title takes the subtitle's place: "  " with "Live" gives title "Live" and no subtitle. If
     * both are blank, the no-title string is used. The subtitle key is written only when something
     * non-empty remains.
     */
    private void setMetadataTitles(MediaMetadataCompat.Builder builder,
                                   String title,
                                   String subTitle
    ) {

        if (title != null) {
            title = title.trim();
        } else {
            title = service.getString(R.string.auto_no_title);
        }

        if (subTitle != null) {
            subTitle = subTitle.trim();
        }

        if (TextUtils.isEmpty(title)) {
            if (TextUtils.isEmpty(subTitle)) {
                title = service.getString(R.string.auto_no_title);
            } else {
                title = subTitle;
                subTitle = null;
            }
        }

        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                title);

        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                title);

        if (!TextUtils.isEmpty(subTitle)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    subTitle);
        }
    }

    /**
     * Publishes the metadata and the playback state together through service.update. A non-empty
     * icon URL is set as both the display icon and the album art URI.
     */
    public void setState(String mediaID,
                         String title,
                         String subTitle,
                         int state,
                         long actions,
                         String iconUrl,
                         long duration,
                         long position) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                mediaID);

        setMetadataTitles(builder, title, subTitle);

        if (!TextUtils.isEmpty(iconUrl)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl);
        }

        // If either value is -1, both are forced to -1, which is PlaybackStateCompat's
        // unknown-position value, and no duration key is written. Duration 1800000 with position
        // -1 therefore shows no duration and an unknown position.
        if (duration == -1 || position == -1) {
            duration = -1;
            position = -1;
        } else {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    duration);
        }

        // Play-from-media-id and play-from-search are added to every published state, so the car
        // can still pick items and take voice queries whatever the current actions are.
        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;


        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1, SystemClock.elapsedRealtime());

        service.update(stateBuilder.build(), builder.build());
    }

    /**
     * Changes only the session metadata; the playback state stays as the last setState left it.
     */
    public void setMetadata(String mediaID,
                            String title,
                            String subTitle,
                            String iconUrl,
                            Bitmap bitmap) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaID);
        setMetadataTitles(builder, title, subTitle);

        if (!TextUtils.isEmpty(iconUrl)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl);
        }

        if (bitmap != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        }

        service.getMediaSession().setMetadata(builder.build());
    }

    public void setMetadata(String mediaID,
                            String title,
                            String subTitle,
                            String iconUrl) {
        setMetadata(mediaID, title, subTitle, iconUrl, null);
    }

    public void setMetadata(String mediaID,
                            String title,
                            String subTitle,
                            Bitmap bitmap) {
        setMetadata(mediaID, title, subTitle, null, bitmap);
    }


    /**
     * Shorthand for states without a known duration or position.
     */
    public void setState(String mediaID,
                         String title,
                         String subTitle,
                         int state,
                         long actions,
                         String iconUrl) {
        setState(mediaID, title, subTitle, state, actions, iconUrl, -1, -1);
    }

    public void setStateWithBitmap(String mediaID,
                                   String title,
                                   String subTitle,
                                   int state,
                                   long actions,
                                   String iconUrl,
                                   Bitmap bitmap,
                                   String bitmapUrl) {
        // the bitmap is used only when there is no icon url
        if (TextUtils.isEmpty(iconUrl)) {
            setStateWithBitmap(mediaID, title, subTitle, state, actions, bitmap, bitmapUrl, -1, -1);
        } else {
            setState(mediaID, title, subTitle, state, actions, iconUrl, -1, -1);
        }
    }

    /**
     * Same as the nine-argument form with an unknown duration and position.
     */
    public void setStateWithBitmap(String mediaID,
                                   String title,
                                   String subTitle,
                                   int state,
                                   long actions,
                                   Bitmap bitmap,
                                   String iconUrl) {
        setStateWithBitmap(mediaID, title, subTitle, state, actions, bitmap, iconUrl, -1, -1);
    }

    /**
     * Here the bitmap is stored as the display icon. The URL becomes the album art URI only
     * alongside a non-null bitmap, so a null bitmap publishes no artwork at all.
     */
    public void setStateWithBitmap(String mediaID,
                                   String title,
                                   String subTitle,
                                   int state,
                                   long actions,
                                   Bitmap bitmap,
                                   String iconUrl,
                                   long duration,
                                   long position) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                mediaID);

        setMetadataTitles(builder, title, subTitle);

        if (bitmap != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl);
        }

        if (duration == -1 || position == -1) {
            duration = -1;
            position = -1;
        } else {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    duration);
        }

        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1, SystemClock.elapsedRealtime());

        service.update(stateBuilder.build(), builder.build());
    }


    @Override
    public void onMessage(int category, int action, Bundle data) {
        switch (category) {
            case UiManager.CATEGORY_RADIO: {
                LogFactory.get().i("TestAndroidAutoUiStub", "onMessage c=Radio a=" + action);
                handleRadio(action, data);
                break;
            }
            case UiManager.CATEGORY_EPISODE: {
                LogFactory.get().i("TestAndroidAutoUiStub", "onMessage c=Podcast a=" + action);
                handlePodcast(action, data);
                break;
            }

            case UiManager.CATEGORY_PODCAST_APP: {
                LogFactory.get().i("TestAndroidAutoUiStub", "onMessage c=PodcastApp a=" + action);
                handlePodcastApp(action, data);
                break;
            }

            case 60: {
                LogFactory.get().i("TestAndroidAutoUiStub", "onMessage c=Weather a=" + action);
                handleWeather(action, data);
                break;
            }
            case 50: {
                LogFactory.get().i("TestAndroidAutoUiStub", "onMessage c=Traffic a=" + action);
                handleTraffic(action, data);
                break;
            }
        }

    }

    private TrafficItem getTrfficItem() {
        TrafficHelper helper = audioController.getTrafficHelper();
        TrafficItem trafficItem;
        if (helper.isPlayAll()) {
            trafficItem = helper.getCurrentPlayAllPlaying();
        } else {
            trafficItem = helper.getTrafficMaster().getTrafficItem(helper.getCurrentTrafficId());
        }
        return trafficItem;
    }

    /**
     * Maps traffic actions to states: 10 playing, 20 paused, 30 stopped, 50 buffering, 100 an
     * error title with a retry play action. Each state uses the title and image that playTraffic
     * stored, and any other action is ignored.
     */
    private void handleTraffic(int action, Bundle data) {

        switch (action) {
            case 10:
                setState("traffic",
                        currentTitle,
                        "",
                        PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                        currentImageUrl);
                break;
            case 20:
                setState("traffic",
                        currentTitle,
                        "",
                        PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.ACTION_PLAY,
                        currentImageUrl);
                break;
            case 30:
                setState("traffic",
                        currentTitle,
                        "",
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.ACTION_PLAY,
                        currentImageUrl);
                break;
            case 50:
                setState("traffic",
                        currentTitle,
                        "",
                        PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                        currentImageUrl);
                break;
            case 100: {
                setState("traffic",
                        service.getString(R.string.auto_error_traffic_title),
                        service.getString(R.string.auto_error_menu_subtitle),
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.ACTION_PLAY,
                        currentImageUrl);
                break;
            }

        }
    }


    /**
     * Same action-to-state table as handleTraffic, using the weather media id and the weather
     * error title.
     */
    private void handleWeather(int action, Bundle data) {
        switch (action) {
            case 10:
                setState("weather",
                        currentTitle,
                        "",
                        PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                        currentImageUrl);
                break;
            case 20:
                setState("weather",
                        currentTitle,
                        "",
                        PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.ACTION_PLAY,
                        currentImageUrl);
                break;
            case 30:
                setState("weather",
                        currentTitle,
                        "",
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.ACTION_PLAY,
                        currentImageUrl);
                break;
            case 50:
                setState("weather",
                        currentTitle,
                        "",
                        PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                        currentImageUrl);
                break;
            case 100: {
                setState("weather",
                        service.getString(R.string.auto_error_weather_title),
                        service.getString(R.string.auto_error_menu_subtitle),
                        PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.ACTION_PLAY,
                        currentImageUrl);
                break;
            }
        }
    }


    /**
     * Uses the first item of the latest now-playing metadata when there is one. Otherwise each
     * action falls back to the profile name and splash image, and then to the wait-menu strings
     * before any profile is chosen.
     */
    private void handleRadio(int action, Bundle data) {

        CurrentMasterItem currentMasterItem = null;

        if (currentPlayingManager != null) {
            if (currentPlayingManager.getLastLoaded() != null) {
                currentMasterItem = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);
            }
        }

        switch (action) {
            // Starting to buffer resets the progress throttle: lastProgress goes to 0 and the
            // clock to now, so the first percentage update waits at least one interval.
            case 50:
                isBuffering = true;
                lastProgress = 0;
                lastProgressUpdateTime = Calendar.getInstance().getTimeInMillis();
                if (currentMasterItem != null) {
                    setState("stream",
                            currentMasterItem.getLine1(),
                            service.getString(R.string.buffering_please_wait_title),
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream",
                            profile.getDisplayStationName(),
                            service.getString(R.string.buffering_please_wait_title),
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            profile.getSplashScreenUlr());
                } else {
                    setState("stream",
                            service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.buffering_please_wait_title),
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            null);
                }

                break;
            case 20:
            case 30:
                isBuffering = false;
                if (currentMasterItem != null) {
                    setState("stream",
                            currentMasterItem.getLine2(),
                            currentMasterItem.getLine3(),
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY,
                            currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream",
                            profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY,
                            profile.getSplashScreenUlr());
                } else {
                    setState("stream",
                            service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY,
                            null);
                }

                break;
            case 10: {
                isBuffering = false;
                if (currentMasterItem != null) {
                    setState("stream",
                            currentMasterItem.getLine2(),
                            currentMasterItem.getLine3(),
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            currentMasterItem.getCellImageUrl());

                } else if (profile != null) {
                    setState("stream",
                            profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            profile.getSplashScreenUlr());
                } else {

                    setState("stream",
                            service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            null);

                }

                break;
            }
            case 200: {
                // Rebuilds the stream state from the raw player state, but only while radio is the
                // active context and metadata exists. Buffering and playing allow stop/pause;
                // every other raw state shows as stopped with play allowed.
                if (currentMasterItem != null && audioController.isRadio()) {
                    int state = audioController.getRawAudioServiceState();
                    long actions;
                    if (state == MediaPlayerService.STATE_BUFFERING) {
                        state = PlaybackStateCompat.STATE_BUFFERING;
                        actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                    } else if (state == MediaPlayerService.STATE_PLAYING) {
                        state = PlaybackStateCompat.STATE_PLAYING;
                        actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                    } else {
                        state = PlaybackStateCompat.STATE_STOPPED;
                        actions = PlaybackStateCompat.ACTION_PLAY;
                    }

                    setState("stream",
                            currentMasterItem.getLine2(),
                            currentMasterItem.getLine3(),
                            state,
                            actions,
                            currentMasterItem.getCellImageUrl());
                }
                break;
            }

            // Needs a non-null bundle. Example: the last update was at t=0; a message at t=800
            // with 30 percent is ignored; one at t=1200 with 45 percent stores 45 and t=1200 and,
            // if still buffering, republishes the buffering state.
            case 40: {
                int percent = data.getInt(MediaPlayerService.BUFFER_PERCENT, 0);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                int duration = (int) (currentTime - lastProgressUpdateTime);
                boolean timeOver = false;
                if (duration > 0) {
                    if (duration > UPDATE_PROGRESS_INTERVAL) {
                        timeOver = true;
                    }
                }

                // Anything at or above 100 is clamped and ends buffering, so a completed buffer
                // updates the stored progress but never publishes another buffering state.
                if (percent >= 100) {
                    percent = 100;
                    isBuffering = false;
                }

                if (percent != lastProgress && timeOver) {
                    lastProgress = percent;
                    lastProgressUpdateTime = currentTime;
                    if (isBuffering) {
                        String str = service.getString(R.string.buffering_please_wait_title);
                        if (currentMasterItem != null) {
                            setState("stream",
                                    currentMasterItem.getLine1(),
                                    str,
                                    PlaybackStateCompat.STATE_BUFFERING,
                                    PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                                    null);
                        } else if (profile != null) {
                            setState("stream",
                                    profile.getDisplayStationName(),
                                    str,
                                    PlaybackStateCompat.STATE_BUFFERING,
                                    PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                                    profile.getSplashScreenUlr());
                        } else {
                            setState("stream",
                                    service.getString(R.string.auto_wait_menu_title),
                                    str,
                                    PlaybackStateCompat.STATE_BUFFERING,
                                    PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                                    null);
                        }

                    }
                }
                break;
            }
        }
    }

    /**
     * Finds the slider item for the episode currently loaded in the controller; null when no
     * episode is loaded.
     */
    private SliderMasterItem getCurrentPlayingSliderItem() {
        DownloadItem nextDownloadItem = audioController.getCurrentEpisode();
        SliderMasterItem sliderItem = null;
        if (nextDownloadItem != null) {
            sliderItem = NewRadioPlayer.getSliderItemByIdOrFirst(slider, nextDownloadItem.getId());
        }
        return sliderItem;
    }

    /**
     * Podcast-app states under media id "app_podcasts", using the same fallback chain as radio:
     * the current slider item, then the profile, then the wait-menu strings. Actions 10/25 and 50
     * publish a playing state, and 20/30 a stopped one.
     */
    private void handlePodcastApp(int action, Bundle data) {
        switch (action) {
            case 10:
            case 25: {
                SliderMasterItem sliderItem = getCurrentPlayingSliderItem();
                isBuffering = false;
                if (sliderItem != null) {
                    setState("app_podcasts",
                            sliderItem.playDisplayableGetTitle(),
                            "",
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            sliderItem.playDisplayableGetCellImageUrl());

                } else if (profile != null) {
                    setState("app_podcasts",
                            profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts",
                            service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            null);

                }

                break;
            }
            case 50: {
                SliderMasterItem sliderItem = getCurrentPlayingSliderItem();
                isBuffering = true;
                if (sliderItem != null) {
                    setState("app_podcasts",
                            sliderItem.playDisplayableGetTitle(),
                            "",
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            sliderItem.playDisplayableGetCellImageUrl());

                } else if (profile != null) {
                    setState("app_podcasts",
                            profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts",
                            service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE,
                            null);
                }

                break;
            }
            // The slider id comes from the bundle, so this action needs data. The state is
            // published only while the controller reports radio mode, with the same raw-state
            // mapping as radio action 200.
            case 1000: {
                String sliderId = data.getString("EXTRA_SLIDER_ID");
                SliderMasterItem sliderItem = NewRadioPlayer.getSliderItemByIdOrFirst(slider, sliderId);

                if (sliderItem != null && audioController.isRadio()) {
                    int state = audioController.getRawAudioServiceState();
                    long availbleActions;
                    if (state == MediaPlayerService.STATE_BUFFERING) {
                        state = PlaybackStateCompat.STATE_BUFFERING;
                        availbleActions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                    } else if (state == MediaPlayerService.STATE_PLAYING) {
                        state = PlaybackStateCompat.STATE_PLAYING;
                        availbleActions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                    } else {
                        state = PlaybackStateCompat.STATE_STOPPED;
                        availbleActions = PlaybackStateCompat.ACTION_PLAY;
                    }

                    setState("app_podcasts",
                            sliderItem.playDisplayableGetTitle(),
                            "",
                            state,
                            availbleActions,
                            sliderItem.playDisplayableGetCellImageUrl());
                }
                break;
            }
            case 20:
            case 30: {
                SliderMasterItem sliderItem = getCurrentPlayingSliderItem();
                isBuffering = false;
                if (sliderItem != null) {
                    setState("app_podcasts",
                            sliderItem.playDisplayableGetTitle(),
                            "",
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY,
                            sliderItem.playDisplayableGetCellImageUrl());
                } else if (profile != null) {
                    setState("app_podcasts",
                            profile.getDisplayStationName(),
                            "",
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY,
                            profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts",
                            service.getString(R.string.auto_wait_menu_title),
                            service.getString(R.string.auto_wait_menu_title),
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY,
                            null);
                }
            }

        }
    }

    /**
     * Publishes episode states only after an episode was chosen through playPodcast or
     * next/previous. Skip next and previous are always offered. Playing and paused states carry
     * the duration and position from the controller; stopped and buffering leave them unknown.
     */
    private void handlePodcast(int action, Bundle data) {

        if (lastSelectedEpisode != null && lastSelectedPodcast != null) {
            long actions = PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            String mediaId = "podcast_episode-" + lastSelectedPodcast.podcast.getPodcastId() + ":" + lastSelectedEpisode.getId();
            switch (action) {
                case 10:
                case 25: {
                    setState(mediaId,
                            lastSelectedEpisode.getEpisodeTitle(),
                            "",
                            PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP |
                                    actions,
                            lastSelectedPodcast.getImgUrl(),
                            audioController.getEpisodeDuration(),
                            audioController.getEpisodePosition());

                    break;
                }
                case 20:
                    setState(mediaId,
                            lastSelectedEpisode.getEpisodeTitle(),
                            "",
                            PlaybackStateCompat.STATE_PAUSED,
                            PlaybackStateCompat.ACTION_PLAY |
                                    actions,
                            lastSelectedPodcast.getImgUrl(),
                            audioController.getEpisodeDuration(),
                            audioController.getEpisodePosition());
                    break;
                case 30:
                    setState(mediaId,
                            lastSelectedEpisode.getEpisodeTitle(),
                            "",
                            PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.ACTION_PLAY | actions,
                            lastSelectedPodcast.getImgUrl());
                    break;
                case 50: {
                    setState(mediaId,
                            lastSelectedEpisode.getEpisodeTitle(),
                            "",
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | actions,
                            lastSelectedPodcast.getImgUrl());
                }

            }
        }
    }

    /**
     * Searches only the direct children of parent and returns the first id match. It returns null
     * for a null parent, an empty id or a leaf with no children.
     */
    private TestMenuItem findMenuItem(TestMenuItem parent, String id) {
        TestMenuItem mi = null;
        if (parent != null && !TextUtils.isEmpty(id)) {
            if (parent.sub != null) {
                for (TestMenuItem menuItem : parent.sub) {
                    if (TextUtils.equals(menuItem.id, id)) {
                        mi = menuItem;
                        break;
                    }
                }
            }
        }

        return mi;
    }

    @Override
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!TextUtils.isEmpty(parentId) && !parentId.equalsIgnoreCase("root")) {
            // Episode ids ("podcast_episode-…") also start with "podcast". They fall into the
            // lookup below, are not found among the podcast folders and end in detach.
            if (parentId.startsWith("podcast")) {

                if (parentId.equalsIgnoreCase("podcast")) {
                    TestMenuItem menuItem = findMenuItem(root, "podcast");
                    if (menuItem != null) {
                        ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                        for (TestMenuItem mi : menuItem.sub) {
                            // A child with no sub list is marked playable; one with a list is
                            // marked browsable.
                            items.add(new MediaBrowserCompat.MediaItem(mi.description, mi.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                        }

                        result.sendResult(items);
                    } else {
                        result.detach();
                    }
                } else {
                    TestMenuItem menuItem = findMenuItem(root, "podcast");
                    if (menuItem != null) {
                        menuItem = findMenuItem(menuItem, parentId);
                        if (menuItem != null) {
                            ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                            for (TestMenuItem mi : menuItem.sub) {
                                items.add(new MediaBrowserCompat.MediaItem(mi.description, mi.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                            }

                            result.sendResult(items);

                        } else {
                            result.detach();
                        }
                    } else {
                        result.detach();
                    }
                }
            } else if (parentId.equalsIgnoreCase("traffic")) {
                TestMenuItem menuItem = findMenuItem(root, "traffic");
                if (menuItem != null) {
                    ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (TestMenuItem mi : menuItem.sub) {
                        items.add(new MediaBrowserCompat.MediaItem(mi.description, mi.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                    }

                    result.sendResult(items);
                } else {
                    result.detach();
                }
            } else if (parentId.equalsIgnoreCase("multistation")) {
                TestMenuItem menuItem = findMenuItem(root, "multistation");
                if (menuItem != null) {
                    ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (TestMenuItem mi : menuItem.sub) {
                        // Stations are always sent as playable, whatever their sub field holds.
                        items.add(new MediaBrowserCompat.MediaItem(mi.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                    }

                    result.sendResult(items);
                } else {
                    result.detach();
                }
            } else {
                result.detach();
            }
        } else {
            ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
            for (TestMenuItem mi : root.sub) {
                items.add(new MediaBrowserCompat.MediaItem(mi.description, mi.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            result.sendResult(items);
        }
    }

    @Override
    public int getCategory() {
        // Reports this UI under category 100.
        return 100;
    }

    @Override
    public boolean isMyContext(int context) {
        // Accepts messages from every audio context.
        return true;
    }

    @Override
    public void finalize() {
        super.finalize();
        startHelper.interrupt();

        if (currentPlayingManager != null) {
            currentPlayingManager.stop();
            currentPlayingManager = null;
        }
    }


    @Override
    public void playPreviousItem() {
        if (audioController.isEpisode()) {
            // The final argument is false here and true in playNextItem; that is the only
            // difference between the two episode branches.
            audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                @Override
                public void run() {
                    // The episode is recorded before playback, so handlePodcast labels the
                    // following states with it. The pre-roll URL comes from the last selected
                    // podcast, or is null when none was chosen.
                    lastSelectedEpisode = getParam().nextEpisode.getEpisode();
                    if (lastSelectedPodcast != null) {
                        audioController.playDownloadItem(getParam().nextEpisode, lastSelectedPodcast.podcast.getPreRollAudioUrl(), AudioServiceController.CONTEXT_EPISODE, true);
                    } else {
                        audioController.playDownloadItem(getParam().nextEpisode, null, AudioServiceController.CONTEXT_EPISODE, true);
                    }
                }
            }, false);
        } else if (audioController.getRawAudioServiceContext() == AudioServiceController.CONTEXT_TRAFFIC) {
            TrafficHelper trafficHelper = audioController.getTrafficHelper();
            TrafficItem ti = trafficHelper.getPreviousPlayAllItem();
            if (ti != null) {
                audioController.playTraffic(true, ti.getId(), ti.getAudioUrl());
                onMessage(50, 200, null);
            } else {
                trafficHelper.onAudioStopped();
            }
        } else {
            sayNotAvailable();
        }
    }

    @Override
    public void playNextItem() {
        if (audioController.isEpisode()) {
            audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                @Override
                public void run() {
                    lastSelectedEpisode = getParam().nextEpisode.getEpisode();
                    if (lastSelectedPodcast != null) {
                        audioController.playDownloadItem(getParam().nextEpisode, lastSelectedPodcast.podcast.getPreRollAudioUrl(), AudioServiceController.CONTEXT_EPISODE, true);
                    } else {
                        audioController.playDownloadItem(getParam().nextEpisode, null, AudioServiceController.CONTEXT_EPISODE, true);
                    }
                }
            }, true);
        } else if (audioController.getRawAudioServiceContext() == AudioServiceController.CONTEXT_TRAFFIC) {
            TrafficHelper trafficHelper = audioController.getTrafficHelper();
            TrafficItem ti = trafficHelper.getNextPlayAllItem();
            if (ti != null) {
                audioController.playTraffic(true, ti.getId(), ti.getAudioUrl());
                // Sends action 200 to the traffic category, which handleTraffic has no case for,
                // so no state is published here.
                onMessage(50, 200, null);

            } else {
                trafficHelper.onAudioStopped();
                // At the end of the list the traffic state is switched to stopped with play
                // allowed.
                onMessage(50, 30, null);
            }
        } else {
            sayNotAvailable();
        }
    }

    /**
     * Queues a bundled audio cue that plays once when ready. After 400 ms it shows a "not
     * available" state on root, keeping pause/stop only while something plays. At 3400 ms it
     * re-sends the radio or podcast-app message so the normal state returns.
     */
    private void sayNotAvailable() {
        audioController.prepareAlarm("command_not_available.mp3", new Runnable() {
            @Override
            public void run() {
                audioController.playAlarmOnce();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long actionState = PlaybackStateCompat.ACTION_PLAY;
                if (audioController.isPlaying()) {
                    actionState = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
                }
                setState("root",
                        service.getString(R.string.auto_error_command_not_available_title),
                        service.getString(R.string.auto_error_command_not_available_subtitle), PlaybackStateCompat.STATE_STOPPED,
                        actionState,
                        null);
            }
        }, DELAY_BEFORE_STOP);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioController.isRadio()) {
                    onMessage(UiManager.CATEGORY_RADIO, 200, null);
                } else if (audioController.isPodcastApp()) {
                    if (audioController.isPlaying()) {
                        onMessage(UiManager.CATEGORY_PODCAST_APP, 10, null);
                    } else {
                        // A podcast app that is neither playing nor paused/stopped gets no restore
                        // message and keeps the not-available state.
                        if (audioController.isPausedOrStopped()) {
                            onMessage(UiManager.CATEGORY_PODCAST_APP, 20, null);
                        }
                    }
                }
            }
        }, NOT_AVAILABLE_LENGTH + DELAY_BEFORE_STOP);
    }

    @Override
    public void pauseOrStop() {
        LogFactory.get().i(TestAndroidAutoUiStub.class, "on PauseOrStop");
        if (audioController.isRadio()) {
            audioController.pauseRadio();
        } else if (audioController.isPodcastApp()) {
            audioController.pauseEpisode();
        } else if (audioController.isEpisode()) {
            audioController.pauseEpisode();
        } else if (audioController.getRawAudioServiceContext() == AudioServiceController.CONTEXT_WEATHER) {
            if (audioController.isPlaying()) {
                audioController.stopWeatherAudio();
            } else {
                playWeather();
            }
        } else if (audioController.getRawAudioServiceContext() == AudioServiceController.CONTEXT_TRAFFIC) {
            if (audioController.isPlaying()) {
                audioController.stopTraffic(false);
                onMessage(50, 30, null);
            } else {
                onMessage(50, 50, null);
                playTraffic();
            }
        } else {
            audioController.stopAnyAudio();
        }
    }

    /**
     * Uses PodcastsMediaItemController to pull the podcast and episode ids out of the media id.
     * The chosen podcast's whole episode list becomes the new playlist, and playback starts at the
     * chosen episode, so next/previous stay within that podcast. If either id is unknown, nothing
     * changes.
     */
    private void playPodcast(String mediaID) {
        String podcastId = PodcastsMediaItemController.extractPodcastId(mediaID);
        String episodeId = PodcastsMediaItemController.extractEpisodeId(mediaID);
        AutoUiController.MenuPodcastItem podcastItem = null;
        for (AutoUiController.MenuPodcastItem p : podcasts) {
            if (p.podcast.getPodcastId().equalsIgnoreCase(podcastId)) {
                podcastItem = p;
                break;

            }
        }

        if (podcastItem != null) {
            Episode episode = podcastItem.getEpisode(episodeId);
            if (episode != null) {
                lastSelectedEpisode = episode;
                lastSelectedPodcast = podcastItem;
                // Clearing first keeps the previous podcast's episodes out of the new playlist.
                audioController.clearEpisodesPlaylist();
                ArrayList<DownloadItem> items = new ArrayList<>();
                for (Episode e : podcastItem.episodes) {
                    items.add(PodcastsMediaItemController.downloadItemFromEpisodeAndPodcast(e, podcastItem.podcast));
                }

                audioController.addEpisodesToPlayList(items);
                audioController.switchAndStartItemFromList(episodeId);
            }
        }
    }

    @Override
    public void playPauseWithId(String mediaId) {
        LogFactory.get().i(TestAndroidAutoUiStub.class, "on playPauseWithId " + mediaId);
        // An empty id or "stream" starts the radio unless radio is already playing. Any other
        // audio that is playing is stopped first.
        if (TextUtils.isEmpty(mediaId) || mediaId.equalsIgnoreCase("stream")) {
            if (!audioController.isRadio() || !audioController.isPlaying()) {
                if (audioController.isPlaying()) {
                    audioController.stopAnyAudio();
                }
                audioController.playRadio();
            }
        } else {
            // The "podcast" prefix covers the folder, podcast and episode ids. "app_podcasts" does
            // not match it and reaches the last branch, which starts podcast-app playback through
            // playRadio.
            if (mediaId.startsWith("podcast")) {
                if (audioController.isPlaying()) {
                    audioController.stopAnyAudio();
                }
                playPodcast(mediaId);
            } else if (mediaId.equalsIgnoreCase("weather")) {
                playWeather();
            } else if (mediaId.startsWith("traffic")) {
                playTraffic();
            } else if (mediaId.startsWith("multistation")) {
                changeMultistation(mediaId);
            } else if (mediaId.startsWith("start_multistation")) {
                selectStartMultistation(mediaId);
            } else if (mediaId.equalsIgnoreCase("app_podcasts")) {
                if (audioController.isPlaying()) {
                    audioController.stopAnyAudio();
                }
                audioController.playRadio();
            }
        }
    }

    /**
     * Switches to another station by tearing down the tree and restarting the whole start
     * sequence. It does nothing if the id is unknown or the station is the one last selected; that
     * check compares object identity.
     */
    private void changeMultistation(String mediaId) {
        String stationId = PodcastsMediaItemController.extractMultistationId(mediaId);
        if (startHelper.getMultistationMaster() != null) {
            MultistationItem item = startHelper.getMultistationMaster().getStationByStationId(stationId);
            if (item != null && startHelper.getMultistationMaster().getLastSelectedMultistationItem() != item) {
                StationProfile selectedProfile;
                if (startHelper.getMultistationStationProfile() == null) {
                    selectedProfile = startHelper.getMasterStationProfile();
                } else {
                    selectedProfile = startHelper.getMultistationStationProfile();
                }
                // The wait text is shown under the profile that is active now; the new station's
                // profile only arrives from the restarted sequence.
                setMetadata(mediaId,
                        selectedProfile.getDisplayStationName(),
                        service.getString(R.string.auto_wait_menu_title),
                        selectedProfile.getSplashScreenUlr());

                TestMenuItem multistationMenuItem = findMenuItem(root, "multistation");
                if (multistationMenuItem != null) {
                    multistationMenuItem.sub.clear();
                }

                service.notifyChildrenChanged("multistation");
                root.sub.clear();
                service.notifyChildrenChanged("root");

                // The chosen station is stored as the last played and backed up before the
                // restart, so the new StartHelper can pick it up from storage.
                startHelper.getMultistationMaster().setLastPlayedStationId(item.getStationId());
                service.getStorageDAO().backupData(MultistationMaster.class, startHelper.getMultistationMaster());
                audioController.stopAnyAudio();
                setState(mediaId,
                        service.getString(R.string.auto_wait_menu_title),
                        service.getString(R.string.auto_wait_menu_subtitle),
                        PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.ACTION_STOP,
                        null
                );
                // After the service is reinitialized the handler is fetched again, so later posts
                // from this class and from the new StartHelper go to the service's current
                // handler. Both inherited lists are cleared before the new sequence starts.
                service.reInitialize();
                handler = service.getHandler();
                controls.clear();
                listenersByAction.clear();
                startHelper = new StartHelper(service.getApplicationContext(), service.getHandler(), createListener());
                startHelper.start();
            }
        }
    }

    /**
     * Continues a start sequence that paused in askMultistation for a station choice. root is
     * emptied and refreshed, a buffering wait state is shown, and loading resumes with the chosen
     * station.
     */
    private void selectStartMultistation(String mediaId) {
        String stationId = PodcastsMediaItemController.extractMultistationId(mediaId);
        if (startHelper.getMultistationMaster() != null) {
            MultistationItem item = startHelper.getMultistationMaster().getStationByStationId(stationId);
            if (item != null) {
                StationProfile selectedProfile;
                if (startHelper.getMultistationStationProfile() == null) {
                    selectedProfile = startHelper.getMasterStationProfile();
                } else {
                    selectedProfile = startHelper.getMultistationStationProfile();
                }
                setState("root",
                        selectedProfile.getDisplayStationName(),
                        service.getString(R.string.auto_wait_menu_title),
                        PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.ACTION_STOP,
                        selectedProfile.getSplashScreenUlr());

                root.sub.clear();

                service.notifyChildrenChanged("root");

                startHelper.userSelectMultistationContinueLoad(item);
            }
        }
    }

    /**
     * Traffic reports play through the weather-audio path with the traffic URL. Each failure
     * callback is posted to the handler as a traffic error (category 50, action 100). The state
     * stored through setStoredAudioServiceState is handed back to restoreCurrent when the audio
     * stops.
     */
    private void playTraffic() {
        // The location and dynamic parameters are applied again at play time, so the request
        // carries the location known now rather than at menu build time.
        trafficAudioUrl = setLocationAndDynamicPropertiesForUrl(trafficAudioUrl);
        currentImageUrl = trafficImageUrl;
        currentTitle = trafficTitle;
        // The title and image are set before the buffering message, so that state already shows
        // the traffic report.
        onMessage(50, 50, null);
        audioController.startWeatherAudio(trafficAudioUrl, new WeatherAudioListener() {
            private Object audioServiceStoreData;

            @Override
            public void onFailReceiveLocation(int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(50, 100, null);
                    }
                });
            }

            @Override
            public void onErrorFromService(String msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(50, 100, null);
                    }
                });
            }

            @Override
            public void onFailReceiveWeather() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(50, 100, null);
                    }
                });
            }

            @Override
            public void onAudioStopped() {
                audioController.restoreCurrent(this.audioServiceStoreData);
            }

            @Override
            public void onAudioStarted() {
            }

            @Override
            public void setStoredAudioServiceState(Object storedData) {
                this.audioServiceStoreData = storedData;
            }
        });

    }

    /**
     * Same flow as playTraffic, using the weather URL, title and image, with category 60 for the
     * buffering and error states.
     */
    private void playWeather() {
        LogFactory.get().i("TestAndroidAutoUiStub", "onPlayWeather");
        weatherAudioUrl = setLocationAndDynamicPropertiesForUrl(weatherAudioUrl);
        currentImageUrl = weatherImageUrl;
        currentTitle = weatherTitle;
        onMessage(60, 50, null);
        audioController.startWeatherAudio(weatherAudioUrl, new WeatherAudioListener() {
            private Object audioServiceStoreData;

            @Override
            public void onFailReceiveLocation(int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(60, 100, null);
                    }
                });
            }

            @Override
            public void onErrorFromService(String msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(60, 100, null);
                    }
                });
            }

            @Override
            public void onFailReceiveWeather() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(60, 100, null);
                    }
                });
            }

            @Override
            public void onAudioStopped() {
                audioController.restoreCurrent(this.audioServiceStoreData);
            }

            @Override
            public void onAudioStarted() {
            }

            @Override
            public void setStoredAudioServiceState(Object storedData) {
                this.audioServiceStoreData = storedData;
            }
        });
    }


    @Override
    public void playPause() {
        LogFactory.get().i(TestAndroidAutoUiStub.class, "on playPause");
        if (audioController.isRadio()) {
            if (audioController.isPlaying()) {
                audioController.pauseRadio();
            } else {
                audioController.playRadio();

            }
        } else if (audioController.isPodcastApp()) {
            if (audioController.isPlaying()) {
                audioController.pauseEpisode();
            } else {
                audioController.playRadio();
            }
        } else if (audioController.isEpisode()) {
            if (audioController.isPaused()) {
                audioController.playEpisode(false);
            } else {
                audioController.pauseEpisode();
            }
        } else if (audioController.getRawAudioServiceContext() == AudioServiceController.CONTEXT_WEATHER) {
            if (audioController.isPlaying()) {
                audioController.stopWeatherAudio();
            } else {
                playWeather();
            }
        } else if (audioController.getRawAudioServiceContext() == AudioServiceController.CONTEXT_TRAFFIC) {
            if (audioController.isPlaying()) {
                audioController.stopTraffic(false);
                onMessage(50, 30, null);
            } else {
                onMessage(50, 50, null);
                playTraffic();
            }
        } else {
            audioController.stopAnyAudio();
        }
    }

    @Override
    public void playFromQuery(String s, Bundle extras) {
        LogFactory.get().i(TestAndroidAutoUiStub.class, "Play from query = " + s);
        if (s.isEmpty()) {
            if (audioController.isEpisode() && audioController.isPaused()) {
                audioController.playEpisode(false);
            } else {
                if (audioController.isPlaying()) {
                    audioController.stopAnyAudio();
                }
                audioController.playRadio();
            }
        } else {
            // Keywords are matched ignoring case. "pause" and "stop" both go to pauseOrStop, and
            // "resume" goes to the playPause toggle. Any other text simply starts the radio.
            if (s.equalsIgnoreCase("next")) {
                playNextItem();
            } else if (s.equalsIgnoreCase("previous")) {
                playPreviousItem();
            } else if (s.equalsIgnoreCase("pause")) {
                pauseOrStop();
            } else if (s.equalsIgnoreCase("resume")) {
                playPause();
            } else if (s.equalsIgnoreCase("stop")) {
                pauseOrStop();
            } else {
                audioController.playRadio();
            }

        }
    }

    /**
     * Collects up to MAX_PODCASTS podcasts from the podcast list URL, fetching each one's episodes
     * and paging until there are enough. Podcasts whose first page is missing or empty are
     * skipped, so the result holds only podcasts with episodes. A failed list request gives an
     * empty list.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> loadPodcasts(String url) {
        ArrayList<AutoUiController.MenuPodcastItem> result = new ArrayList<>();
        url = mirabexHttpUtils.setCommonDynamicParameters(url);
        Podcast podcasts = mirabexHttpUtils.getDataSync(url, Podcast.class, handler);
        if (podcasts != null) {
            // i counts source entries, skipped ones included. The loop ends when ten podcasts are
            // kept or the source list runs out.
            for (int i = 0; result.size() < MAX_PODCASTS && i < podcasts.getSize(); i++) {
                PodcastItem itemDescription = podcasts.getPodcastItem(i);
                PodcastEpisode episodes = mirabexHttpUtils.getDataSync(itemDescription.getNxtScrnUrl(), PodcastEpisode.class, handler);
                if (episodes != null && episodes.getSize() > 0) {
                    AutoUiController.MenuPodcastItem item = new AutoUiController.MenuPodcastItem();
                    item.podcast = episodes;
                    item.podcastItem = itemDescription;
                    PodcastEpisode episodeList = episodes;
                    // Integer division makes the cap depend on the source index: i from 0 to 9
                    // gives 15 - 0 = 15, and i from 10 to 19 gives 15 - 10 = 5.
                    int maxEpisodes = MAX_EPISODES - i / MAX_PODCASTS * MAX_PODCASTS;
                    // Further pages are appended to the first page's episode list through
                    // getEpisodes().addAll. The loop relies on getSize() reflecting those
                    // additions, and it ends at end of list, on a failed page, or once the cap is
                    // reached.
                    while (episodeList != null && episodes.getSize() < maxEpisodes && !episodeList.isEol()) {
                        String nextUrl = episodeList.getNextListUrl();
                        episodeList = mirabexHttpUtils.getDataSync(nextUrl, PodcastEpisode.class, handler);
                        if (episodeList != null) {
                            episodes.getEpisodes().addAll(episodeList.getEpisodes());
                        }
                    }

                    // Truncates to the cap. For example, 10 + 8 fetched episodes against a cap of
                    // 15 keeps the first 15, while 6 episodes against 15 keeps all 6.
                    int size = maxEpisodes;
                    if (maxEpisodes > episodes.getSize()) {
                        size = episodes.getSize();
                    }

                    item.episodes = new ArrayList<>(size);
                    for (int ii = 0; ii < size; ii++) {
                        item.episodes.add(episodes.getEpisodes().get(ii));
                    }

                    if (item.episodes.size() > 0) {
                        result.add(item);
                    }
                }
            }
        }

        return result;
    }
}
