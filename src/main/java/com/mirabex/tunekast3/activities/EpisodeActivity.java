/*
 * Shows one podcast episode with its player, artwork, ad banner and a slide-in overlay that lists
 * the episodes following it. onCreate parses a DownloadItem from the intent's JSON extra and
 * prefers the downloader's stored item with the same id. It then builds the player and, depending
 * on intent flags, starts playback, leaves a matching episode that is already playing alone, or
 * pauses. Episode pages are fetched through loadPodcastsEpisodes: each request takes a fresh id
 * from requestCounter, and its callback acts only if that id is still the latest, so stale replies
 * are dropped. A reply reaches the list through one of two runnables posted on the handler: the
 * first replaces podcastEpisode, and the second merges a further page into it. The downloader
 * listeners and the episode-changed listener keep the player display and the notification in step
 * with the shown item, matching items by id without regard to case.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.data.PodcastListManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastEpisodePlayer;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.ui.controls.NewRadioCurrentPlayingControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlayButton;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.InstreamaticModule;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.RoundedFrameLayout;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.instreamatic.adman.view.generic.DefaultAdmanView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * The controllers used below (audioServiceController, podcastDownloader, uiCalculations,
 * handlerWrapper, uiManager, dataManager, adBannerRequestController, preferences) are not declared
 * here and are inherited.
 */
public class EpisodeActivity extends BaseAdActivity {

    /**
     * Intent extra key; its boolean value is passed to uiManager.createPodcastPlayer when the
     * player is built.
     */
    public static final String EXTRA_DISABLE_NEXT_PREV_EPISODE = "EXTRA_DISABLE_NEXT_PREV_EPISODE";
    public static final String EXTRA_USE_DOWNLOADS = "EXTRA_USE_DOWNLOADS";
    @InjectView(R.id.episode_imageview)
    private RoundedImageView episodeImageView;
    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;
    @InjectView(R.id.header_back_button)
    private ImageView headerBackButton;
    @InjectView(R.id.episode_layout)
    private ViewGroup episodeLayout;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;
    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;

    @InjectView(R.id.episode_playlist_overlay_root)
    private RelativeLayout episodePlaylistOverlayRoot;
    @InjectView(R.id.episode_playlist_overlay_title)
    private TextView episodePlaylistTitle;

    @InjectView(R.id.episode_playlist_show)
    private ImageView episodePlaylistShow;

    @InjectView(R.id.episode_player_relative_layout)
    private ViewGroup episodePlayerLayout;

    @InjectView(R.id.episode_playlist_overlay_close)
    private ImageView episodePlaylistClose;
    @InjectView(R.id.episode_playlist_overlay_list)
    private ListView overlayList;

    /**
     * Frame around the artwork. setHeightForImage sizes it as a square, and onResume rounds its
     * corners once an image has loaded.
     */
    @InjectView(R.id.episode_image_frame_layout) RoundedFrameLayout frameLayout;
    @InjectView(R.id.episode_header_layout) private View buttonArea;
    /**
     * Its Y position limits the artwork size in calculateImageSize, and its height is tracked in
     * adBannerHeight.
     */
    @InjectView(R.id.ad_banner_container) private RelativeLayout adBannerContainer;

    @Inject
    private ParserFactory parserFactory;

    /**
     * The item on screen. It is replaced by changeDownloadItem and by the download error and
     * completion callbacks, and every download listener compares incoming items to it by id.
     */
    private DownloadItem downloadItem;

    /**
     * Set from the first item with a non-null podcast URL and kept after that, so later episode
     * switches reuse the same feed URL. A null or empty value hides the playlist button.
     */
    private String podcastUrl;
    private PodcastEpisodeListAdapter listAdapter;

    /**
     * Starts as the container's layout height. It becomes the measured height when an ad arrives
     * and 0 when the ad fails, and the player reads it back through getAdBannerHeight.
     */
    private int adBannerHeight;

    private AdManager.AdBannerPlace adPlace;

    private PodcastEpisodePlayer podcastEpisodePlayer;
    private boolean disableNextPrevEpisode = false;

    /**
     * Image cache for the artwork. onResume loads through it and activates it, and onPause cancels
     * its pending loads.
     */
    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;

