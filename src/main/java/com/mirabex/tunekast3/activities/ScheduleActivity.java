/*
 * Shows a station's weekly program schedule in a ScheduleLineView, one day at a time, in either a
 * station-time version fetched from the screen's URL or a local-time version fetched with the
 * device location and the current time. Each version is converted once by initializeSchedule into
 * seven day lists and kept, so switching back to a loaded version redraws without a request. Every
 * switch or request takes a new id from getNextRequestId, and network callbacks act only while
 * their id is still current, so earlier replies are dropped. The mode string currentTypeOfSchedule
 * decides which cached version is drawn and which one a reply fills. A layered cross-fade
 * indicator runs while a fetch is pending.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.views.ScheduleLineView;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Supplies the base ad activity with its banner place, container and request properties through
 * the overrides below.
 */
public class ScheduleActivity extends BaseAdActivity {
    /**
     * Besides null, this and TYPE_LOCAL_TIME are the only values currentTypeOfSchedule takes.
     */
    private static final String TYPE_STATION_TIME = "stationTime";
    private static final String TYPE_LOCAL_TIME = "localTime";
    /**
     * Bounds every day index to 0..6; this is used by the button clamping, the click listener and
     * the conversion loop in initializeSchedule.
     */
    private static final int DAYS_IN_WEEK = 7;
    private Context context;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * Both are read from intent extras in onCreate, and url is the address used by both the
     * station and the local schedule requests.
     */
    private String title;
    private String url;
    /**
     * Set to null by the back button, onBackPressed and onDestroy; with null,
     * showStationTimeSchedule and the local button do nothing, and a null location result shows no
     * dialog.
     */
    private String currentTypeOfSchedule;

    /**
     * Compares the text case-insensitively with the localized day names, giving Monday 0 through
     * Sunday 6, the same order checkDayButton uses; any other text, including null, gives -1.
     */
    private int dayToInt(String day) {
        int number = -1;
        if (getString(R.string.day_monday).equalsIgnoreCase(day)) {
            number = 0;
        } else if (getString(R.string.day_tuesday).equalsIgnoreCase(day)) {
            number = 1;
        } else if (getString(R.string.day_wednesday).equalsIgnoreCase(day)) {
            number = 2;
        } else if (getString(R.string.day_thursday).equalsIgnoreCase(day)) {
            number = 3;
        } else if (getString(R.string.day_friday).equalsIgnoreCase(day)) {
            number = 4;
        } else if (getString(R.string.day_saturday).equalsIgnoreCase(day)) {
            number = 5;
        } else if (getString(R.string.day_sunday).equalsIgnoreCase(day)) {
            number = 6;
        }
        return number;
    }

    @InjectView(R.id.schedule_day_bar)
    private RelativeLayout scheduleDayBar;

    @InjectView(R.id.schedule_layout)
    private ViewGroup scheduleLayout;
    @InjectView(R.id.schedule_line_view)
    private ScheduleLineView scheduleLineView;
    @InjectView(R.id.header_back_button)
    private ImageView backButton;
    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;
    @InjectView(R.id.schedule_local_time)
    private RadioButton localTimeButton;
    @InjectView(R.id.schedule_station_time)
    private RadioButton stationTimeButton;
    @InjectView(R.id.schedule_day_monday)
    private RadioButton dayMondayButton;
    @InjectView(R.id.schedule_day_tuesday)
    private RadioButton dayTuesdayButton;
    @InjectView(R.id.schedule_day_wednesday)
    private RadioButton dayWednesdayButton;
    @InjectView(R.id.schedule_day_thursday)
    private RadioButton dayThursdayButton;
    @InjectView(R.id.schedule_day_friday)
    private RadioButton dayFridayButton;
    @InjectView(R.id.schedule_day_saturday)
    private RadioButton daySaturdayButton;
    @InjectView(R.id.schedule_day_sunday)
    private RadioButton daySundayButton;

    /**
     * Index of the shown day, with 0 for the Monday button. Posted runnables read it when they
     * run, so they use a day picked after they were posted.
     */
    private int currentDay;

    private String[] daysOfWeek;

