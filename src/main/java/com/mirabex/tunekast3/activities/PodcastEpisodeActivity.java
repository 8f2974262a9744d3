/*
 * Shows one podcast's episode list with a header image, title, description and author, and lets
 * the user search episodes, page through them, play them, download or share them, and see an ad
 * banner. The initial URL and podcast details come from the launching intent into a shared state
 * object, or a saved episode and state come back from storage. Every network load goes through
 * loadPodcastsEpisodes or searchPodcastEpisodes, which tag each request with a counter value so
 * only the newest response is applied. The applied result goes to one of three runnables, which
 * set podcastEpisode and refill the list adapter. A trailing placeholder row triggers loading of
 * the next page, and a single shared player object is rebound to whichever visible row matches the
 * episode now playing.
 */
package com.mirabex.tunekast3.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.data.PodcastListManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.PodcastEpisodePlayer;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.RoundedFrameLayout;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class PodcastEpisodeActivity extends BaseAdActivity {



    /**
     * Storage key for the serialized state object, used by onSave to write it and by onRestore to
     * read it back.
     */
    public static String PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY = "podcast_episode_activity_state";

    @Inject
    @Named("podcasts_playlist")
    private AtlasCache podcastAtlasCache;

    /**
     * Intent extra key that carries the URL of the first episode page; onLoad copies it into the
     * state's URL.
     */
    public static final String SHARED_NEXT_SCREEN_URL = "SHARED_NEXT_SCREEN_URL";

    /**
     * Incremented once per started request; a callback compares its own id with the current value
     * and ignores its result unless no newer request was started after it.
     */
    private AtomicInteger requestCounter = new AtomicInteger();

    @InjectView(R.id.header_back_button)
    private ImageView headerBackButton;

    @InjectView(R.id.header_back_button_area)
    private View buttonArea;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;

    @InjectView(R.id.podcast_episode_listview)
    private ListView podcastEpisodeListView;

    /**
     * Created in onCreate before any load starts, because the success runnables call updateList on
     * it.
     */
    private PodcastEpisodeListAdapter listAdapter;

    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerConteiner;

    @InjectView(R.id.podcast_episode_layout)
    private ViewGroup podcastEpisodeLayout;

    @InjectView(R.id.podcast_search_edit)
    private EditText searchEdit;

    @InjectView(R.id.podcast_search_icon_layout)
    private View searchHintTextView;

    @InjectView(R.id.podcast_search_cancel)
    private Button cancelSearchButton;

    @InjectView(R.id.podcast_search_clear)
    private Button clearSearchButton;

    @InjectView(R.id.podcast_episode_imageview)
    private RoundedImageView podcastImageView;

    @InjectView(R.id.podcast_title_textview)
    private TextView podcastTitleTextView;

    @InjectView(R.id.podcast_desc_textview)
    private TextView podcastDescTextView;

    @InjectView(R.id.podcast_name_textview)
    private TextView podcastNameTextView;



    /**
     * Current episode page, including podcast metadata, ad settings and the search URL; set by the
     * success runnables or by onRestore, and null until one of them runs.
     */
    private PodcastEpisode podcastEpisode;

    /**
     * Holds the URL, video flag, podcast name, description, author and current search text; must
     * already be set when onCreate's body runs, because it is read right after super.onCreate.
     */
    private PodcastActivity.PodcastActivityState state;

    private PodcastListManager listManager = new PodcastListManager();

    /**
     * Search URL kept from the first load, reapplied to every later result so searches keep
     * working after the episode object is replaced.
     */
    private String searchUrl;

    /**
     * Static, so it is shared by every instance of this activity; true while the Download/Share
     * popup is shown, and the row's more button uses it to choose between hiding and showing.
     */
    public static boolean isMoreShowed;

    /**
     * Debounce timer for search typing; it is replaced on each keystroke, so only the last
     * keystroke in a burst leads to a search.
     */
    private Timer searchUpdateTextTimer;

    private AdManager.AdBannerPlace adPlace;

    @Inject
    private ParserFactory parserFactory;

    @Inject
    private PodcastDownloader podcastDownloader;

    /**
     * One player instance for the whole list; created for the first matching row and later moved
     * to whichever row matches the playing episode.
     */
    private PodcastEpisodePlayer podcastEpisodePlayer;



    /**
     * Handles the first successful load: stores the result, registers it as the playlist
     * candidate, keeps its search URL, and fills the header views. The ad banner is set up only
     * here, after podcastEpisode is set, so createAdBannerProperties can read the episode's ad
     * fields. It then replaces the list and reports the page name to analytics.
     */
    private RunnableWithParams<PodcastEpisode> firstRequestRunnable =
            new RunnableWithParams<PodcastEpisode>() {
                @Override
                public void run() {
                    // Runs on the handler thread but is locked on the activity, the same lock the
                    // other runnables use when they write podcastEpisode.
                    synchronized (PodcastEpisodeActivity.this) {
                        podcastEpisode = getParam();
                    }

                    audioServiceController.clearEpisodesPlaylistCandidate();
                    audioServiceController.addEpisodesPlaylistCandidate(
                            podcastEpisode,
                            podcastEpisode.getName());

                    searchUrl = podcastEpisode.getSearchUrl();
                    initializePodcastEpisodesUi();

                    initializeAdBanner();
                    startAdBannerTimer(0);

                    listManager.setPodcastEpisode(true, getParam());
                    listAdapter.updateList(listManager.getEpisodeList());
                    GoogleAnalytics.sendScreenName(PodcastEpisodeActivity.this, getParam().getPageName());
                }
            };

    /**
     * Handles a search result or a reload after a search is cancelled: the episode object is
     * replaced, but the header and ad banner are left as they are.
     */
    private RunnableWithParams<PodcastEpisode> nonFirstRequestRunnable =
            new RunnableWithParams<PodcastEpisode>() {
                @Override
                public void run() {
                    synchronized (PodcastEpisodeActivity.this) {
                        podcastEpisode = getParam();
                        // The new result gets the remembered searchUrl, so the next search still
                        // goes to the URL from the first load.
                        podcastEpisode.setSearchUrl(searchUrl);
                    }

                    audioServiceController.clearEpisodesPlaylistCandidate();
                    audioServiceController.addEpisodesPlaylistCandidate(
                            podcastEpisode,
                            podcastEpisode.getName());

                    listManager.setPodcastEpisode(true, getParam());
                    listAdapter.updateList(listManager.getEpisodeList());
                }
            };

    /**
     * Handles a next-page result; it copies the new data into the existing podcastEpisode, so the
     * object the playlist candidate was registered with stays the same.
     */
    private RunnableWithParams<PodcastEpisode> loadNextRequestRunnable =
            new RunnableWithParams<PodcastEpisode>() {
                @Override
                public void run() {
                    synchronized (PodcastEpisodeActivity.this) {
                        podcastEpisode.copyFrom(getParam());
                        podcastEpisode.setSearchUrl(searchUrl);
                    }

                    // Passes false where the other two runnables pass true; the adapter is then
                    // refilled from the manager's complete episode list.
                    listManager.setPodcastEpisode(false, getParam());
                    listAdapter.updateList(listManager.getEpisodeList());
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_activity);

        headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Enlarges the back button's touch target to the surrounding area view.
        expandTouchArea(buttonArea, headerBackButton);

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
        if (headerLayout != null) {
            uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, headerLayout);
        }

        // The video flag from the intent decides between the video and podcast wording in the
        // header.
        if (state.isVideo()) {
            titleTextView.setText(R.string.video_episodes);
        } else {
            titleTextView.setText(R.string.podcast_episodes);
        }
        titleTextView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), 0);

        listAdapter = new PodcastEpisodeListAdapter();

        // Four start paths. A restored episode is shown at once with no network request, whether
        // or not a search was active. Otherwise a saved search text is typed back and searched.
        // Otherwise the page at the state's URL is loaded. searchPodcastEpisodes acts only once
        // podcastEpisode is set.
        if (!TextUtils.isEmpty(state.getSearchText())) {
            if (podcastEpisode != null) {
                firstRequestRunnable.setParam(podcastEpisode);
                firstRequestRunnable.run();
            } else {
                // Setting the text also fires the text watcher, which starts the search debounce
                // timer.
                searchEdit.setText(state.getSearchText());
                searchPodcastEpisodes(state.getSearchText());
            }
        } else {
            if (podcastEpisode != null) {
                firstRequestRunnable.setParam(podcastEpisode);
                firstRequestRunnable.run();
            } else {
                loadPodcastsEpisodes(state.getUrl(),
                        firstRequestRunnable);
            }
        }

        // Creates the banner slot; until this line getAdView returns null.
        adPlace = adBannerRequestController.createPlace("podcast_episode", "banner", this, adBannerConteiner);

        // Square minimum size equal to screen width minus a margin on each side; the dimension is
        // cast to int before it is doubled, so a 16.5px margin takes 32px off, not 33.
        podcastImageView.setMinimumWidth(
                uiCalculations.getScreenWidth() -
                        (int) getResources().getDimension(R.dimen.default_margin) * 2);

        podcastImageView.setMinimumHeight(
                uiCalculations.getScreenWidth() -
                        (int) getResources().getDimension(R.dimen.default_margin) * 2);

        // Listeners and list setup come after the start path above, which may already have posted
        // a request; its callback runs later on the handler.
        setupEditorListeners();
        setupList();
        initMore();
    }

    /**
     * Binds the popup's title bar so a tap on it closes the popup, and sets the popup title text;
     * showMore calls it again each time it opens.
     */
    private void initMore(){
        RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.location_services_title_layout);
        title_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideMore();
            }
        });

        ((TextView)findViewById(R.id.location_service_title_text)).setText(R.string.podcast_episodes);
        ((TextView)findViewById(R.id.location_service_title_text)).setLetterSpacing(0.06f);
    }

    /**
     * Builds and opens the per-episode popup with two rows. Row 0 downloads downloadItem and row 1
     * opens the share menu, and either choice closes the popup. The frame keeps the default margin
     * on the left and a fifth of the screen width on the right (216px on a 1080px screen).
     * Clipping is turned off on the frame and the page layout so the raised popup is drawn fully.
     */
    public void showMore(final DownloadItem downloadItem, View v){
        initMore();

        ListView list_view = (ListView) findViewById(R.id.location_service_list_view);
        List<Map<String, Object>> listData = new ArrayList<>();
        Map<String, Object> item = new HashMap<String, Object>();

        // Each map is one row; the keys match the from-array given to SimpleAdapter, which puts
        // the text into item_name and the drawable id into item_image.
        item.put("Text", "Download");
        item.put("Image", R.drawable.podcast_download);
        listData.add(item);

        Map<String, Object> share_item = new HashMap<String, Object>();
        share_item.put("Text", "Share");
        share_item.put("Image", R.drawable.tk8_share);
        listData.add(share_item);

        String[] inst_data = new String[]{"Text", "Image"};
        SimpleAdapter instAdapter = new SimpleAdapter(this, listData, R.layout.list_view_item,
                inst_data, new int[]{R.id.item_name, R.id.item_image});
        list_view.setAdapter(instAdapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WKIMFM.menuItemClicked");
                intent.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
                // The position is fixed by the insertion order of listData above: 0 is Download, 1
                // is Share.
                switch (position) {
                    case 0:
                        downloadCurrent(downloadItem);
                        break;
                    case 1:
                        openShareMenu(downloadItem);
                        break;
                }
                hideMore();
            }
        });
        FrameLayout frame = (FrameLayout) findViewById(R.id.more_frame);
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) frame
                        .getLayoutParams();
        lp.setMargins(uiCalculations.dimenInPixels(R.dimen.default_margin), lp.topMargin,
                (uiCalculations.getScreenWidth() / 5), lp.bottomMargin);
        frame.setLayoutParams(lp);
        frame.setClipToPadding(false);
        frame.setClipChildren(false);

        podcastEpisodeLayout.setClipToPadding(false);
        podcastEpisodeLayout.setClipChildren(false);

        RelativeLayout location_services_root_layout = (RelativeLayout) findViewById(R.id.location_services_root_layout);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        anim.setDuration(250);

        location_services_root_layout.setClipToOutline(true);
        location_services_root_layout.setClipToPadding(false);
        // Raises the popup above sibling views.
        location_services_root_layout.setZ(32);
        location_services_root_layout.setVisibility(View.VISIBLE);
        location_services_root_layout.startAnimation(anim);
        // Alpha is set back to 1 because hideMore leaves it at 0 after its fade-out.
        location_services_root_layout.setAlpha(1);
        isMoreShowed = true;
    }

    /**
     * Fades the popup out over 500ms and clears isMoreShowed at once. Visibility is set to GONE
     * right away as well as in the end callback, so the popup stops taking touches while it fades.
     * The page layout's clipping, turned off by showMore, is turned back on.
     */
    public void hideMore(){
        final View moreLayout = findViewById(R.id.location_services_root_layout);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.setDuration(500);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                moreLayout.setAlpha(0);
                moreLayout.setVisibility(View.GONE);
            }
        });

        moreLayout.startAnimation(anim);
        moreLayout.setVisibility(View.GONE);
        podcastEpisodeLayout.setClipToPadding(true);
        podcastEpisodeLayout.setClipChildren(true);
        isMoreShowed = false;
    }

    private void downloadCurrent(final DownloadItem downloadItem) {
        // Queues the download; the result comes back through statusListener, which shows the added
        // overlay or an error toast.
        podcastDownloader.addItem(downloadItem);
    }

    /**
     * Opens the share menu for one episode inside episode_share_layout, unless a share controller
     * already exists and is open, in which case only a warning is logged. The sharing URL and
     * station name come from the station profile; track, image, podcast and episode names come
     * from the item.
     */
    public void openShareMenu(DownloadItem item) {
        ShareController shareController = (ShareController) uiManager.playerOfClass(UiManager.CATEGORY_SHARE, ShareController.class);
        if (shareController == null || !shareController.isOpen()) {
            RelativeLayout content = (RelativeLayout) findViewById(R.id.episode_share_layout);
            String trackName = item.getTrackName();
            String shareUrl = dataManager.getStationProfile().getAppSharingUrl();
            String stationName = dataManager.getStationProfile().getDisplayStationName();
            String imageUrl = item.getPodcastImgUrl();
            String podcastName = item.getPodcastName();
            String episodeTitle = item.getEpisode().getEpisodeTitle();
            uiManager.createShareMenu(this, handlerWrapper, content, ShareController.TYPE_EPISODE, trackName, imageUrl, shareUrl, null, stationName, podcastName, episodeTitle);
        } else {
            LogFactory.get().w(EpisodeActivity.class, "Share menu is open!");
        }
    }

    /**
     * Debounce: every text change cancels the pending timer and schedules a new one. When
     * SEARCH_UPDATE_TEXT_DELAY passes with no further typing, the current field text is searched.
     * The TimerTask runs on the timer's own thread, so the work is posted to the handler before
     * the view is touched.
     */
    private void startSearchTextChangedListener() {
        cancelSearchTextChangedListener();
        searchUpdateTextTimer = new Timer("PodcastEpisodesSearchTimer");
        searchUpdateTextTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        String searchText = searchEdit.getText().toString();
                        searchPodcastEpisodes(searchText);
                    }
                });
            }
        }, PodcastActivity.SEARCH_UPDATE_TEXT_DELAY);
    }

    /**
     * Cancels and drops the pending timer; safe to call when none is pending.
     */
    private void cancelSearchTextChangedListener() {
        if (searchUpdateTextTimer != null) {
            searchUpdateTextTimer.cancel();
            searchUpdateTextTimer = null;
        }
    }

    /**
     * Wires the search field, its clear and cancel buttons, and the focus handling of the page
     * layout. Focus or a tap shows the cancel button and losing focus hides it. Typing toggles
     * between the hint and the clear button and restarts the debounce. The keyboard's search
     * action searches at once and moves focus away.
     */
    private void setupEditorListeners() {
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == searchEdit) {
                    if (hasFocus == true) {
                        showSearchButton(true);
                    } else {
                        showSearchButton(false);
                    }
                }
            }
        });

        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.requestFocus();
                showSearchButton(true);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs for every change, including the clear done by the clear and cancel buttons;
                // an empty text then reaches searchPodcastEpisodes and is ignored there.
                startSearchTextChangedListener();
                if (s.length() > 0) {
                    searchHintTextView.setVisibility(View.GONE);
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    searchHintTextView.setVisibility(View.VISIBLE);
                    clearSearchButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPodcastEpisodes(v.getText().toString());
                    showSearchButton(false);
                    hideKeyboard();
                    podcastEpisodeLayout.requestFocus();
                    return true;
                }
                return false;
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text does not reset state's search text, so the list keeps the last
                // search result until a new search or cancel.
                searchEdit.getText().clear();
                searchEdit.requestFocus();
            }
        });

        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the unfiltered list only when a search result is shown;
                // nonFirstRequestRunnable keeps the header and ads as they are.
                if (!TextUtils.isEmpty(state.getSearchText())) {
                    state.setSearchText("");
                    loadPodcastsEpisodes(state.getUrl(),
                            nonFirstRequestRunnable);
                }

                showSearchButton(false);
                clearSearchButton.setVisibility(View.GONE);
                searchEdit.getText().clear();
                podcastEpisodeLayout.requestFocus();
                hideKeyboard();
            }
        });

        // Makes the page layout focusable, with every focus direction pointing to itself, so focus
        // can be parked there and taken off the search field.
        podcastEpisodeLayout.setFocusable(true);
        podcastEpisodeLayout.setNextFocusDownId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusUpId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusLeftId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusRightId(podcastEpisodeLayout.getId());

        podcastEpisodeLayout.setFocusableInTouchMode(true);
        podcastEpisodeLayout.requestFocus();
    }

    /**
     * Hides the cancel button by setting its width to 0 instead of changing visibility, so it
     * keeps its place in the layout; true gives it its natural width back.
     */
    private void showSearchButton(boolean isVisible) {
        if (isVisible == true) {
            ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cancelSearchButton.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
            layoutParams.width = 0;
            cancelSearchButton.setLayoutParams(layoutParams);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Starts loading one episode page. It shows the loading indicator and takes a new request id
     * before calling the HTTP helper. The callback checks that id, so if a newer load or search
     * starts first, this result is ignored and the newer request hides the indicator.
     */
    private void loadPodcastsEpisodes(String url, RunnableWithParams<PodcastEpisode> onSuccess) {
        showIndicator(indicatorImageView);
        indicatorImageLayout.setVisibility(View.VISIBLE);

        makeTransparentListOnMotorola(podcastEpisodeListView);

        int currentRequestId = requestCounter.incrementAndGet();

        mirabexHttpUtils.getPodcastEpisodes(
                url,
                handlerWrapper,
                new PodcastEpisodeListItemProviderDataCallback(currentRequestId, onSuccess));
    }

    /**
     * Searches within the current podcast. Nothing happens for empty text, before podcastEpisode
     * is set (it supplies the search URL), or when the text equals the last searched text. The
     * search text is stored before the request, so a repeat of the same text is skipped even while
     * the first request is still running.
     */
    private void searchPodcastEpisodes(String searchText) {
        if (!StringUtils.isEmpty(searchText)) {
            if (podcastEpisode != null && !searchText.equals(state.getSearchText())) {
                state.setSearchText(searchText);

                showIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.VISIBLE);

                makeTransparentListOnMotorola(podcastEpisodeListView);

                int currentRequestId = requestCounter.incrementAndGet();

                mirabexHttpUtils.serachPodcastsEpisodes(
                        podcastEpisode.getSearchUrl(),
                        searchText,
                        handlerWrapper,
                        new PodcastEpisodeListItemProviderDataCallback(currentRequestId, nonFirstRequestRunnable));
            }
        }
    }

    private void setupList() {
        // Scrolling cache is turned off, as getView also turns off drawing caches on each row.
        podcastEpisodeListView.setScrollingCacheEnabled(false);
        podcastEpisodeListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        podcastEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Episode item = (Episode) parent.getItemAtPosition(position);
            }
        });
    }

    /**
     * Links a network result to one request id and one success runnable. Timeouts and errors are
     * always logged, but the indicator and toast are handled only for the newest request. A newest
     * success hides the indicator, gives the result to the runnable, and posts it to the handler.
     */
    private class PodcastEpisodeListItemProviderDataCallback
            implements DataCallback<PodcastEpisode> {

        private int startRequestId;
        private RunnableWithParams<PodcastEpisode> onSuccess;

        public PodcastEpisodeListItemProviderDataCallback(int startRequestId,
                                                          RunnableWithParams<PodcastEpisode> onSuccess) {
            this.startRequestId = startRequestId;
            this.onSuccess = onSuccess;
        }

        @Override
        public void onTimeout(SocketTimeoutException exception) {
            Log.e(PodcastEpisodeActivity.class.getSimpleName(), "getPodcast - timeout exception, url:" + state.getUrl(), exception);

            // Matches only if no other load or search has taken a new id since this request
            // started.
            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                CustomToast.showToast(PodcastEpisodeActivity.this, R.string.connection_error);
            }
        }

        @Override
        public void onReady(PodcastEpisode result) {
            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);

                // The runnables are shared fields, so the parameter is set on the shared instance
                // just before it is posted.
                onSuccess.setParam(result);
                handlerWrapper.post(onSuccess);
            }
        }

        @Override
        public void onError(Exception exception) {
            Log.e(PodcastEpisodeActivity.class.getSimpleName(), "getPodcast - error, url:" + state.getUrl(), exception);

            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                CustomToast.showToast(PodcastEpisodeActivity.this, R.string.connection_error);
            }
        }
    }

    /**
     * View references of one episode row; playerId stays null unless the episode has a non-empty
     * id.
     */
    private static class ListViewHolder {
        public TextView title;
        public TextView description;
        public TextView songLength;
        public RelativeLayout playPauseControl;
        public ImageView more;
        public String playerId;
        public LinearLayout textLayout;

        public ListViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.podcast_episode_item_title);
            description = (TextView) view.findViewById(R.id.podcast_episode_item_description);
            songLength = (TextView) view.findViewById(R.id.podcast_episode_item_length);
            playPauseControl = (RelativeLayout) view.findViewById(R.id.player_play_button_layout);
            more = (ImageView) view.findViewById(R.id.podcast_episode_item_more);
            textLayout = (LinearLayout) view.findViewById(R.id.podcast_episode_text_layout);
        }
    }

    /**
     * Adapter over the episodes of the current page set. While more pages exist it reports one
     * extra row, and rendering that last row starts the next-page load.
     */
    private class PodcastEpisodeListAdapter
            extends ArrayAdapter<Episode> {

        public PodcastEpisodeListAdapter() {
            super(PodcastEpisodeActivity.this, R.layout.podcast_episode, new ArrayList<Episode>());
        }

        /**
         * Replaces the contents with episodeList; addAll is used on API 11 and above, adding one
         * by one elsewhere, then the list is redrawn.
         */
        public void updateList(ArrayList<Episode> episodeList) {
            clear();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                addAll(episodeList);
            } else {
                for (Episode episode : episodeList) {
                    add(episode);
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int count = super.getCount();

            // an extra trailing row triggers loading of the next page
            if (!listManager.isItemsListEnd()) {
                count++;
            }

            return count;
        }

        /**
         * A new row is inflated on every call, and the recycled view is not reused, so no holder
         * state or listeners carry over between positions. Because the row is always fresh, the
         * 2.5x padding below is applied to the layout's original padding each time and does not
         * grow across calls.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = getLayoutInflater().inflate(R.layout.podcast_episode_item, null);
            uiManager.setDefaultFontForView(convertView);
            final ListViewHolder viewHolder = new ListViewHolder(convertView);
            convertView.setTag(viewHolder);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            VerticalViewAdapter.disableDrawingCaches(convertView);

            // Horizontal padding of the play control is scaled by 2.5, for example 8px on each
            // side becomes 20px; vertical padding is set to 0.
            viewHolder.playPauseControl.setPadding((int) (viewHolder.playPauseControl.getPaddingLeft() * 2.5), 0, (int) (viewHolder.playPauseControl.getPaddingRight() * 2.5), 0);

            // The placeholder row counted by getCount: it is hidden and starts the next-page load.
            // Each time it is rendered again a new request id is taken, so only the latest of
            // those loads is applied.
            if (position == (getCount() - 1) && !listManager.isItemsListEnd()) {
                convertView.setVisibility(View.GONE);
                loadPodcastsEpisodes(listManager.getNextListUrl(), loadNextRequestRunnable);
            } else {
                convertView.setVisibility(View.VISIBLE);

                final Episode item = getItem(position);
                if (!item.getId().isEmpty()) {
                    viewHolder.playerId = item.getId();
                }
                if (!item.getEpisodeTitle().isEmpty()) {
                    viewHolder.title.setText(item.getEpisodeTitle());
                    viewHolder.title.setTypeface(getUiManager().getCustomFont(1).getTypeface(), 1);
                } else {
                    viewHolder.title.setVisibility(View.GONE);
                }

                if (!item.getEpisodeDescription().isEmpty()) {
                    viewHolder.description.setText(item.getEpisodeDescription());
                } else {
                    viewHolder.description.setVisibility(View.GONE);
                }

                if (!item.getDuration().isEmpty()) {
                    // Duration is a count of seconds shown as h:mm:ss; 3725 gives 3725%60=5
                    // seconds, (3725/60)%60=2 minutes and 3725/3600=1 hour, so it reads "1:02:05".
                    int duration = Integer.parseInt(item.getDuration());
                    int seconds = duration % 60;
                    int minutes = (duration / 60) % 60;
                    int hours = (duration / 3600);
                    viewHolder.songLength.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
                } else {
                    viewHolder.songLength.setVisibility(View.GONE);
                }

                // Tapping the text or the play control opens the episode screen.
                viewHolder.textLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toEpisode(item);
                    }
                });

                viewHolder.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the static flag, so a second tap on any row's more button closes
                        // the open popup instead of opening another.
                        if (isMoreShowed) {
                            hideMore();
                        } else {
                            showMore(EpisodeToDownloadItem(item), viewHolder.more);
                        }
                    }
                });

                viewHolder.playPauseControl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toEpisode(item);
                    }
                });

                // A row matches when its id equals, ignoring case, the audio URL the audio
                // controller reports. If the shared player is already bound to this control, only
                // the stop icon is shown. Otherwise the player is moved here. Rows that do not
                // match show the play icon.
                if (equalsId(viewHolder.playerId)) {
                    if (podcastEpisodePlayer != null && podcastEpisodePlayer.getView() == viewHolder.playPauseControl) {
                        viewHolder.playPauseControl.findViewById(R.id.player_play_image_view).setVisibility(View.GONE);
                        viewHolder.playPauseControl.findViewById(R.id.player_stop_image_view).setVisibility(View.VISIBLE);
                        viewHolder.playPauseControl.findViewById(R.id.player_load_image_view).setVisibility(View.GONE);
                    } else {
                        setupPlayer(viewHolder, item);
                    }
                } else {
                    viewHolder.playPauseControl.findViewById(R.id.player_play_image_view).setVisibility(View.VISIBLE);
                    viewHolder.playPauseControl.findViewById(R.id.player_stop_image_view).setVisibility(View.GONE);
                    viewHolder.playPauseControl.findViewById(R.id.player_load_image_view).setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Moves the single shared player to this row's control, or creates it on first use, and
         * gives it this episode's download data. Its empty-button listener is set again each time,
         * so it opens the episode of the row it was last bound to.
         */
        public void setupPlayer(ListViewHolder viewHolder, final Episode item) {
            if (podcastEpisodePlayer != null) {
                podcastEpisodePlayer.setView(viewHolder.playPauseControl);
                podcastEpisodePlayer.setPlayerParams(EpisodeToDownloadItem(item));
                podcastEpisodePlayer.setupView();
            } else {
                podcastEpisodePlayer = uiManager.createPodcastEpisodePlayer(PodcastEpisodeActivity.this, viewHolder.playPauseControl, EpisodeToDownloadItem(item));
            }

            podcastEpisodePlayer.onEmptyButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toEpisode(item);
                }
            };
        }
    }

    /**
     * Builds the download and playback record for an episode, combining the episode with podcast
     * data from podcastEpisode and state. podcastEpisode must be set when item is non-null. A null
     * item gives an empty record. The podcast description falls back to the intent extra, then to
     * an empty string.
     */
    public DownloadItem EpisodeToDownloadItem(Episode item) {
        DownloadItem downloadItem = new DownloadItem();
        if (item != null) {
            downloadItem.setEpisode(item);
            downloadItem.setPodcastImgUrl(podcastEpisode.getImgUrl());
            downloadItem.setPodcastId(podcastEpisode.getPodcastId());
            downloadItem.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
            downloadItem.setPodcastImgHeight(podcastEpisode.getImgHeight());
            downloadItem.setPodcastImgWidth(podcastEpisode.getImgWidth());
            downloadItem.setPodcastName(podcastEpisode.getPodcastName());
            AdInterstitialData preRollVideoData = podcastEpisode.extractPreRollVideoData();
            // The interstitial data is set only when the episode page has pre-roll video data; the
            // pre-roll audio and timing fields are always copied.
            if (preRollVideoData != null) {
                downloadItem.setAdInterstitialData(preRollVideoData);
            }
            downloadItem.setPodcastPreRollAudioUrl(podcastEpisode.getPreRollAudioUrl());
            downloadItem.setPodcastPreRollAudioVideoState(podcastEpisode.getPreRollVideoPreRollAudio());
            downloadItem.setPodcastPreRollVideoPeriod(podcastEpisode.getPreRollVideoRestartTimeout());
            String podcastDescriptionFormEpisodes = podcastEpisode.getPodcastDescription();
            if (TextUtils.isEmpty(podcastDescriptionFormEpisodes)) {
                podcastDescriptionFormEpisodes = getIntent().getStringExtra("EXTRA_PODCAST_DESCRIPTION");
                if (TextUtils.isEmpty(podcastDescriptionFormEpisodes)) {
                    podcastDescriptionFormEpisodes = "";
                }
            }
            downloadItem.setPodcastDescription(podcastDescriptionFormEpisodes);
            downloadItem.setTrackName(state.getTitle());
            downloadItem.setPodcastUrl(state.getUrl());
        }
        return downloadItem;
    }

    /**
     * Opens the episode; nothing happens for null. Video podcasts start VideoActivity with the
     * episode's next-screen URL, the pre-roll settings and, if present, the serialized pre-roll
     * data. Audio podcasts start EpisodeActivity with the whole DownloadItem serialized to a
     * string under the extra key "DownloadItem".
     */
    public void toEpisode(Episode item) {
        if (item != null) {
            Intent intent = new Intent();
            if (state.isVideo()) {
                intent.putExtra("uri", item.getNxtScrnUrl());
                intent.putExtra("finish_on_completion", true);
                intent.putExtra("PREROLL_VIDEO_TYPE", podcastEpisode.getPreRollVideoPreRollAudio());
                intent.putExtra("PREROLL_VIDEO_RESET_TIMEOUT", podcastEpisode.getPreRollVideoRestartTimeout());
                AdInterstitialData preRollVideoData = podcastEpisode.extractPreRollVideoData();
                if (preRollVideoData != null) {
                    intent.putExtra("PREROLL_VIDEO_PARAMETERS", ((AdInterstitialDataParser) parserFactory.getParser(AdInterstitialData.class)).serialize(preRollVideoData, null).toString());
                }
                intent.setClass(PodcastEpisodeActivity.this, VideoActivity.class);
                intent.setPackage(getPackageName());
                MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, VideoActivity.class, intent);
            } else {

                DownloadItem downloadItem = EpisodeToDownloadItem(item);
                String itemDataString = ((DownloadItemParser) parserFactory.getParser(DownloadItem.class)).serialize(downloadItem, null).toString();
                intent.putExtra(DownloadItem.class.getSimpleName(), itemDataString);

                intent.setClass(PodcastEpisodeActivity.this, EpisodeActivity.class);
                MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, EpisodeActivity.class, intent);
            }
        }
    }

    /**
     * Returns null until onCreate creates the banner slot.
     */
    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        if (adPlace != null) {
            return adPlace.getWrapper();
        }
        return null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerConteiner;
    }

    /**
     * Uses the episode page's ad list settings, with sizes and poll time parsed from strings, once
     * podcastEpisode is set, and the base class defaults before that.
     */
    @Override
    protected AdRequestProperties createAdBannerProperties() {
        AdRequestProperties result = null;

        if (podcastEpisode != null) {
            result = new AdRequestProperties();
            result.setAdParameters(podcastEpisode.getAdListParameters());
            result.setHeightFromString(podcastEpisode.getAdListHeight());
            result.setWidthFromString(podcastEpisode.getAdListWidth());
            result.setPartnerId(podcastEpisode.getAdListPartnerId());
            result.setSiteId(podcastEpisode.getAdListSiteId());
            result.setPollTimeFromString(podcastEpisode.getAdListPollTime());
        } else {
            result = super.createAdBannerProperties();
        }

        return result;
    }

    /**
     * Rebuilds state from the launching intent: the start URL, the video flag (false if missing),
     * author, description and podcast name. The search text starts unset.
     */
    @Override
    protected void onLoad() {
        super.onLoad();

        state = new PodcastActivity.PodcastActivityState();
        state.setUrl(getIntent().getStringExtra(SHARED_NEXT_SCREEN_URL));
        state.setVideo(getIntent().getBooleanExtra("isVideo", false));
        state.setPodcastAuthor(getIntent().getStringExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION"));
        state.setPodcastDescription(getIntent().getStringExtra("EXTRA_PODCAST_DESCRIPTION"));
        state.setPodcastName(getIntent().getStringExtra("EXTRA_PODCAST_NAME"));
    }

    /**
     * Saves both the episode page and state, which onRestore reads back in the same pair.
     */
    @Override
    protected void onSave() {
        super.onSave();

        storageDAO.backupData(PodcastEpisode.class, podcastEpisode);
        storageDAO.backupSerializableToPersistence(PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY, state);
    }

    /**
     * Reads back what onSave stored; the restored episode must be non-null, since its search URL
     * is read right away. It registers the episode again as the playlist candidate under the
     * podcast name from the restored state.
     */
    @Override
    protected void onRestore() {
        super.onRestore();

        podcastEpisode = storageDAO.restoreData(PodcastEpisode.class);

        searchUrl = podcastEpisode.getSearchUrl();
        state = (PodcastActivity.PodcastActivityState) storageDAO.restoreSerialazableFromPersistence(PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY);

        audioServiceController.clearEpisodesPlaylistCandidate();
        audioServiceController.addEpisodesPlaylistCandidate(podcastEpisode, state.getPodcastName());
    }

    /**
     * Fills the header from podcastEpisode and state. The square image side is screen width minus
     * two default margins, for example 1080 - 2*48 = 984px. The image loads from the atlas cache
     * only when its URL, MD5 and podcast name are all non-empty. Its frame becomes visible only
     * when a drawable arrives. The description view is sized to four text lines.
     */
    private void initializePodcastEpisodesUi() {
        int imageSize = uiCalculations.getScreenWidth() -
                (int) getResources().getDimension(R.dimen.default_margin) * 2;
        float radius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);

        podcastImageView.setRadius(radius);
        podcastImageView.setCornersEnabled(true, true, true, true);
        podcastImageView.setClipToOutline(true);

        if (!TextUtils.isEmpty(podcastEpisode.getImgUrl()) &&
                !TextUtils.isEmpty(podcastEpisode.getImgUrlMd5()) &&
                !TextUtils.isEmpty(podcastEpisode.getPodcastName())) {

            // The URL-encoded podcast name goes to the cache along with the URL and MD5, and the
            // callback runs on the handler's thread.
            podcastAtlasCache.loadOrGetDrawable(
                    podcastEpisode.getImgUrl(),
                    URLEncoder.encode(podcastEpisode.getPodcastName()),
                    podcastEpisode.getImgUrlMd5(),
                    imageSize,
                    imageSize,
                    true,
                    null,
                    new AtlasCache.LoadDrawableCallback() {
                        @Override
                        public void loaded(Drawable drawable, Object extra) {
                            if (drawable != null) {
                                findViewById(R.id.podcast_episode_image_frame_layout).setVisibility(View.VISIBLE);
                                podcastImageView.setImageDrawable(drawable);
                            }
                        }
                    },
                    handlerWrapper.getHandler());
        }

        RoundedFrameLayout imageFrame = (RoundedFrameLayout) findViewById(R.id.podcast_episode_image_frame_layout);
        ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
        layoutParams.width = imageSize;
        layoutParams.height = imageSize;
        imageFrame.setLayoutParams(layoutParams);
        imageFrame.setCornersEnabled(true, true, true, true);
        imageFrame.setRadius(radius);

        podcastTitleTextView.setText(state.getPodcastName());

        // For example, a 14px line height gives a 56px description box whatever the text length.
        int descrpitonLinesCount = 4;
        int lineHeight = uiCalculations.getHeightForTextForRes(R.dimen.small_text_size, uiManager.getDefaultTypeface(), uiManager.getDefaultScale());
        ViewGroup.LayoutParams descrptionLayoutParams = podcastDescTextView.getLayoutParams();
        descrptionLayoutParams.height = lineHeight * descrpitonLinesCount;
        podcastDescTextView.setLayoutParams(descrptionLayoutParams);
        podcastDescTextView.setText(state.getPodcastDescription());

        podcastNameTextView.setText(state.getPodcastAuthor());
    }

    /**
     * Reactivates the image cache and redraws all rows so the play and stop icons reflect audio
     * that may have changed while the activity was paused. It subscribes to download events and
     * restarts the auto-close timer, and onPause undoes the first three.
     */
    @Override
    protected void onResume() {
        super.onResume();

        podcastAtlasCache.activate();
        if (podcastEpisodeListView.getAdapter() != null) {
            ((ArrayAdapter) podcastEpisodeListView.getAdapter()).notifyDataSetChanged();
        }
        podcastDownloader.registerStatusListener(statusListener);

        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key or touch resets the auto-close countdown before normal dispatch.
        autoCloseController.reset();

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        autoCloseController.reset();

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        // Cancels pending image loads and stops download events before the base pause runs.
        podcastAtlasCache.cancelAll();
        podcastDownloader.unregisterStatusListener(statusListener);

        super.onPause();
    }

    /**
     * Reacts to download events: an added item shows a confirmation overlay whose OK button hides
     * it, and a failed item shows a toast. The other events are ignored.
     */
    private PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onItemAdded(DownloadItem item) {
            showPermission(R.drawable.tk8_podcast_download_added, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePermission();
                }
            }, null);
        }


        @Override
        public void onItemError(DownloadItem item, Object errorMsgParams) {
            CustomToast.showToast(PodcastEpisodeActivity.this, getString(R.string.downloads_load_error));
        }

        @Override
        public void onItemComplete(DownloadItem item) {

        }

        @Override
        public void onItemCanceled(DownloadItem item) {

        }
        // Shows the shared overlay with the given image and fades it in over 500ms after a 250ms
        // delay. The later button is made invisible, though its listener is still set.
        public void showPermission(int backgroundResID, View.OnClickListener okListener, final View.OnClickListener laterListener) {

            final View permissions = findViewById(R.id.permissions);
            ImageView permissions_background = (ImageView) permissions.findViewById(R.id.permission_background);
            ImageView permission_later = (ImageView) permissions.findViewById(R.id.permission_later);
            Button permission_ok = (Button) permissions.findViewById(R.id.permission_ok);
            permission_later.setVisibility(View.INVISIBLE);

            permissions_background.setImageDrawable(getResources().getDrawable(backgroundResID));
            permissions.setVisibility(View.VISIBLE);

            final ValueAnimator alpha = ObjectAnimator.ofFloat(permissions, "alpha", new float[]{0.0f, 1.0f});
            alpha.setStartDelay(250);
            alpha.setDuration(500);
            alpha.start();

            permission_ok.setOnClickListener(okListener);
            permission_later.setOnClickListener(laterListener);

            // consume clicks so they do not reach views underneath the overlay
            permissions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        // Fades the overlay out from its current alpha in a time proportional to it, for example
        // alpha 0.6 gives 300ms, then sets it to GONE. An alpha of 0 gives a zero-length
        // animation.
        public void hidePermission() {

            final View permissions = findViewById(R.id.permissions);
            float startAlpha = permissions.getAlpha();
            final ValueAnimator alpha = ObjectAnimator.ofFloat(permissions, "alpha", startAlpha, 0.0f);
            alpha.setDuration((long)(startAlpha * 500));
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    permissions.setVisibility(View.GONE);
                }
            });

            alpha.start();

        }
    };

    /**
     * True only when both ids are non-empty and equal, ignoring case; a match is logged.
     */
    public boolean equalsId(String id) {
        String currentId = audioServiceController.getEpisodeAudioUrl();
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(currentId) && id.equalsIgnoreCase(currentId)) {
            LogFactory.get().i("playerlisttest", "playerId = " + id + "    currentId = " + currentId);
            return true;
        }
        return false;
    }


}