    /**
     * Incremented for every episode-list request. For example, with requests 1 and 2 in flight,
     * the reply to request 1 finds the counter at 2 and is ignored.
     */
    private AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Stays null when the intent carried no usable episode, which is why onResume and onPause
     * check it before use.
     */
    private PodcastPlayer podcastPlayer;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground. On a change it points the notification at the new item, switches the
     * screen to it, and then lets the play button decide whether a pre-roll runs before the
     * episode starts.
     */
    PodcastPlayer.EpisodeChangedListener episodeChangedListener = new PodcastPlayer.EpisodeChangedListener() {
        @Override
        public void onEpisodeChanged(DownloadItem previousDownloadItem, DownloadItem currentDownloadItem) {
            if (podcastPlayer != null) {
                NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(EpisodeActivity.this, currentDownloadItem.getId());
                String text = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(currentDownloadItem.getEpisode().getEpisodeTitle(), currentDownloadItem.getEpisode().getEpisodeDescription());
                NotificationPlayer.updateNotificationText(EpisodeActivity.this, text, currentDownloadItem.getId(), NotificationPlayer.TYPE_EPISODE);
                NotificationPlayer.updateNotificationImage(EpisodeActivity.this, currentDownloadItem.getPodcastImgUrl(), currentDownloadItem.getPodcastImgMd5(), currentDownloadItem.getId(), NotificationPlayer.TYPE_EPISODE);
                changeDownloadItem(currentDownloadItem);
                PodcastPlayerPlayButton playButton = (PodcastPlayerPlayButton) podcastPlayer.getControl(PodcastPlayer.Controls.PLAY_BUTTON);
                playButton.checkNeedPlayPreRollAudioVideoAndStartEpisode();
            }
        }
    };