    /**
     * Starts at -1 in onCreate, so the first id handed out is 0.
     */
    private int lastRequestId;
    /**
     * Each cache stays null until the first successful reply for its mode and is then kept for the
     * life of the activity.
     */
    private List<List<ScheduleLineView.ScheduleItem>> stationTimeSchedule = null;
    private List<List<ScheduleLineView.ScheduleItem>> localTimeSchedule = null;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;
    /**
     * Cleared by hideLoadingImage; the indicator runnable checks it on each tick and stops
     * rescheduling itself once it is false.
     */
    private boolean needContinueIndicatorAnimation = false;
    private LayerDrawable indicatorAnimation;
    private final Handler activityIndicatorHandler = new Handler();
    /**
     * Index of the next indicator layer to fade in; it equals the layer count once all layers have
     * faded.
     */
    private int transitionDrawableCount = 0;
    /**
     * Each tick cross-fades one more layer over 500 ms and reschedules itself 700 ms later. With 3
     * layers, ticks at 0, 700 and 1400 ms fade layers 0, 1 and 2. The tick at 2100 ms reverses
     * them all, and the next cycle starts 1500 ms after that.
     */
    private Runnable activityIndicatorRunnable = new Runnable() {
        @Override
        public void run() {
            if (needContinueIndicatorAnimation) {
                // All layers are reversed at once: the last layer over 1000 ms and the others
                // instantly, so only the top layer visibly fades back.
                if (transitionDrawableCount == indicatorAnimation.getNumberOfLayers()) {
                    // reset animation
                    for (int i = 0; i < indicatorAnimation.getNumberOfLayers(); ++i) {
                        ((TransitionDrawable) indicatorAnimation.getDrawable(i)).reverseTransition(
                                i == indicatorAnimation.getNumberOfLayers() - 1 ? 1000 : 0
                        );
                    }
                    transitionDrawableCount = 0;
                } else {
                    ((TransitionDrawable) indicatorAnimation.getDrawable(
                            transitionDrawableCount
                    )).setCrossFadeEnabled(true);
                    ((TransitionDrawable) indicatorAnimation.getDrawable(
                            transitionDrawableCount
                    )).startTransition(500);
                    ++transitionDrawableCount;
                }
                // A 1500 ms pause follows a reset (count back to 0), which lets the reverse fade
                // finish before the cycle repeats; otherwise the next step comes after 700 ms.
                activityIndicatorHandler.postDelayed(
                        activityIndicatorRunnable,
                        transitionDrawableCount == 0 ? 1500 : 700
                );
            }
        }
    };

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerConteiner;
    /**
     * Created near the end of onCreate; until then getAdView returns null.
     */
    private AdManager.AdBannerPlace adPlace;

