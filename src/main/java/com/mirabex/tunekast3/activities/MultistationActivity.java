/*
 * Shows a station picker that either lists all stations at once or, when the station profile asks
 * for a full menu, splits them into up to four tabs (genre, city, near me, by name) named by the
 * loaded multistation data. onCreate wires the buttons and starts loading; when the multistation
 * data arrives, the adapters, the StationLoaderHelper and the tab header are built in that order,
 * and the first tab is selected. Tapping a station routes through onActivityResult, which either
 * returns to the caller, opens a podcast episode screen, or hands the station to the loader
 * helper. The loader helper reports back through the Runnable fields, which end in
 * runMainActivity. A request counter discards near-me responses that arrive after the user has
 * moved to another tab.
 */
package com.mirabex.tunekast3.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * Single screen for picking a station; results go back to the caller through setResult, or, in the
 * first-run flow, the screen launches MainActivity itself.
 */
public class MultistationActivity extends BaseAdActivity {
    /**
     * Keys and codes shared with SelectStationActivity and with whichever screen started this one
     * for a result.
     */
    public static class ActivityResults {
        public static final String EXTRA_ID = "id";

        /**
         * Request code used for SelectStationActivity and also passed when nearOnClick calls
         * onActivityResult directly, so both paths share one handler.
         */
        public static final int REQUEST = 100;

        /**
         * RESULT_SELECTED expects an EXTRA_ID string in the intent; RESULT_BACK tells the caller
         * nothing was picked; RESULT_NOW makes this screen close as if back was pressed.
         */
        public static final int RESULT_SELECTED = 200;
        public static final int RESULT_BACK = 201;
        public static final int RESULT_NOW = 202;
    }

    /**
     * Tab types (GENRE to BY_NAME) are the values getTabType maps tab names to; NO_TABS is a
     * separate type used when the tab strip is hidden, and UNKNOWN marks a name with no mapping.
     */
    private static class Tabs {
        /**
         * Kept apart from the 0..3 tab types so the switch in selectTab can tell "no tabs" from a
         * real tab.
         */
        public final static int NO_TABS = 10;
        public final static int UNKNOWN = -1;
        public final static int GENRE = 0;
        public final static int CITY = 1;
        public final static int NEAR = 2;
        public final static int BY_NAME = 3;

        /**
         * Tab index values, not types: -1 means the single-list mode, -2 means nothing selected
         * yet, and 0 is the leftmost button.
         */
        public final static int INDEX_TAB_NOT_USED = -1;
        public final static int INDEX_NOT_SET = -2;
        public final static int INDEX_FIRST_TAB = 0;
    }

    @Inject // Passed to the station loader helper.
    private Config config;

    @Inject
    private TrafficHelper trafficHelper;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;

    // For podcast
    @Inject
    @Named("podcasts_playlist")
    private AtlasCache atlasCache;

    /**
     * Starts at INDEX_NOT_SET (-2), which no call passes, so the first selectTab call, with 0 or
     * -1, is never skipped by the same-index check.
     */
    private int currentTabIndex = Tabs.INDEX_NOT_SET;

    @InjectView(R.id.multistation_header_label) private TextView headerLabel;
    @InjectView(R.id.multistation_button_first) private RadioButton buttonTabFirst;
    @InjectView(R.id.multistation_button_left) private RadioButton buttonTabLeft;
    @InjectView(R.id.multistation_button_right) private RadioButton buttonTabRight;
    @InjectView(R.id.multistation_button_last) private RadioButton buttonTabLast;
    @InjectView(R.id.multistation_now) private ImageView buttonPlay;
    @InjectView(R.id.multistation_back) private Button buttonBack;
    @InjectView(R.id.multistation_layout) private RelativeLayout rootLayout;
    @InjectView(R.id.multistation_indicatior) private RelativeLayout multistationIndicatiorLayout;
    @InjectView(R.id.multistation_listview) private ListView multistationList;
    @InjectView(R.id.multistation_switcher_container) private LinearLayout switcherContainer;
    @InjectView(R.id.header_title_textview) private TextView titleTextView;

    @InjectView(R.id.indicator_image_view) private ImageView indicatorImageView;

    private StationLoaderHelper loaderHelper;
    private ProgressDialog progressDialog;

    /**
     * Holds the four radio buttons in left-to-right order; the array index doubles as the tab
     * index and as each button's view tag.
     */
    private RadioButton tabButtons[];

    private MultistationMaster multistation;
    private StationProfile stationProfile;
    private boolean isFirst = false;
    private boolean isMainActivityCalled;
    private boolean isMainStarted = false;
    /**
     * Bumped on each real tab change; an async near-me callback only applies its result if its
     * captured id still equals the current value.
     */
    private AtomicInteger lastRequestId = new AtomicInteger();

    /**
     * Backing data for the near-me tab, replaced on each successful lookup; the adapter holds a
     * filtered copy made by fillStationsAndPodcasts.
     */
    private List<MultistationItem> nearList = new ArrayList<MultistationItem>();

    /**
     * tabTypes[i] is the tab type for button i, filled in initialize from the server's tab names;
     * it stays null in single-list mode.
     */
    private int[] tabTypes;
    /**
     * Built lazily on the first getTabType call and reused afterwards.
     */
    private HashMap<String, Integer> tabNamesToIds;