    /**
     * Only onProgress acts; onUpdated is left empty.
     */
    private PodcastDownloader.ProgressListener progressListener = new PodcastDownloader.ProgressListener() {
        @Override
        public void onUpdated(DownloadItem item, int progress) {

        }

        @Override
        public void onProgress(DownloadItem item, float progress) {
            // Ids are compared without regard to case, and progress for any other item is ignored.
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastInLoad(progress);
            }
        }
    };

    /**
     * Keeps the player's download display in step with the downloader, but only for events about
     * the item on screen.
     */
    private PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener() {
        @Override
        public void onReady() {
            // The downloader became ready, so the current state is read in full through
            // updateAudio.
            updateAudio();
        }

        @Override
        public void onItemError(DownloadItem item, Object reason) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                // The item the downloader reports replaces the local copy before the display is
                // reset.
                downloadItem = item;
                podcastPlayer.displayPodcastDownloaded();
                CustomToast.showToast(EpisodeActivity.this, EpisodeActivity.this.getString(R.string.downloads_load_error));
            }
        }

        @Override
        public void onItemComplete(DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                downloadItem = item;
                // The player receives the completed item before the display changes and the player
                // switches to its own episode.
                podcastPlayer.setPodcast(item);
                podcastPlayer.displayPodcastDownloaded();
                CustomToast.showToast(EpisodeActivity.this, EpisodeActivity.this.getString(R.string.downloads_load_complete));
                podcastPlayer.changeEpisodeToPlayersEpisode();
            }
        }

        @Override
        public void onItemCanceled(DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastNotDownloaded();
            }
        }

        @Override
        public void onItemAdded(DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastInLoad(0);
            }
        }
    };
    /**
     * Holds the paging state that the adapter reads: the episode list, the chosen episode, the
     * next page URL and the end-of-list flag.
     */
    private PodcastListManager listManager = new PodcastListManager();
    /**
     * Taken from the first page and applied again to podcastEpisode after each later page is
     * merged in, so the first page's value is kept.
     */
    private String searchUrl;
    private PodcastEpisode podcastEpisode;
    /**
     * Handles a reply to a request started by changeDownloadItem. It replaces podcastEpisode,
     * makes this feed the audio controller's only episodes-playlist candidate, and rebuilds the
     * overlay list from the episode after the chosen one.
     */
    private RunnableWithParams<PodcastEpisode> nonFirstRequestRunnable = new RunnableWithParams<PodcastEpisode>() {
        @Override
        public void run() {
            // Locks on the activity, the same lock loadNextRequestRunnable takes while it merges
            // into podcastEpisode.
            synchronized (EpisodeActivity.this) {
                podcastEpisode = getParam();
            }
            searchUrl = podcastEpisode.getSearchUrl();
            audioServiceController.clearEpisodesPlaylistCandidate();

            audioServiceController.addEpisodesPlaylistCandidate(podcastEpisode, podcastEpisode.getName());
            // The true flag marks a first page; loadNextRequestRunnable passes false for the pages
            // that follow.
            listManager.setPodcastEpisode(true, getParam());
            listManager.setChoosenEpisode(downloadItem.getEpisode());
            listAdapter.updateList(listManager.getEpisodeList());
        }
    };
    /**
     * Handles a reply to a request started by the adapter's placeholder row. It merges the page
     * into the existing podcastEpisode instead of replacing it, then rebuilds the list.
     */
    private RunnableWithParams<PodcastEpisode> loadNextRequestRunnable = new RunnableWithParams<PodcastEpisode>() {
        @Override
        public void run() {
            synchronized (EpisodeActivity.this) {
                podcastEpisode.copyFrom(getParam());
                podcastEpisode.setSearchUrl(searchUrl);
            }
            listManager.setPodcastEpisode(false, getParam());
            listManager.setChoosenEpisode(downloadItem.getEpisode());
            listAdapter.updateList(listManager.getEpisodeList());
        }
    };

    /**
     * The steps run in order: parse the item, look it up in storage, set up the ad banner, create
     * the player, bind the item (which needs the injected views and starts the feed load), attach
     * click listeners, then decide on playback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.episode_activity);

        // The header bar's height is scaled only when the layout contains one.
        RelativeLayout relativeLayout = findViewById(R.id.header_layout);
        if(relativeLayout != null) {
            uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, relativeLayout);
        }

        listAdapter = new PodcastEpisodeListAdapter();
        // Binds a DefaultAdmanView built on this activity to InstreamaticModule.
        InstreamaticModule.getInstance().bindAdmanModule(new DefaultAdmanView(this));
        // Store activity to instreamatic module
        InstreamaticModule.getInstance().setActivityContext(this);

        String downloadItemJson = getIntent().getStringExtra(DownloadItem.class.getSimpleName());
        DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
        // A null result, or an item without an episode, takes the else branch, which closes the
        // activity.
        downloadItem = parser.parse(downloadItemJson);

        // get additional fields from intent
        disableNextPrevEpisode =
                getIntent().getBooleanExtra(EXTRA_DISABLE_NEXT_PREV_EPISODE, false);

        if (downloadItem != null && downloadItem.getEpisode() != null) {
            String downloadItemId = downloadItem.getId();
            // When the downloader already holds an item with this id, that instance replaces the
            // parsed one.
            DownloadItem itemFromStorage = podcastDownloader.findItemInDownloads(downloadItemId);
            if(itemFromStorage != null) {
                downloadItem = itemFromStorage;
            }

            // adPlace has to exist before the banner is initialised, because getAdView returns
            // null until it is set.
            adPlace = adBannerRequestController.createPlace("episode_activity", "banner", this, getAdBannerContainer());
            adBannerRequestController.createBannerForPlace(adPlace);

            initializeAdBanner();

            // This first value comes from layout params; the ad runnables replace it with a
            // measured height or 0.
            adBannerHeight = getAdBannerContainer().getLayoutParams().height;

            podcastPlayer = uiManager.createPodcastPlayer(this, downloadItem, disableNextPrevEpisode);
            changeDownloadItem(downloadItem);

            setupListeners();

            // need_pause pauses the episode. Otherwise SHARED_PLAYER_PLAY_EPISODE_AFTER_START
            // replays the notification's last podcast. If the same id is already playing, nothing
            // changes; in every other case the notification is pointed at this item and playback
            // starts.
            if(!getIntent().getBooleanExtra("need_pause", false)) {
                if(getIntent().getBooleanExtra("SHARED_PLAYER_PLAY_EPISODE_AFTER_START", false)) {
                    openEpisodeActivityAndStartEpisode();
                } else if (audioServiceController.isEpisodePlaying()
                        && downloadItem.getId().equals(audioServiceController.getCurrentEpisode().getId())) {
                    // this episode is already playing
                } else {
                    NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(this, downloadItem.getId());
                    NotificationPlayer.updateNotificationText(this, NewRadioCurrentPlayingControl.concatTitleAndSubtitle(downloadItem.getEpisode().getEpisodeTitle(), downloadItem.getEpisode().getEpisodeDescription()), downloadItem.getId(), NotificationPlayer.TYPE_EPISODE);
                    NotificationPlayer.updateNotificationImage(this, downloadItem.getPodcastImgUrl(), downloadItem.getPodcastImgMd5(), downloadItem.getId(), NotificationPlayer.TYPE_EPISODE);
                    PodcastPlayerPlayButton playButton = (PodcastPlayerPlayButton) podcastPlayer.getControl(PodcastPlayer.Controls.PLAY_BUTTON);
                    playButton.checkNeedPlayPreRollAudioVideoAndStartEpisode();
                }
            } else {
                audioServiceController.pauseEpisode();
            }

        } else {
            LogFactory.get().e(EpisodeActivity.class, "Start Episode activity, start episode is null -> close activity");
            CustomToast.showToast(this, "Fail to get Episode");
            // finish is posted to the handler instead of being called inline, so it runs after
            // onCreate has returned.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    EpisodeActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected Runnable getOnReceiveAdRunnable() {
        // Wraps the base runnable. The base behaviour runs first, then the banner's real height is
        // measured, and the player and artwork are resized to the space that is left.
        final Runnable old = super.getOnReceiveAdRunnable();
        return new Runnable() {
            @Override
            public void run() {
                old.run();

                // Measuring with unspecified specs gives the banner the height it wants, free of
                // the current layout params.
                getAdBannerContainer().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                adBannerHeight = getAdBannerContainer().getMeasuredHeight();

                podcastPlayer.setupPlayerSizes();

                setHeightForImage(calculateImageSize());
            }
        };
    }

    @Override
    protected Runnable getOnFailReceiveAdRunnable() {
        final Runnable old = super.getOnFailReceiveAdRunnable();
        return new Runnable() {
            @Override
            public void run() {
                old.run();

                // Without an ad the banner reserves no space, so the player is sized as if its
                // height were 0.
                adBannerHeight = 0;

                podcastPlayer.setupPlayerSizes();
            }
        };
    }

    public int getAdBannerHeight() {
        return adBannerHeight;
    }

    /**
     * Binds a new item to the screen and always starts a fresh first-page load with
     * nonFirstRequestRunnable. Because that bumps requestCounter, any page load still pending is
     * discarded.
     */
    private void changeDownloadItem(DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
        // Only the first non-null URL is taken; later items never overwrite it.
        if (podcastUrl == null) {
            podcastUrl = downloadItem.getPodcastUrl();
        }
        // With no feed URL there is no list to show, so the playlist button is hidden but keeps
        // its space.
        if (podcastUrl == null || podcastUrl.isEmpty()) {
            episodePlaylistShow.setVisibility(View.INVISIBLE);
        }
        titleTextView.setText(getResources().getText(R.string.podcast_title));
        titleTextView.setTypeface(getUiManager().getDefaultTypeface(), Typeface.NORMAL);

        episodeImageView.setCornersEnabled(true, true, true, true);
        episodeImageView.setRadius(uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius));
        episodeImageView.setClipToOutline(true);

        loadPodcastsEpisodes(podcastUrl, nonFirstRequestRunnable);
        LogFactory.get().i("EpisodeActivity", "podcast image url = " + this.downloadItem.getEpisode().getImageUrl());
        NotificationPlayer.updateNotificationImage(getApplicationContext(), this.downloadItem.getPodcastImgUrl(), this.downloadItem.getPodcastImgMd5(), this.downloadItem.getId(), NotificationPlayer.TYPE_EPISODE);
    }

    /**
     * Sets the frame's width and height to size so the artwork stays square. If the two sides
     * differ afterwards, the smaller one is applied to both.
     */
    void setHeightForImage(int size) {
        ViewGroup.LayoutParams groupLayout = frameLayout.getLayoutParams();
        groupLayout.width = size;
        groupLayout.height = size;
        frameLayout.setLayoutParams(groupLayout);

        LogFactory.get().i("EpisodeActivity", "frame width = " + frameLayout.getLayoutParams().width + " frame h = " + frameLayout.getLayoutParams().height);

        if(frameLayout.getLayoutParams().height > frameLayout.getLayoutParams().width) {
            frameLayout.getLayoutParams().height = frameLayout.getLayoutParams().width;
        } else if (frameLayout.getLayoutParams().width > frameLayout.getLayoutParams().height) {
            frameLayout.getLayoutParams().width = frameLayout.getLayoutParams().height;
        }
    }

    /**
     * Example: screen width 1080 and margin 48 px give max 1080 − 96 = 984. With the banner at Y
     * 900 the result is 900 − 48 = 852, which lies inside (0, 984) and is returned. Before layout,
     * when Y is 0, the value −48 falls back to 984.
     */
    int calculateImageSize() {
        ViewGroup frame = findViewById(R.id.episode_image_frame_layout);

        int maxImageSize =
                uiCalculations.getScreenWidth() - (int)getResources().getDimension(R.dimen.default_margin)*2;

        int calculatedImageSize =
                (int)adBannerContainer.getY() - uiCalculations.dimenInPixels(R.dimen.default_margin);

        if(calculatedImageSize > 0 && calculatedImageSize < maxImageSize) {
            LogFactory.get().i("EpisodeActivity", "calcImageSize = " + calculatedImageSize + " max = " + maxImageSize);
            return calculatedImageSize;
        } else {
            LogFactory.get().i("EpisodeActivity", "calcImageSize = " + calculatedImageSize + " max = " + maxImageSize);
            return maxImageSize;
        }
    }

    /**
     * Does nothing without a player. Otherwise it loads the artwork, activates the cache,
     * refreshes the download display and starts listening for episode changes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (podcastPlayer == null) {
            return;
        }

        String imgUrl;
        // A null or empty episode image falls back to the podcast image.
        if(downloadItem.getEpisode().getImageUrl() == null ||
                downloadItem.getEpisode().getImageUrl().isEmpty()) {
            imgUrl = downloadItem.getPodcastImgUrl();
        } else {
            imgUrl = downloadItem.getEpisode().getImageUrl();
        }
        // The callback is delivered on handlerWrapper's handler. The frame is shown and sized only
        // when a drawable arrived.
        oneImageAtlasCache.loadOrGetDrawable(imgUrl,  null, null, null, null, false, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable cacheDrawable, Object imageKey) {
                if (cacheDrawable != null) {
                    frameLayout.setVisibility(View.VISIBLE);
                    episodeImageView.setImageDrawable(cacheDrawable);

                    int screenWidth = uiCalculations.getScreenWidth();

                    float defaultPadding = (int) getResources().getDimension(R.dimen.default_margin);

                    float radius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);

                    episodeImageView.setRadius(radius);
                    episodeImageView.setCornersEnabled(true, true, true, true);
                    episodeImageView.setClipToOutline(true);

                    frameLayout.setCornersEnabled(true, true, true, true);
                    frameLayout.setRadius(radius);

                    setHeightForImage(calculateImageSize());
                }
            }
        }, handlerWrapper.getHandler());
        oneImageAtlasCache.activate();

        updateAudio();

        podcastPlayer.registerEpisodeChangedListener(episodeChangedListener);
    }

    /**
     * Does nothing until the downloader is ready; statusListener.onReady calls it again at that
     * point. An error state shows the downloaded look, and a queued item shows progress 0.
     */
    public void updateAudio() {
        if (!podcastDownloader.isReady()) {
            return;
        }
        PodcastDownloader.DownloadStatus status = podcastDownloader.getItemStatus(downloadItem.getId());

        // Any state not listed here leaves the display unchanged.
        switch (status.state) {
            case PodcastDownloader.STATE_NOT_DOWNLOADED:
                podcastPlayer.displayPodcastNotDownloaded();
                break;
            case PodcastDownloader.STATE_DOWNLOADING:
                podcastPlayer.displayPodcastInLoad(status.progress);
                break;
            case PodcastDownloader.STATE_DOWNLOADED:
                podcastPlayer.displayPodcastDownloaded();
                break;
            case PodcastDownloader.STATE_QUEUED:
                podcastPlayer.displayPodcastInLoad(0);
                break;
            case PodcastDownloader.STATE_ERROR:
                podcastPlayer.displayPodcastDownloaded();
                break;
        }
    }

    /**
     * The listener is removed before super.onPause and pending image loads are cancelled. The
     * player is removed from uiManager only when the activity is finishing, not when it is merely
     * paused.
     */
    @Override
    protected void onPause() {
        if (podcastPlayer != null) {
            podcastPlayer.unregisterEpisodeChangedListener(episodeChangedListener);
        }
        super.onPause();
        oneImageAtlasCache.cancelAll();

        if (isFinishing() && podcastPlayer != null) {
            uiManager.removePodcastPlayer(podcastPlayer);
        }
    }

    /**
     * Back closes the share menu and then the activity. The other two buttons show and hide the
     * playlist overlay with slide animations.
     */
    private void setupListeners() {
        headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiManager.removeShareMenu();
                finish();
            }
        });
        episodePlaylistShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                episodePlaylistOverlayRoot.setVisibility(View.VISIBLE);
                episodePlaylistOverlayRoot.startAnimation(AnimationUtils.loadAnimation(EpisodeActivity.this, R.anim.slide_in));
            }
        });
        episodePlaylistClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                episodePlaylistOverlayRoot.setVisibility(View.GONE);
                episodePlaylistOverlayRoot.startAnimation(AnimationUtils.loadAnimation(EpisodeActivity.this, R.anim.slide_out));
            }
        });
    }

    /**
     * Releases the drawable reference before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (episodeImageView != null) {
            episodeImageView.setImageDrawable(null);
        }

        super.onDestroy();
    }

    /**
     * Cached row subviews, stored as the row's tag, so recycled rows skip the lookups.
     */
    private static class ListViewHolder {
        public TextView title;
        public TextView description;
        public TextView songLength;
        public RelativeLayout playPauseControl;
        public ImageView more;
        public LinearLayout textLayout;

        public ListViewHolder(View view) {
            title = (TextView)view.findViewById(R.id.podcast_episode_item_title);
            description = (TextView)view.findViewById(R.id.podcast_episode_item_description);
            songLength = (TextView)view.findViewById(R.id.podcast_episode_item_length);
            playPauseControl = (RelativeLayout)view.findViewById(R.id.player_play_button_layout);
            more = (ImageView)view.findViewById(R.id.podcast_episode_item_more);
            textLayout = view.findViewById(R.id.podcast_episode_text_layout);
        }
    }

    /**
     * Remembers the request id that was current when the load started. Each outcome acts only if
     * no newer request has started since, and the loading indicator is hidden only for that latest
     * request.
     */
    private class PodcastEpisodeListItemProviderDataCallback implements DataCallback<PodcastEpisode> {
        private int startRequestId;
        private RunnableWithParams<PodcastEpisode> onSuccess;

        public PodcastEpisodeListItemProviderDataCallback(int requestId, RunnableWithParams<PodcastEpisode> onSuccess) {
            this.startRequestId = requestId;
            this.onSuccess = onSuccess;
        }

        @Override
        public void onTimeout(SocketTimeoutException e) {
            Log.e(PodcastEpisodeActivity.class.getSimpleName(), "getPodcast - timeout exception, url:" + podcastUrl, e);
            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                CustomToast.showToast(EpisodeActivity.this, R.string.connection_error);
            }
        }

        @Override
        public void onReady(PodcastEpisode result) {
            if (startRequestId == requestCounter.get()) {
                setupList();
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                // The same runnable instance is reused for every reply, so its parameter is
                // overwritten just before each post.
                onSuccess.setParam(result);
                handlerWrapper.post(onSuccess);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(PodcastEpisodeActivity.class.getSimpleName(), "getPodcast - error, url:" + podcastUrl, e);
            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                // With a null or empty feed URL the failure is silent; a toast appears only when a
                // URL existed.
                if (!(podcastUrl == null || podcastUrl.isEmpty())) {
                    CustomToast.showToast(EpisodeActivity.this, R.string.connection_error);
                }
            }
        }
    }

    private void expandTouchAreas() {
        expandTouchArea(buttonArea, headerBackButton);
    }

    /**
     * Returns null until onCreate creates adPlace, and stays null when the intent had no usable
     * episode.
     */
    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return adPlace == null ? null : adPlace.getWrapper();
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // Ad request properties are read from the shared preferences stored under this key.
        return JSONSharedPreferencesStorage.get(
                "SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
    }

    /**
     * Only one share menu is opened at a time: if one is already open, the call just logs.
     * Otherwise the menu is filled from the player's current item and the station profile.
     */
    public void openShareMenu () {
        ShareController shareController =
                (ShareController)uiManager.playerOfClass(UiManager.CATEGORY_SHARE, ShareController.class);
        if(shareController != null && shareController.isOpen()) {
            LogFactory.get().w(EpisodeActivity.class, "Share menu is open!");
        } else {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.episode_share_layout);
            String trackTitle = podcastPlayer.getDownloadItem().getTrackName();
            String stationSharingUrl = dataManager.getStationProfile().getAppSharingUrl();
            String stationName = dataManager.getStationProfile().getDisplayStationName();
            String podcastImgUrl = podcastPlayer.getDownloadItem().getPodcastImgUrl();
            String podcastName = podcastPlayer.getDownloadItem().getPodcastName();
            String episodeTitle = podcastPlayer.getDownloadItem().getEpisode().getEpisodeTitle();
            uiManager.createShareMenu(
                    this,
                    handlerWrapper,
                    layout,
                    ShareController.TYPE_EPISODE,
                    trackTitle,
                    podcastImgUrl,
                    stationSharingUrl,
                    null,
                    stationName,
                    podcastName,
                    episodeTitle);
        }
    }

    @Override
    public void onBackPressed() {
        // uiManager gets the first chance to handle back; only when it does not consume the press
        // does the superclass's behaviour run.
        if(!uiManager.handleBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void openEpisodeActivityAndStartEpisode() {
        // The last podcast stored for the notification player is replayed. When there is none, the
        // audio controller's next play runs instead.
        DownloadItem item = NotificationPlayer.getLastPlayerPodcast(this);

        if (item != null) {

            podcastPlayer.setPodcast(item);

            // Pre-roll audio URL, state, video interval and video data are copied onto the player
            // before the play button decides whether a pre-roll comes first.
            podcastPlayer.setPrerollUrl(item.getPodcastPreRollAudioUrl());
            podcastPlayer.setPreRollAudioVideoState(item.getPodcastPreRollAudioVideoState());
            podcastPlayer.setPreRollVideoInterval(item.getPodcastPreRollVideoPeriod());
            podcastPlayer.setPreRollVideoParameters(item.getAdInterstitialData());

            PodcastPlayerPlayButton playButton = (PodcastPlayerPlayButton) podcastPlayer.getControl(PodcastPlayer.Controls.PLAY_BUTTON);
            playButton.checkNeedPlayPreRollAudioVideoAndStartEpisode();

            NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(EpisodeActivity.this, item.getId());
            NotificationPlayer.updateNotificationText(EpisodeActivity.this, NewRadioCurrentPlayingControl.concatTitleAndSubtitle(item.getEpisode().getEpisodeTitle(), item.getEpisode().getEpisodeDescription()), item.getId(), NotificationPlayer.TYPE_EPISODE);
            NotificationPlayer.updateNotificationImage(EpisodeActivity.this, item.getPodcastImgUrl(), item.getPodcastImgMd5(), item.getId(), NotificationPlayer.TYPE_EPISODE);
        } else {
            audioServiceController.runNextPlay();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Activity results are forwarded to the share controller, if one exists, for its own
        // handling.
        ShareController shareController =
                (ShareController)uiManager.playerOfClass(UiManager.CATEGORY_SHARE, ShareController.class);
        if(shareController != null) {
            shareController.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Combines an episode with the podcast-level fields of podcastEpisode, so a first page must
     * have loaded before it is called. A null episode gives an empty DownloadItem.
     */
    public DownloadItem EpisodeToDownloadItem (Episode episode) {
        DownloadItem item = new DownloadItem();
        if (episode != null) {
            item.setEpisode(episode);
            item.setPodcastImgUrl(podcastEpisode.getImgUrl());
            item.setPodcastId(podcastEpisode.getPodcastId());
            item.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
            item.setPodcastImgHeight(podcastEpisode.getImgHeight());
            item.setPodcastImgWidth(podcastEpisode.getImgWidth());
            item.setPodcastName(podcastEpisode.getPodcastName());

            AdInterstitialData videoPreRollData = podcastEpisode.extractPreRollVideoData();
            // Interstitial data is set only when the feed has pre-roll video data.
            if (videoPreRollData != null) {
                item.setAdInterstitialData(videoPreRollData);
            }
            item.setPodcastPreRollAudioUrl(podcastEpisode.getPreRollAudioUrl());
            item.setPodcastPreRollAudioVideoState(podcastEpisode.getPreRollVideoPreRollAudio());
            item.setPodcastPreRollVideoPeriod(podcastEpisode.getPreRollVideoRestartTimeout());

            // The description falls back from the feed, to the intent's EXTRA_PODCAST_DESCRIPTION,
            // and finally to an empty string.
            String poscastDescription = podcastEpisode.getPodcastDescription();
            if(TextUtils.isEmpty(poscastDescription)) {
                poscastDescription = getIntent().getStringExtra("EXTRA_PODCAST_DESCRIPTION");
                if(TextUtils.isEmpty(poscastDescription)) {
                    poscastDescription = "";
                }
            }
            item.setPodcastDescription(poscastDescription);

            // The track name is carried over from the player's current item.
            if(podcastPlayer != null) {
                item.setTrackName(podcastPlayer.getDownloadItem().getTrackName());
            }
            item.setPodcastUrl(podcastUrl);
        }
        return item;
    }

    private void loadPodcastsEpisodes(String url, RunnableWithParams<PodcastEpisode> onSuccess) {
        // The indicator is shown before the request starts and hidden only by a callback whose
        // request id is still the latest.
        indicatorImageLayout.setVisibility(View.VISIBLE);
        int requestId = requestCounter.incrementAndGet();
        mirabexHttpUtils.getPodcastEpisodes(url, handlerWrapper, new PodcastEpisodeListItemProviderDataCallback(requestId, onSuccess));
    }

    private void setupList() {
        // Runs on every accepted reply: it attaches the adapter and refreshes the list, with the
        // scrolling cache turned off.
        overlayList.setScrollingCacheEnabled(false);
        overlayList.setAdapter(listAdapter);
        episodePlaylistTitle.setTypeface(Typeface.DEFAULT_BOLD);
        listAdapter.notifyDataSetChanged();
    }

    private class PodcastEpisodeListAdapter extends ArrayAdapter<Episode> {
        private boolean isItemsListEnd = true;
        private int listeningPosition = 0;
        private List<Episode> episodeList = new ArrayList<>();
        private String nextListUrl;

        public PodcastEpisodeListAdapter() {
            super(EpisodeActivity.this, R.layout.podcast_episode, new ArrayList<Episode>());
        }

        // Shows only the episodes that follow the chosen one
        public void updateList(ArrayList<Episode> episodeList) {
            // Example: for episodes A, B, C, D with B chosen, the list becomes C, D. If the chosen
            // episode is null or missing, the list stays empty.
            clear();
            boolean nextFlag = false;
            for (Episode item : episodeList) {
                if (nextFlag == true) {
                    add(item);
                    continue;
                }
                if (listManager.getChoosenEpisode() != null && listManager.getChoosenEpisode().equals(item)) {
                    nextFlag = true;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int basicCount = super.getCount();
            // Example: with 10 episodes and more pages still to come, it returns 11, and the extra
            // last row acts as a load trigger.
            return listManager.isItemsListEnd() ? basicCount : basicCount + 1;
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {
            ListViewHolder holder;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.podcast_episode_item, null);
                uiManager.setDefaultFontForView(itemView);
                holder = new ListViewHolder(itemView);
                itemView.setTag(holder);
                itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                VerticalViewAdapter.disableDrawingCaches(itemView);
            } else {
                holder = (ListViewHolder)itemView.getTag();
            }

            // The placeholder row is hidden, and binding it requests the next page through
            // loadNextRequestRunnable. That request supersedes any load still pending.
            if (position == getCount() - 1 && !listManager.isItemsListEnd()) {
                itemView.setVisibility(View.GONE);
                loadPodcastsEpisodes(listManager.getNextListUrl(), loadNextRequestRunnable);
            } else {
                itemView.setVisibility(View.VISIBLE);
                final Episode item = getItem(position);
                if(!item.getEpisodeTitle().isEmpty()) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(item.getEpisodeTitle());
                    holder.title.setTypeface(getUiManager().getCustomFont(1).getTypeface(), Typeface.BOLD);
                } else {
                    holder.title.setVisibility(View.GONE);
                }
                if(!item.getEpisodeDescription().isEmpty()) {
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(item.getEpisodeDescription());
                } else {
                    holder.description.setVisibility(View.GONE);
                }
                // Example: 3725 gives 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, shown as
                // "1:02:05".
                if(!item.getDuration().isEmpty()) {// duration in seconds, shown as H:MM:SS
                    holder.songLength.setVisibility(View.VISIBLE);
                    int length = Integer.parseInt(item.getDuration());
                    int hr = length / 3600;
                    int min = (length / 60) % 60;
                    int sec = length % 60;
                    String timeStr = String.format("%d:%02d:%02d", hr, min, sec);
                    holder.songLength.setText(timeStr);
                } else {
                    holder.songLength.setVisibility(View.GONE);
                }

                final int padding = uiCalculations.dimenInPixels(R.dimen.episode_overlay_playpause_button_padding);

                holder.textLayout.setPadding(padding, 0, 0,0);
                holder.textLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // fireEpisodeChanged receives the current downloadItem as the previous
                        // item, so it has to run before changeDownloadItem replaces it.
                        podcastPlayer.getAudioController().stopEpisode();
                        episodePlaylistOverlayRoot.setVisibility(View.GONE);
                        podcastPlayer.setPodcast(EpisodeToDownloadItem(item));
                        podcastPlayer.fireEpisodeChanged(downloadItem, EpisodeToDownloadItem(item));
                        changeDownloadItem(EpisodeToDownloadItem(item));
                    }
                });

                // The more button is hidden but keeps its space in the row.
                holder.more.setVisibility(View.INVISIBLE);
                holder.playPauseControl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike a tap on the text, this does not call changeDownloadItem itself.
                        // The screen follows through episodeChangedListener, which is registered
                        // only while the activity is resumed.
                        podcastPlayer.getAudioController().stopEpisode();
                        episodePlaylistOverlayRoot.setVisibility(View.GONE);
                        podcastPlayer.setPodcast(EpisodeToDownloadItem(item));
                        podcastPlayer.fireEpisodeChanged(downloadItem, EpisodeToDownloadItem(item));
                    }
                });
                holder.playPauseControl.setPadding(padding, padding, padding, padding);
            }
            return itemView;
        }
    }
}