    /**
     * Ensures the analytics screen name is sent only for the first successful station reply of
     * this activity instance.
     */
    private boolean firstRequestOfSchedule = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_activity);

        // The header may be missing from the layout, so its height is scaled only when it is
        // found.
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header_layout);

        if (header != null) {
            uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, header);
        }

        daysOfWeek = getResources().getStringArray(R.array.days_of_week);

        Intent intent = getIntent();
        this.title = intent.getStringExtra("nxt_scrn_title");
        this.url = intent.getStringExtra("nxt_scrn_url");

        headerTitleTextView.setText(title);

        this.context = this;
        // With -1, the first request gets id 0; day 0 makes Monday the first day shown.
        this.lastRequestId = -1;
        this.currentDay = 0;

        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Clearing the mode first makes location results that arrive after closing fall
                // into the no-op branch of showStationTimeSchedule.
                currentTypeOfSchedule = null;
                finish();
            }
        });

        // first schedule, which will be shown after opening Schedule Activity will be station time schedule
        currentTypeOfSchedule = TYPE_LOCAL_TIME;
        // The mode is set to local first because showStationTimeSchedule does nothing while the
        // mode is null or station; this way the first call always fetches the station schedule.
        showStationTimeSchedule();

        checkDayButton(currentDay);
        localTimeButton.setChecked(false);
        stationTimeButton.setChecked(true);

        // All seven buttons share one listener, which tells the days apart by each view's tag.
        this.dayMondayButton.setOnClickListener(onDayClicked);
        this.dayTuesdayButton.setOnClickListener(onDayClicked);
        this.dayWednesdayButton.setOnClickListener(onDayClicked);
        this.dayThursdayButton.setOnClickListener(onDayClicked);
        this.dayFridayButton.setOnClickListener(onDayClicked);
        this.daySaturdayButton.setOnClickListener(onDayClicked);
        this.daySundayButton.setOnClickListener(onDayClicked);

        stationTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStationTimeSchedule();
            }
        });

        localTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only when switching from station mode; a repeated tap on the local button,
                // or any tap after the mode was cleared, is ignored.
                if (currentTypeOfSchedule != null && currentTypeOfSchedule.equals(TYPE_STATION_TIME)) {
                    GoogleAnalytics.sendEvent(ScheduleActivity.this, "scheduleLocal_android");
                    // show local time schedule only if station time schedule is shown now (current day is ignored)
                    currentTypeOfSchedule = TYPE_LOCAL_TIME;

                    localTimeButton.setChecked(true);
                    stationTimeButton.setChecked(false);
                    // Stops any indicator left over from a station fetch that is still pending.
                    hideLoadingImage();
                    // show schedule only if it was received
                    // this lets us to avoid server requests
                    if (localTimeSchedule != null) {
                        // Taking a new id makes a station reply that is still in flight fail its
                        // id check, so it cannot redraw over the cached local schedule.
                        getNextRequestId();
                        handlerWrapper.post(new Runnable() {
                            public void run() {
                                scheduleLineView.setSchedule(localTimeSchedule.get(currentDay));
                            }
                        });
                    } else {
                        // get user location and send request for local time schedule for station
                        locationProvider.getLastLocation(ScheduleActivity.this,
                                null,
                                getString(R.string.use_your_current_location_message),
                                true,
                                new RunnableWithParams<LocationProvider.RequestResult>() {
                                    public void run() {
                                        // If location is denied or disabled, the screen falls back
                                        // silently; if it failed, a message is shown first; only
                                        // RESULT_OK goes on to request. The fallback works because
                                        // the mode is already local, so showStationTimeSchedule
                                        // passes its guard.
                                        switch (getParam().result)
                                        {
                                            case LocationProvider.RESULT_DENIED:
                                            {
                                                showStationTimeSchedule();
                                            }
                                            break;
                                            case LocationProvider.RESULT_DISABLED:
                                            {
                                                showStationTimeSchedule();
                                            }
                                            break;
                                            case LocationProvider.RESULT_OK:
                                            {
                                                // The id is taken only once a location is available,
                                                // so earlier replies are dropped from this point on.
                                                final int requestId = getNextRequestId();

                                                // get last received location
                                                showLoadingImage();
                                                final LocationPair location = getParam().location;
                                                handlerWrapper.post(new Runnable() {
                                                    public void run() {
                                                        // A null location shows the problem dialog and falls
                                                        // back only if the user is still in local mode; if
                                                        // they switched back or left, nothing happens.
                                                        if (location != null) {
                                                            requestScheduleForLocalTime(location.getLon(), location.getLat(), requestId);
                                                        } else if (currentTypeOfSchedule != null && TYPE_LOCAL_TIME.equals(currentTypeOfSchedule)) {
                                                            hideLoadingImage();
                                                            DialogUtils.showMessageBox(ScheduleActivity.this,
                                                                    getString(R.string.gps_get_location_problems));
                                                            showStationTimeSchedule();
                                                        }
                                                    }
                                                });
                                            }
                                            break;
                                            case LocationProvider.RESULT_FAILED:
                                            {
                                                DialogUtils.showMessageBox(ScheduleActivity.this,
                                                        getString(R.string.gps_get_location_problems));
                                                showStationTimeSchedule();
                                            }
                                            break;
                                        }
                                    }
                                });
                    }
                }
            }
        });

        // Registers the banner place for this screen in adBannerConteiner; getAdView hands out its
        // wrapper afterwards.
        adPlace = adBannerRequestController.createPlace("schedule", "banner", this, adBannerConteiner);

        // All tinted controls take the same color resource, and the banner is set up after the
        // place exists.
        setUiColors(getResources().getColor(R.color.color_songinfo_titles));
        initializeAdBanner();
    }

    /**
     * Builds a new selector on each call, combining the two tab drawables tinted with the given
     * color.
     */
    private Drawable getColoredDrawable(int color) {
        return ColorChanger.buildButtonSelectorDrawable(this,
                R.drawable.center_tab_red_selected_drawable,
                R.drawable.center_tab_white_non_selected_drawable,
                color);
    }

    /**
     * Tints the day bar, the seven day tabs, both time-mode tabs with their text colors, and the
     * schedule dots with one color.
     */
    private void setUiColors(int color) {
        scheduleDayBar.setBackgroundColor(color);

        // Each tab gets a separate drawable from its own call, so no drawable instance is shared
        // between views.
        dayMondayButton.setBackgroundDrawable(getColoredDrawable(color));
        dayTuesdayButton.setBackgroundDrawable(getColoredDrawable(color));
        dayWednesdayButton.setBackgroundDrawable(getColoredDrawable(color));
        dayThursdayButton.setBackgroundDrawable(getColoredDrawable(color));
        dayFridayButton.setBackgroundDrawable(getColoredDrawable(color));
        daySaturdayButton.setBackgroundDrawable(getColoredDrawable(color));
        daySundayButton.setBackgroundDrawable(getColoredDrawable(color));

        // The local and station tabs are built separately from the same resources, so each also
        // has its own drawable and color list.
        Drawable localBtnDrawable = ColorChanger.buildStrokedButtonSelectorDrawable(this,
                R.drawable.single_tab_red_selected_drawable,
                R.drawable.single_tab_red_non_selected_drawable,
                color);
        ColorStateList localBtnTextColors = ColorChanger.buildTextColorSelector(this,
                R.color.color_white,
                color);

        localTimeButton.setBackgroundDrawable(localBtnDrawable);
        localTimeButton.setTextColor(localBtnTextColors);

        Drawable stationBtnDrawable = ColorChanger.buildStrokedButtonSelectorDrawable(this,
                R.drawable.single_tab_red_selected_drawable,
                R.drawable.single_tab_red_non_selected_drawable,
                color);
        ColorStateList stationBtnTextColors = ColorChanger.buildTextColorSelector(this,
                R.color.color_white,
                color);

        stationTimeButton.setBackgroundDrawable(stationBtnDrawable);
        stationTimeButton.setTextColor(stationBtnTextColors);

        scheduleLineView.setDotColor(color);
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        // Returns null before the place is created in onCreate.
        return (adPlace != null) ? adPlace.getWrapper() : null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerConteiner;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // Reads the ad properties stored as JSON under a fixed preferences key, and passes on
        // whatever the storage returns.
        return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
    }

    /**
     * An out-of-range index is treated as Monday; for example, 9 checks only the Monday button,
     * and each button is checked only when its index matches.
     */
    private void checkDayButton(int dayNumber) {
        if (dayNumber < 0 || dayNumber >= DAYS_IN_WEEK) {
            dayNumber = 0;
        }
        dayMondayButton.setChecked((dayNumber == 0));
        dayTuesdayButton.setChecked((dayNumber == 1));
        dayWednesdayButton.setChecked((dayNumber == 2));
        dayThursdayButton.setChecked((dayNumber == 3));
        dayFridayButton.setChecked((dayNumber == 4));
        daySaturdayButton.setChecked((dayNumber == 5));
        daySundayButton.setChecked((dayNumber == 6));
    }

    private final View.OnClickListener onDayClicked = new View.OnClickListener() {

        public void onClick(View v) {
            // A day is read from the view's tag, which is parsed as a String: "3" gives Thursday,
            // while "x", "8" or a missing tag give 0, which is Monday.
            int pressedDay = 0;
            if (v.getTag() != null) {
                try {
                    pressedDay = Integer.valueOf((String) v.getTag());
                } catch (NumberFormatException e) {
                    pressedDay = 0;
                }
                if (pressedDay < 0 || pressedDay >= DAYS_IN_WEEK) {
                    pressedDay = 0;
                }
            }
            // Tapping the day already shown does nothing, so the view is not redrawn.
            if (currentDay != pressedDay) {
                currentDay = pressedDay;
                checkDayButton(currentDay);
                showScheduleForDay(currentDay);
            }
        }
    };

    /**
     * Synchronized on the activity so ids stay unique and ordered across callback threads; each
     * call makes every earlier id stale.
     */
    private synchronized int getNextRequestId() {
        return ++lastRequestId;
    }

    private synchronized int getCurrentRequestId() {
        return lastRequestId;
    }

    private void showStationTimeSchedule() {
        // Acts only when leaving local mode or at start-up; in station mode or after the mode is
        // cleared, this returns without doing anything.
        if (currentTypeOfSchedule != null && !currentTypeOfSchedule.equals(TYPE_STATION_TIME)) {
            hideLoadingImage();
            GoogleAnalytics.sendEvent(this, "scheduleStation_android");
            // show station time schedule only if it isn't shown now (current day is ignored)
            localTimeButton.setChecked(false);
            stationTimeButton.setChecked(true);
            currentTypeOfSchedule = TYPE_STATION_TIME;
            if (stationTimeSchedule != null) {
                // replies of earlier requests are no longer expected
                getNextRequestId();
                handlerWrapper.post(new Runnable() {
                    public void run() {
                        scheduleLineView.setSchedule(stationTimeSchedule.get(currentDay));
                    }
                });
            }
            else {
                // With no cached copy, the indicator is shown and a fetch starts under a fresh id.
                showLoadingImage();
                requestStationTimeSchedule(getNextRequestId());
            }
        }
    }

    private void requestStationTimeSchedule(final int requestId) {
        // The callbacks are handed handlerWrapper, and each one first checks that its id is still
        // the latest before touching the UI.
        mirabexHttpUtils.getSchedule(url, handlerWrapper, new DataCallback<Schedule>() {

            public void onTimeout(SocketTimeoutException exception) {
                if (requestId == getCurrentRequestId()) {
                    hideLoadingImage();
                    LogFactory.get().e(ScheduleActivity.class,"Timeout Exception");
                }
            }

            public void onReady(Schedule result) {
                if (requestId == getCurrentRequestId()) {
                    // The reply is converted and stored by the current mode; drawing is then
                    // posted so it uses the day picked at run time.
                    initializeSchedule(result);
                    if (stationTimeSchedule != null)
                    {
                        handlerWrapper.post(new Runnable() {
                            public void run() {
                                scheduleLineView.setSchedule(stationTimeSchedule.get(currentDay));
                            }
                        });
                    }
                    hideLoadingImage();

                    // Only the first successful station reply reports the page name from the
                    // result as the screen name.
                    if (firstRequestOfSchedule) {
                        firstRequestOfSchedule = false;
                        GoogleAnalytics.sendScreenName(ScheduleActivity.this, result.getPageName());
                    }
                }
            }

            public void onError(Exception exception) {
                if (requestId == getCurrentRequestId()) {
                    hideLoadingImage();
                    LogFactory.get().e(ScheduleActivity.class, "OnError");
                }
            }
        });
    }

    /**
     * Same flow as the station request, but the location and the current time are sent, and the
     * result fills the local cache.
     */
    private void requestScheduleForLocalTime(final String lon, final String lat, final int requestId) {
        // Seconds since the epoch as decimal text: 12345678 ms becomes "12345".
        final String localTime = Long.toString(System.currentTimeMillis() / 1000);
        mirabexHttpUtils.getLocalSchedule(url, lon, lat, localTime, handlerWrapper, new DataCallback<Schedule>() {

            public void onTimeout(SocketTimeoutException exception) {
                if (requestId == getCurrentRequestId()) {
                    hideLoadingImage();
                    LogFactory.get().e(ScheduleActivity.class, "Timeout Exception");
                }
            }

            public void onReady(Schedule result) {
                if (requestId == getCurrentRequestId()) {
                    initializeSchedule(result);
                    if (localTimeSchedule != null)
                    {
                        handlerWrapper.post(new Runnable() {
                            public void run() {
                                scheduleLineView.setSchedule(localTimeSchedule.get(currentDay));
                            }
                        });
                    }
                    hideLoadingImage();
                }
            }

            public void onError(Exception exception) {
                if (requestId == getCurrentRequestId()) {
                    hideLoadingImage();
                    LogFactory.get().e(ScheduleActivity.class, "OnError");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The auto-close timer is started each time the screen comes to the foreground.
        autoCloseController.startTimer();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The timer is reset before normal dispatch, so every key press counts as activity, even
        // one a child view consumes.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch likewise resets the timer before it is dispatched.
        autoCloseController.reset();
        return super.dispatchTouchEvent(event);
    }

    public void onBackPressed() {
        // Clearing the mode before the activity closes turns later mode switches and null-location
        // dialogs into no-ops.
        currentTypeOfSchedule = null;
        super.onBackPressed();
    }

    /**
     * Local mode picks the local cache, and any other value, including null, picks the station
     * cache; either may still be null.
     */
    private List<List<ScheduleLineView.ScheduleItem>> getCurrentSchedule() {
        if (currentTypeOfSchedule != null && currentTypeOfSchedule.equals(TYPE_LOCAL_TIME)) {
            return localTimeSchedule;
        } else {
            return stationTimeSchedule;
        }
    }

    /**
     * Reads the first seven day entries of the reply and copies each item's start, end and show
     * name. A day with no items gets a single placeholder whose start and end times are blank.
     */
    private void initializeSchedule(Schedule schedule) {
        List<List<ScheduleLineView.ScheduleItem>> scheduleList = new ArrayList<List<ScheduleLineView.ScheduleItem>>();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            List<ScheduleItem> scheduleItems = schedule.getScheduleByDaysList()[i].getScheduleItems();
            List<ScheduleLineView.ScheduleItem> scheduleItemsList = new ArrayList<ScheduleLineView.ScheduleItem>();
            if (scheduleItems.size() > 0) {
                for (int j = 0; j < scheduleItems.size(); j++) {
                    scheduleItemsList.add(new ScheduleLineView.ScheduleItem(
                            scheduleItems.get(j).getStartTime(),
                            scheduleItems.get(j).getEndTime(),
                            scheduleItems.get(j).getShowName()));
                }
            } else {
                // set item with text message that no schedule is available for this day
                scheduleItemsList.add(new ScheduleLineView.ScheduleItem(
                                "",
                                "",
                                getString(R.string.schedule_message_not_available)));
            }
            scheduleList.add(scheduleItemsList);
        }
        // The result is filed by the mode active when the reply arrives, not by which request
        // produced it.
        if (currentTypeOfSchedule != null && TYPE_LOCAL_TIME.equals(currentTypeOfSchedule))
        {
            localTimeSchedule = scheduleList;
        } else {
            stationTimeSchedule = scheduleList;
        }
    }

    /**
     * Draws at once, without posting. If the selected version is not loaded yet this does nothing,
     * and the pending reply later draws currentDay.
     */
    private void showScheduleForDay(int numberOfDay) {
        if (numberOfDay < 0 || numberOfDay >= DAYS_IN_WEEK) {
            numberOfDay = 0;
        }
        List<List<ScheduleLineView.ScheduleItem>> currentSchedule = getCurrentSchedule();
        if (currentSchedule != null) {
            scheduleLineView.setSchedule(currentSchedule.get(numberOfDay));
        }
    }

    /**
     * The indicator is shown and its background reloaded at once, but cycling starts only after
     * 1000 ms; if it is hidden before then, the first tick sees the flag cleared and stops.
     */
    private void showLoadingImage() {
        handlerWrapper.post(new Runnable() {
            public void run() {
                indicatorImageView.setVisibility(View.VISIBLE);
                indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
                indicatorAnimation = (LayerDrawable) indicatorImageView.getBackground();
                needContinueIndicatorAnimation = true;
                indicatorImageView.postDelayed(new Runnable() {
                    public void run() {
                        if (indicatorAnimation != null) {
                            activityIndicatorHandler.postDelayed(new Runnable() {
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
     * The flag is cleared so the indicator runnable ends at its next tick, and the view is removed
     * from layout.
     */
    private void hideLoadingImage() {
        handlerWrapper.post(new Runnable() {
            public void run() {
                needContinueIndicatorAnimation = false;
                indicatorImageView.setVisibility(View.GONE);
            }
        });
    }

    protected void onDestroy() {
        // Clearing the mode makes late location results skip their UI work.
        currentTypeOfSchedule = null;
        super.onDestroy();
    }
}

// This activity will show schedule for radio station
// by default it is station time and can be changed to local (viewers) time
// and current day (which will be shown) is set by default to monday and can be changed by clicking appropriate button