    private LayerDrawable indicatorAnimation;
    private final Handler activityIndicatorHandler = new Handler();
    private int transitionDrawableCount = 0;
    private boolean needContinueIndicatorAnimation = false;
    /**
     * Steps through the layers of the indicator LayerDrawable, fading each one in, then fades all
     * of them back out and starts over, until needContinueIndicatorAnimation goes false.
     */
    private Runnable activityIndicatorRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so clearing the flag stops the loop at the next scheduled run
            // without removing the callback.
            if (needContinueIndicatorAnimation) {
                // Start animation
                if (transitionDrawableCount == indicatorAnimation.getNumberOfLayers()) {
                    // Reverse turning on transition drawables
                    for (int i = 0; i < indicatorAnimation.getNumberOfLayers(); ++i) {
                        // Only the last layer fades out over 1000 ms; the others flip back at
                        // once. With 3 layers, layers 0 and 1 reverse with 0 ms and layer 2 with
                        // 1000 ms.
                        int fadeOut = i == (indicatorAnimation.getNumberOfLayers() - 1) ? 1000 : 0;
                        TransitionDrawable td = (TransitionDrawable) indicatorAnimation.getDrawable(i);
                        td.reverseTransition(fadeOut);
                    }
                    // Resetting the counter here is what makes the next tick start fading in from
                    // layer 0 again.
                    transitionDrawableCount = 0;
                } else {
                    TransitionDrawable td = (TransitionDrawable) indicatorAnimation.getDrawable(transitionDrawableCount);
                    td.setCrossFadeEnabled(true);
                    td.startTransition(500);
                    transitionDrawableCount++;
                }
                // A 700 ms gap between layer fade-ins, and a longer 1500 ms pause after a reset.
                // With 3 layers, the ticks fade in layer 0, 1 and 2 about 700 ms apart, then
                // reverse all of them, then wait 1500 ms.
                int delay = transitionDrawableCount == 0 ? 1500 : 700;
                activityIndicatorHandler.postDelayed(activityIndicatorRunnable, delay);
            }
        }
    };

    /**
     * setupButtons must run before loadData, because the load callback ends in initialize and
     * selectTab, which index into tabButtons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multistation);

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.multistation_header);
        if (headerLayout != null) {
            uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, headerLayout);
        }
        // Falls back to the master profile key when no last profile has been stored.
        String lastProfile = StationLoaderHelper.getLastStationProfileKey(this);
        if (TextUtils.isEmpty(lastProfile)) {
            lastProfile = "StationProfile_Master";
        }
        // The restored profile decides, through isFullMultistationMenu, whether the tabbed layout
        // or the single list is used, and supplies the station list URL for loadData.
        stationProfile = storageDAO.restoreDataFromFilesWithParam(StationProfile.class, lastProfile, false);
        // True in the first-run flow, where the "now" button is hidden, podcasts are dropped from
        // lists, autoclose is not started and MainActivity is launched directly.
        isFirst = getIntent().getBooleanExtra("is_first", false);
        // Set header initialized
        headerLabel.setVisibility(View.INVISIBLE);

        // Set font
        headerLabel.setTypeface(getUiManager().getCustomFont(1).getTypeface(), Typeface.BOLD);

        //  Do not show header with switcher, if we do not know number of tabs
        switcherContainer.setVisibility(View.INVISIBLE);

        // Wires listeners and checks tab 0 visually before any data exists; the switcher itself
        // stays hidden until initialize shows it.
        setupButtons();
        loadData();
    }

    /**
     * Runs once the multistation data is loaded and the adapters exist: sends the page name to
     * analytics, sets the title, then builds the tab strip or falls back to the single list.
     */
    private void initialize() {
        hideLoadingImage();

        // Send screen name
        GoogleAnalytics.sendScreenName(this, multistation.getPageName());
        // Display the title for this multistation
        String displayTitle = multistation.getPageTitle();
        // A missing page title falls back to the default header string.
        if (TextUtils.isEmpty(displayTitle)) {
            displayTitle = getString(R.string.multistation_header_label);
        }

        titleTextView.setText(displayTitle);

        // For new long multistation
        if (stationProfile.isFullMultistationMenu() && multistation.getTabs() != null) {
            // Hide all tabs
            for (int i = 0; i < tabButtons.length; ++i) {
                tabButtons[i].setVisibility(View.GONE);
            }
            // Set up a tab for each tab name
            tabTypes = new int[multistation.getTabs().length];
            // Both bounds are the same length here. Button i gets a left style for the first tab,
            // a right style for the last tab and a center style otherwise; with 3 tab names, that
            // is left, center, right, and the fourth button stays GONE.
            for (int i = 0; i < tabTypes.length && i < multistation.getTabs().length; ++i) {
                if (i == Tabs.INDEX_FIRST_TAB) {
                    tabButtons[i].setBackgroundResource(R.drawable.left_tab_red_selector);
                    tabButtons[i].setButtonDrawable(R.drawable.left_tab_red_selector);
                } else if (i == multistation.getTabs().length - 1) {
                    tabButtons[i].setBackgroundResource(R.drawable.right_tab_red_selector);
                    tabButtons[i].setButtonDrawable(R.drawable.right_tab_red_selector);
                } else {
                    tabButtons[i].setBackgroundResource(R.drawable.center_tab_red_selector);
                    tabButtons[i].setButtonDrawable(R.drawable.center_tab_red_selector);
                }
                String tabName = multistation.getTabs()[i];
                // Names with no mapping get UNKNOWN, and selectTab does nothing for that type, so
                // tapping such a tab leaves the current list in place.
                tabTypes[i] = getTabType(tabName);
                tabButtons[i].setVisibility(View.VISIBLE);
                tabButtons[i].setText(tabName.toUpperCase());
            }

            // The header and switcher were kept INVISIBLE in onCreate so they only appear once the
            // tab count is known.
            headerLabel.setVisibility(View.VISIBLE);
            switcherContainer.setVisibility(View.VISIBLE);
            // Init selection by first tab
            selectTab(Tabs.INDEX_FIRST_TAB);
        } else {
            // Show "Stations" or "Multistation" header
            headerLabel.setVisibility(View.VISIBLE);

            // Do not show header with switcher
            switcherContainer.setVisibility(View.GONE);
            // -1 maps to NO_TABS in selectTab and shows noFullAdapter, which createAdapters builds
            // only in this same non-full case.
            selectTab(Tabs.INDEX_TAB_NOT_USED);
        }
    }

    /**
     * Tabs report their index through the view tag, and both the play and back buttons return
     * RESULT_BACK to the caller.
     */
    private void setupButtons() {
        tabButtons = new RadioButton[]{buttonTabFirst, buttonTabLeft, buttonTabRight, buttonTabLast};
        // Set tabs logic. Only one tab may be selected.
        View.OnClickListener tabOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag was set to the button's array index in the loop below, so it always
                // unboxes to 0..3.
                int tabIndex = (Integer) view.getTag();
                selectTab(tabIndex);
            }
        };
        for (int i = 0; i < tabButtons.length; ++i) {
            tabButtons[i].setOnClickListener(tabOnClick);
            tabButtons[i].setTag(i);
        }
        // Marks the first button checked up front so the strip never shows with no selection.
        switchToTab(Tabs.INDEX_FIRST_TAB);

        View.OnClickListener returnOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultistationActivity.this.setResult(ActivityResults.RESULT_BACK, null);
                finish();
            }
        };
        // Play and back share one listener; the back button is then hidden, so in practice only
        // the play button uses it outside the first-run flow.
        buttonPlay.setOnClickListener(returnOnClick);
        buttonBack.setOnClickListener(returnOnClick);

        buttonBack.setVisibility(View.GONE);
        // Hide the now button in the first flow
        if (isFirst) {
            buttonPlay.setVisibility(View.GONE);
        } else {
            buttonPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the list to the adapter for the given tab index; -1 selects the single-list
     * adapter. Any call that passes the same-index check bumps lastRequestId, which cancels a
     * near-me lookup still in flight.
     */
    private void selectTab(int tabIndex) {
        // Checked before the same-index return, so a negative index never reads tabTypes; that
        // matters in single-list mode, where tabTypes is null.
        final int tabType = tabIndex >= Tabs.INDEX_FIRST_TAB ? tabTypes[tabIndex] : Tabs.NO_TABS;
        // Re-tapping the current tab does nothing and, because it returns first, does not bump the
        // request id.
        if (tabIndex == currentTabIndex) {
            return;
        }

        hideLoadingImage();
        // Example: on genre (index 0) the user taps near me (index 2) and gets id 5; tapping
        // cities next gives id 6, so the near-me reply tagged 5 is ignored.
        final int requestId = lastRequestId.incrementAndGet();
        switch (tabType) {
            case Tabs.NO_TABS:
                multistationList.setAdapter(noFullAdapter);
                currentTabIndex = tabIndex;
                break;
            case Tabs.GENRE:
                multistationList.setAdapter(genreAdapter);
                currentTabIndex = tabIndex;
                switchToTab(tabIndex);
                break;
            case Tabs.CITY:
                multistationList.setAdapter(cityAdapter);
                currentTabIndex = tabIndex;
                switchToTab(tabIndex);
                break;
            case Tabs.NEAR:
                // Unlike the other cases, currentTabIndex is updated only after
                // switchToNearMeStations, so the old index is passed as the tab to return to if
                // the location or the lookup fails.
                switchToTab(tabIndex);
                multistationList.setAdapter(nearAdapter);
                switchToNearMeStations(requestId, currentTabIndex);
                currentTabIndex = tabIndex;
                break;
            case Tabs.BY_NAME:
                multistationList.setAdapter(nameAdapter);
                currentTabIndex = tabIndex;
                switchToTab(tabIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Unchecks every other button by hand, so only one tab shows as checked; the buttons are not
     * relied on to do this themselves.
     */
    private void switchToTab(int tabIndex) {
        for (int i = 0; i < tabButtons.length; ++i) {
            if (i != tabIndex) {
                tabButtons[i].setChecked(false);
            }
        }
        tabButtons[tabIndex].setChecked(true);
    }

    /**
     * Shows the indicator, then restores cached multistation data or downloads it from the
     * profile's URL; a null result, an error or a timeout shows a connection error and closes the
     * screen.
     */
    private void loadData() {
        showLoadingImage();
        StationLoaderHelper.restoreOrLoadMultistations(this, stationProfile.getStationListUrl(), isFirst, mirabexHttpUtils, storageDAO, handlerWrapper, new DataCallback<MultistationMaster>() {
            @Override
            public void onReady(MultistationMaster data) {
                multistation = data;
                // The order matters: initialize calls selectTab, which sets adapters from
                // createAdapters, and station taps later need the loader helper from
                // setupLoadHelper.
                if (multistation != null) {
                    createAdapters();
                    setupLoadHelper();
                    initialize();
                } else {
                    LogFactory.get().e(MultistationActivity.class, "fail to load multistation, data is null");
                    DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
                }
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().e(MultistationActivity.class, "fail to load multistation, error", e);
                DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                LogFactory.get().e(MultistationActivity.class, "fail to load multistation, timeout", e);
                DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
            }
        });
    }

    /**
     * Fetches stations near the given coordinates, longitude before latitude, and fills the
     * near-me list; on failure it returns to the tab that was active before near me.
     */
    private void loadNearStations(final int requestId, final int previousTabIndex, final LocationPair location) {
        mirabexHttpUtils.getLocalMultistations(
                stationProfile.getStationListUrl(),
                location.getLon(),
                location.getLat(), handlerWrapper,
                new DataCallback<MultistationMaster>() {
                    @Override
                    public void onReady(MultistationMaster data) {
                        // Drops the reply if the user has changed tabs since this request started.
                        if (requestId == lastRequestId.get()) {
                            if (data != null) {
                                hideLoadingImage();
                                nearList.clear();
                                // nearList keeps the raw server list, and the adapter gets the
                                // station/podcast split from fillStationsAndPodcasts.
                                nearList.addAll(data.getStations());
                                nearAdapter.clear();
                                nearAdapter.addAll(fillStationsAndPodcasts(MultistationActivity.this, nearList, isFirst));
                            } else {
                                // Return to last tab
                                selectTab(previousTabIndex);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (requestId == lastRequestId.get()) {
                            // Return to last tab
                            selectTab(previousTabIndex);
                            DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.connection_error));
                        }
                        // Logged even for stale requests; only the tab revert and the dialog
                        // depend on the request still being current.
                        LogFactory.get().e(MultistationActivity.class, "OnError", e);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        if (requestId == lastRequestId.get()) {
                            // Return to last tab
                            selectTab(previousTabIndex);
                            DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.connection_error));
                        }
                        LogFactory.get().e(MultistationActivity.class, "Timeout Exception", e);
                    }
                });
    }

    /**
     * Asks the location provider for the last location with a prompt message; only RESULT_OK with
     * a non-null location goes on to the server lookup, and every other outcome reverts to
     * previousTabIndex.
     */
    private void switchToNearMeStations(final int requestId, final int previousTabIndex) {
        // Request for location
        showLoadingImage();
        // The loading indicator is shown before the location request, so hiding it is left to
        // loadNearStations on success, or to selectTab when reverting.
        locationProvider.getLastLocation(this, null, getString(R.string.use_your_current_location_message), true, new RunnableWithParams<LocationProvider.RequestResult>() {
            @Override
            public void run() {
                switch (getParam().result) {
                    case LocationProvider.RESULT_DENIED:
                        selectTab(previousTabIndex);
                        break;
                    case LocationProvider.RESULT_DISABLED:
                        selectTab(previousTabIndex);
                        break;
                    case LocationProvider.RESULT_OK:
                        LocationPair location = getParam().location;
                        if (location != null) {
                            loadNearStations(requestId, previousTabIndex, location);
                        } else {
                            // This branch posts the revert and message through handlerWrapper,
                            // while the other branches run them inline.
                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    selectTab(previousTabIndex);
                                    DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.gps_get_location_problems));
                                }
                            });
                        }
                        break;
                    case LocationProvider.RESULT_FAILED:
                        selectTab(previousTabIndex);
                        DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.gps_get_location_problems));
                        break;
                }
            }
        });
    }

    /**
     * Splits items into stations and podcasts, keeping their order within each group. Outside the
     * first-run flow, it returns the stations, then a divider item titled by a string resource if
     * any podcasts exist, then the podcasts. For example, [S1, P1, S2] gives [S1, S2, divider,
     * P1]; in the first-run flow it gives [S1, S2]. An empty input gives an empty list with no
     * divider.
     */
    public static ArrayList<MultistationItem> fillStationsAndPodcasts(Context context, List<MultistationItem> fullList, boolean isFirst) {
        ArrayList<MultistationItem> stationsList = new ArrayList<>();
        ArrayList<MultistationItem> podcastsList = new ArrayList<>();
        ArrayList<MultistationItem> resultList = new ArrayList<>();

        for (MultistationItem item : fullList) {
            if (item.isPodcast()) {
                podcastsList.add(item);
            } else {
                stationsList.add(item);
            }
        }

        if (!isFirst) {
            resultList.addAll(stationsList);
            if (podcastsList.size() > 0) {
                MultistationItem div = new MultistationItem();
                div.setText1(context.getString(R.string.multistation_list_item_divider_title));
                div.setDivider(true);
                resultList.add(div);
                resultList.addAll(podcastsList);
            }
            return resultList;
        } else {
            // Podcasts are left out entirely in the first-run flow.
            return stationsList;
        }
    }

    /**
     * Builds a new StationLoaderHelper and passes in every dependency and callback it needs; it
     * must run before openMainActivity(MultistationItem), which calls
     * loaderHelper.useSelectedMultiStation.
     */
    public void setupLoadHelper() {
        loaderHelper = new StationLoaderHelper(this, this);
        loaderHelper.setStationProfile(stationProfile);
        loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
        loaderHelper.setImageLoader(imageLoader);
        loaderHelper.setCurrentMasterAtlasCache(currentMasterAtlasCache);
        loaderHelper.setImageDecoder(imageDecoder);
        loaderHelper.setConfig(config);
        loaderHelper.setContext(this);
        loaderHelper.setStorageDAO(storageDAO);
        loaderHelper.setDataManager(dataManager);
        loaderHelper.setUiManager(uiManager);
        loaderHelper.setAnalyticsHelper(analyticsHelper);
        loaderHelper.setOmnitureHelper(omnitureHelper);
        loaderHelper.setTrafficHelper(trafficHelper);
        loaderHelper.setTestingHelper(testingHelper);
        loaderHelper.setInterstitialController(interstitialController);
        loaderHelper.setAdManager(adManager);
        loaderHelper.setAdSyncController(adSyncController);
        loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
        // Each call creates a new four-thread pool for the helper; onDestroy disposes the helper.
        loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
        loaderHelper.setMultistationMaster(multistation);

        // These callbacks are how the helper reports progress back to this screen; each one below
        // forwards its work to the handler or UI thread.
        loaderHelper.setContinueStartMultistation(continueStartMultistation);
        loaderHelper.setContinueStartMaster(continueStartMaster);
        loaderHelper.setOnSliderMasterLoaded(onSliderMasterLoaded);
        loaderHelper.setOpenMainActivity(openMainActivity);
        loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
        loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
    }

    /**
     * Called by the loader helper to go on loading multistations; reposted through handlerWrapper
     * so the helper continues on the handler's thread, not the caller's.
     */
    Runnable continueStartMultistation = new Runnable() {
        @Override
        public void run() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loaderHelper.loadMultiStations();
                }
            });
        }
    };

    /**
     * Resumes loading the helper's current station profile, reposted through handlerWrapper.
     */
    Runnable continueStartMaster = new Runnable() {
        @Override
        public void run() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
                }
            });
        }
    };

    /**
     * Receives an array ordered as station profile, slider master, ad master. For a profile of
     * station type 3 with slider data, it disposes the current audio service controller and
     * prepares a new one from these three objects.
     */
    private RunnableWithParams<Object[]> onSliderMasterLoaded = new RunnableWithParams<Object[]>() {
        @Override
        public void run() {
            // Shadows the activity's stationProfile field; this is the profile the helper just
            // loaded.
            StationProfile stationProfile = (StationProfile) getParam()[0];
            SliderMaster sliderMaster = (SliderMaster) getParam()[1];
            AdMaster adMaster = (AdMaster) getParam()[2];

            if (stationProfile != null && stationProfile.getStationType() == 3 && sliderMaster != null) {
                AudioServiceController audioServiceController = (AudioServiceController) objectManager.manager().get(ObjectManager.AUDIO_SERVICE_CONTROLLER);

                audioServiceController.dispose();

                objectManager.prepareAudioServiceController(MultistationActivity.this, 1, false, storageDAO, adMaster, stationProfile, sliderMaster);
            }
        }
    };

    /**
     * Skipped when the screen is already closed, so a late callback cannot start MainActivity or
     * set a result afterwards.
     */
    Runnable openMainActivity = new Runnable() {
        @Override
        public void run() {
            if (!isClosed()) {
                runMainActivity();
            }
        }
    };

    /**
     * The helper may call this off the UI thread, so the error is moved to the UI thread before
     * showErrorMessage posts it again.
     */
    Runnable onShowErrorMessage = new Runnable() {
        @Override
        public void run() {
            MultistationActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorMessage();
                }
            });
        }
    };

    /**
     * Defers the main-activity call to the handler so it runs after the current message finishes.
     */
    private void callAdVideo() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                callMainActivity();
            }
        });
    }

    /**
     * isMainActivityCalled is saved in onSave and restored in onRestore, so the once-only guard
     * also holds across a restore; onLoad clears it.
     */
    private void callMainActivity() {
        // We should run main activity here. But we call it ONLY ONCE!!!
        if (!isMainActivityCalled) {
            isMainActivityCalled = true;

            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    runMainActivity();
                }
            });
        }
        // Avoid multiple run of the main activity
        else {
            LogFactory.get().e(InterstitialController.class, "Multistation: Problem! - Main activity calls twice!!!");
        }
    }

    /**
     * Releases playback, then either starts MainActivity and finishes (first-run flow) or returns
     * result code 600 to the caller and finishes.
     */
    public void runMainActivity() {
        // Stop sound
        if (audioServiceController.isInitialized()) {
            audioServiceController.dispose();
        }

        // In the first-run flow nobody waits for a result, so MainActivity is started here;
        // isMainStarted keeps a second call from starting it again.
        if (isFirst) {
            if (!isMainStarted && !isClosed()) {
                isMainStarted = true;
                Intent intentMain = new Intent(MainActivity.class.toString());
                intentMain.setClass(getApplicationContext(), MainActivity.class);
                intentMain.setPackage(getPackageName());
                startActivity(intentMain);

                // Unneeded by default. However, we will need to use this method here
                // to show and close loading progress dialog after force closing the
                // application (for AutoCloseController).
                System.gc();
                finish();
            }
        } else {
            Intent intentMain = new Intent(MainActivity.class.toString());
            // The intent carries only the action string made from MainActivity's class name and no
            // extras.
            setResult(600, intentMain);
            // Unneeded by default. However, we will need to use this method here
            // to show and close loading progress dialog after force closing the
            // application (for AutoCloseController).
            System.gc();
            finish();
        }
    }

    /**
     * Each resume clears the error flag, reactivates the podcast image cache that onPause cancels,
     * restarts autoclose outside the first-run flow and redraws the current list.
     */
    @Override
    protected void onResume() {
        // Clears the flag so one connection-error toast can show again after each resume.
        errorMessageShowed = false;

        super.onResume();
        atlasCache.activate();
        // Autoclose.
        if (!isFirst) {
            autoCloseController.startTimer();
        }

        // Every adapter set by selectTab is an ArrayAdapter or a StationListAdapter, and the cast
        // assumes StationListAdapter is an ArrayAdapter.
        if (multistationList.getAdapter() != null) {
            ((ArrayAdapter) multistationList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // A fresh load clears the once-only guard; onRestore sets it from preferences instead.
        isMainActivityCalled = false;
    }

    @Override
    protected void onSave() {
        super.onSave();
        // Written under the same preferences key that onRestore reads.
        preferences.edit().putBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED", isMainActivityCalled).commit();
    }

    @Override
    protected void onRestore() {
        super.onRestore();
        isMainActivityCalled = preferences.getBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED", false);
        LogFactory.get().e(MultistationActivity.class, "Multistation was restored!");
    }

    /**
     * Shows at most one connection-error toast until the next onResume clears errorMessageShowed.
     */
    private void showErrorMessage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                if (!errorMessageShowed) {
                    CustomToast.showToast(MultistationActivity.this, R.string.connection_error);
                    errorMessageShowed = true;
                }
            }
        });
    }

    /**
     * Read and written on the handler's thread in showErrorMessage, and reset in onResume.
     */
    private boolean errorMessageShowed;

    /**
     * Maps a server tab name to a tab type, ignoring case. For example, "Near Me" becomes "near
     * me" and maps to NEAR; both "stations" and "shows" map to BY_NAME; anything else gives
     * UNKNOWN.
     */
    private int getTabType(String tabName) {
        if (tabNamesToIds == null) {
            tabNamesToIds = new HashMap<String, Integer>();
            tabNamesToIds.put("stations".toLowerCase(), Tabs.BY_NAME);
            tabNamesToIds.put("shows".toLowerCase(), Tabs.BY_NAME);
            tabNamesToIds.put("cities".toLowerCase(), Tabs.CITY);
            tabNamesToIds.put("genre".toLowerCase(), Tabs.GENRE);
            tabNamesToIds.put("near me".toLowerCase(), Tabs.NEAR);
        }

        // The key is lowercased here just as the stored keys are, which makes the lookup
        // case-insensitive.
        Integer tabId = tabNamesToIds.get(tabName.toLowerCase());
        return tabId != null ? tabId : Tabs.UNKNOWN;
    }

    /**
     * Posted through handlerWrapper, so it runs in order with hideLoadingImage calls posted the
     * same way. The pulse only starts after a 1000 ms delay.
     */
    private void showLoadingImage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // Resetting the background gives a new LayerDrawable, so a restarted pulse runs on
                // fresh layers.
                multistationIndicatiorLayout.setVisibility(View.VISIBLE);
                indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
                indicatorAnimation = (LayerDrawable) indicatorImageView.getBackground();
                // The flag is set before the delayed start; if hideLoadingImage clears it within
                // the 1000 ms, activityIndicatorRunnable runs once and stops without drawing a
                // step.
                needContinueIndicatorAnimation = true;

                // Run animation bar delayed
                indicatorImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable is first posted to activityIndicatorHandler and then run on
                        // the UI thread; after that it keeps rescheduling itself on
                        // activityIndicatorHandler.
                        if (indicatorAnimation != null) {
                            activityIndicatorHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(activityIndicatorRunnable);
                                }
                            }, 0);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Stops the pulse loop at its next tick by clearing the flag, and hides the indicator at once.
     */
    private void hideLoadingImage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                needContinueIndicatorAnimation = false;
                multistationIndicatiorLayout.setVisibility(View.GONE);
            }
        });
    }

    // Adapters for all tabs
    private ListAdapter genreAdapter = null;
    private ListAdapter cityAdapter = null;
    private StationListAdapter nameAdapter = null;
    private StationListAdapter nearAdapter = null;
    private StationListAdapter noFullAdapter = null;

    /**
     * Uses the same condition as initialize, so in each mode the adapters that selectTab can pick
     * are the ones built. Genre and city rows open a filtered list; station rows on the near, name
     * and single-list adapters all use nearOnClick.
     */
    private void createAdapters() {
        if (stationProfile.isFullMultistationMenu() && multistation.getTabs() != null) {
            List<String> genre = multistation.getGenres();
            // Row views are reused through ViewHolder. The holder's message stores the genre text,
            // which genreOnClick reads back from the view's tag.
            genreAdapter = new ArrayAdapter<String>(this, R.layout.multistation_list_item, genre) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final String item = getItem(position);
                    ViewHolder holder;
                    View view;
                    // Font and drawing-cache setup run only when a row is first inflated, not on
                    // each rebind.
                    if (convertView == null) {
                        holder = new ViewHolder();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.multistation_list_item, null);
                        uiManager.setDefaultFontForView(view);

                        VerticalViewAdapter.disableDrawingCaches(view);
                        holder.title = (TextView) view.findViewById(R.id.multistation_item_text);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                        view = convertView;
                    }

                    // The click listener is set again on every bind, so recycled rows always act
                    // on the item now shown.
                    holder.message = item;
                    view.setOnClickListener(genreOnClick);
                    holder.title.setText(item);
                    return (view);
                }
            };
            List<String> cites = multistation.getCites();
            cityAdapter = new ArrayAdapter<String>(this, R.layout.multistation_list_item, cites) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final String item = getItem(position);
                    ViewHolder holder;
                    View view;
                    if (convertView == null) {
                        holder = new ViewHolder();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.multistation_list_item, null);

                        VerticalViewAdapter.disableDrawingCaches(view);
                        uiManager.setDefaultFontForView(view);
                        holder.title = (TextView) view.findViewById(R.id.multistation_item_text);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                        view = convertView;
                    }

                    holder.message = item;
                    view.setOnClickListener(cityOnClick);
                    holder.title.setText(item);
                    return (view);
                }
            };
            // Starts from nearList, which is empty until the first near-me lookup succeeds, so the
            // near tab first shows an empty list.
            nearAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, nearList, isFirst));
            nearAdapter.setProperties(this, nearOnClick, atlasCache);

            // The by-name tab lists every station from the multistation data, after the
            // station/podcast split.
            nameAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, multistation.getStations(), isFirst));
            nameAdapter.setProperties(this, nearOnClick, atlasCache);
        } else {
            // Single-list mode builds only this adapter; the genre, city, name and near adapters
            // stay null.
            noFullAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, multistation.getStations(), isFirst));
            noFullAdapter.setProperties(this, nearOnClick, atlasCache);
        }
    }

    /**
     * Row tag for the genre and city lists: message is the genre or city string, and title is the
     * row's text view.
     */
    private static class ViewHolder {
        public String message;
        public TextView title;
    }

    /**
     * Filters the stations by the tapped genre and opens SelectStationActivity for a result; the
     * chosen station comes back through onActivityResult with RESULT_SELECTED.
     */
    private View.OnClickListener genreOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null && holder.message != null) {
                String genre = holder.message;
                ArrayList<MultistationItem> filteredList = multistation.getStationsByGenre(genre);
                SelectMultistationParameters parameters = new SelectMultistationParameters();
                parameters.setItems(filteredList);
                Intent intent = new Intent();
                intent.putExtra(SelectMultistationParameters.class.getSimpleName(), parameters);
                intent.putExtra("is_first", isFirst);
                intent.putExtra("name", holder.message);
                intent.setClass(MultistationActivity.this, SelectStationActivity.class);
                // The screen opened here gets the filtered items, the first-run flag and the genre
                // name as its "name" extra.
                MultistationActivity.this.startActivityForResult(intent, ActivityResults.REQUEST);
            }
        }
    };

    private View.OnClickListener cityOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null && holder.message != null) {
                String city = holder.message;
                ArrayList<MultistationItem> filteredList = multistation.getStationsByCity(city);
                SelectMultistationParameters parameters = new SelectMultistationParameters();
                parameters.setItems(filteredList);
                Intent intent = new Intent();
                intent.putExtra(SelectMultistationParameters.class.getSimpleName(), parameters);
                intent.putExtra("is_first", isFirst);
                intent.putExtra("name", holder.message);
                intent.setClass(MultistationActivity.this, SelectStationActivity.class);
                MultistationActivity.this.startActivityForResult(intent, ActivityResults.REQUEST);
            }
        }
    };

    /**
     * Used by every station-list adapter. It builds the same intent SelectStationActivity would
     * return and calls onActivityResult directly, so a tap here and a pick from the sub-screen
     * follow one path.
     */
    private View.OnClickListener nearOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
            if (holder != null) {
                Intent intent = new Intent();
                intent.putExtra(ActivityResults.EXTRA_ID, holder.id);
                // holder.id is passed as the EXTRA_ID string that onActivityResult looks up.
                MultistationActivity.this.onActivityResult(ActivityResults.REQUEST, ActivityResults.RESULT_SELECTED, intent);
            }
        }
    };

    /**
     * Stops the interstitial poll timer and shows a non-cancelable spinner with the station's name
     * while the loader helper loads the station; the helper's callbacks then lead to
     * runMainActivity.
     */
    public void openMainActivity(MultistationItem station) {
        // Stop polling
        interstitialController.stopPollTimer();

        // The dialog stays up until this screen finishes, when onPause dismisses it.
        progressDialog = ProgressDialog.show(MultistationActivity.this, getString(R.string.load_station_message_header), getString(R.string.load_station_message_label) + station.getDisplayStationName());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        TextView message = (TextView) progressDialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        // Needs setupLoadHelper to have run, which happens in the load callback before any list is
        // shown.
        loaderHelper.useSelectedMultiStation(station);
    }

    /**
     * Handles picks from SelectStationActivity and from nearOnClick. Picking the station that was
     * last played just goes back; a podcast opens the episode screen; any other station is loaded
     * through openMainActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ActivityResults.REQUEST) {
            switch (resultCode) {
                case ActivityResults.RESULT_SELECTED:
                    if (data != null) {
                        String id = data.getStringExtra(ActivityResults.EXTRA_ID);
                        // The match ignores case; re-picking the current station closes the picker
                        // without reloading anything.
                        if (id.equalsIgnoreCase(multistation.getLastPlayedStationId())) {
                            setResult(ActivityResults.RESULT_BACK, null);
                            finish();
                        } else {
                            // An id not found in the multistation data is only logged, and the
                            // screen stays open.
                            final MultistationItem station = multistation.getStationByStationId(id);
                            if (station != null) {
                                // Both branches post through handlerWrapper, so the navigation
                                // runs after onActivityResult returns.
                                if (station.isPodcast()) {
                                    // Here we start podcast screen
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openPodastActivity(station);
                                        }
                                    });
                                } else {
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openMainActivity(station);
                                        }
                                    });
                                }
                            } else {
                                LogFactory.get().e(MultistationActivity.class, "Selected station not find, stationId=" + id);
                            }
                        }
                    }
                    break;
                // The sub-screen's "now" result closes this picker too, and reports RESULT_BACK to
                // this screen's caller.
                case ActivityResults.RESULT_NOW:
                    setResult(ActivityResults.RESULT_BACK, null);
                    finish();
                    break;
            }
        }
    }

    /**
     * Passes the podcast's description lines and next-screen URL as extras, opens the episode
     * screen, logs an analytics event and closes the picker.
     */
    private void openPodastActivity(MultistationItem storedStation) {
        Intent intentPodcastEpisode = new Intent();
        intentPodcastEpisode.putExtra("isVideo", false);
        intentPodcastEpisode.putExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", storedStation.get_podcastLine3());
        intentPodcastEpisode.putExtra("EXTRA_PODCAST_DESCRIPTION", storedStation.get_podcastLine2());
        intentPodcastEpisode.putExtra("SHARED_NEXT_SCREEN_URL", storedStation.get_podcastNextScreenUrl());
        intentPodcastEpisode.setClass(MultistationActivity.this, PodcastEpisodeActivity.class);
        intentPodcastEpisode.setPackage(getPackageName());
        MirabexAppUtils.openActivity(MultistationActivity.this, PodcastEpisodeActivity.class, intentPodcastEpisode);
        GoogleAnalytics.sendEvent(this, "podcasts_android");
        // Finishing here means back from the episode screen does not return to the picker.
        finish();
    }

    /**
     * Stops the pulse loop and clears pending indicator callbacks before releasing the helper, so
     * no queued tick touches the drawable after teardown.
     */
    @Override
    protected void onDestroy() {
        // Clearing the flag first means a tick that still runs will not reschedule itself.
        needContinueIndicatorAnimation = false;
        // Passing null removes every callback and message queued on this handler.
        activityIndicatorHandler.removeCallbacksAndMessages(null);
        if (indicatorImageView != null) {
            indicatorImageView.setBackgroundDrawable(null);
        }

        // Guarded because the helper only exists once the load callback has succeeded.
        if (loaderHelper != null) {
            loaderHelper.dispose();
            loaderHelper = null;
        }

        super.onDestroy();
    }

    /**
     * The result must be set before super.onBackPressed finishes the activity so the caller
     * receives RESULT_BACK.
     */
    @Override
    public void onBackPressed() {
        setResult(ActivityResults.RESULT_BACK, null);
        super.onBackPressed();
    }

    /**
     * Cancels pending podcast image loads on every pause; the progress dialog is dismissed only
     * when the screen is actually finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        atlasCache.cancelAll();

        // When the pause does not end the activity, the dialog is left open so it still shows on
        // resume.
        if (isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any key press restarts the autoclose countdown before the event is handled as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs the follow-up on the handler's thread; the image and URL arguments are not used.
     */
    StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {
        @Override
        public void onComplete(Object image, String url) {
            // Call this post in handler for UI updates
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loaderHelper.getStationProfile();
                }
            });
        }
    };

}
