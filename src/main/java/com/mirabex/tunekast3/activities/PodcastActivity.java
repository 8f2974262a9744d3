/*
 * Shows a list of podcasts or podcast search results fetched from a URL carried in the intent
 * extras, and opens the screen for whichever item the user taps. onLoad or onRestore builds the
 * PodcastActivityState, and onCreate either replays a restored provider or calls loadPodcasts.
 * loadPodcasts tags each HTTP request with a number from requestCounter and hands the result to
 * PodcastListItemProviderDataCallback, which drops any response that is not from the newest
 * request and posts one of the RunnableWithParams fields. Those runnables store lastLoadedPodcast
 * under the activity lock and fill two adapters: the ListView adapter, whose hidden footer row
 * pages in more results, and a two-column RecyclerView adapter. onSave persists the state and the
 * last provider so onRestore can rebuild the screen without a network call.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedFrameLayout;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * Ad-aware activity: it supplies the banner place and container used for ads, and keeps what it
 * needs to rebuild itself in a serializable PodcastActivityState.
 */
public class PodcastActivity extends BaseAdActivity {

    RecyclerView.LayoutManager layoutManager;

    public static final long SEARCH_UPDATE_TEXT_DELAY = 1500;
    /**
     * Retries each image view gets after a null drawable. Starting from 3, a failing image is
     * requested at most four times, 500 ms apart: tries go 3→2, 2→1, 1→0, and then the load is
     * skipped.
     */
    protected static final int MAX_TRIES_COUNT = 3;

    /**
     * Extra key read by PodcastActivityState.fromBundle; a non-empty value replaces the "search"
     * parameter of the URL before the first request.
     */
    public static final String EXTRA_PODCAST_SEARCH_TEXT = "EXTRA_PODCAST_SEARCH_TEXT";
    public static final String EXTRA_PODCAST_NAME = "EXTRA_PODCAST_NAME";
    public static final String EXTRA_PODCAST_DESCRIPTION = "EXTRA_PODCAST_DESCRIPTION";
    public static final String EXTRA_PODCAST_ADDITONAL_DESCRIPTION = "EXTRA_PODCAST_ADDITONAL_DESCRIPTION";

    @InjectView(R.id.podcast_listview)
    private ListView podcastListView;
    @InjectView(R.id.podcast_layout)
    private RelativeLayout podcastLayout;
    @InjectView(R.id.header_back_button_area)
    private View buttonArea;
    @InjectView(R.id.header_back_button)
    private ImageView headerBackButton;

    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;

    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;

    @Inject
    private ParserFactory parserFactory;

    /**
     * Image cache for list thumbnails. Pending loads are cancelled in onPause and the cache is
     * reactivated in onResume.
     */
    @Inject
    @Named("podcasts_playlist")
    private AtlasCache atlasCache;

    /**
     * Built once in onCreate and shared by every ListViewHolder as the rounded white background
     * behind a thumbnail.
     */
    private Drawable imageBackgroundDrawable;
    private float cornerRadius;

    @Inject
    private DataManager dataManager;
    /**
     * Each loadPodcasts call takes the next number. A callback applies its result only if its
     * number still equals the current value. For example, if requests 1 and 2 are both in flight,
     * the reply to 1 is ignored once 2 has been issued, even if it arrives last.
     */
    private AtomicInteger requestCounter = new AtomicInteger();

    /**
     * List adapter
     */
    private PodcastListAdapter listAdapter;
    private RelativeLayout adMarvelContainer;
    /**
     * Set by onLoad from the intent or by onRestore from persistence; onCreate reads it, so one of
     * them must have run first.
     */
    private PodcastActivityState state;
    /**
     * Created in onCreate; until then getAdView returns null.
     */
    private AdManager.AdBannerPlace bannerPlace;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RoboGuice fills the @InjectView fields when the content view is set, so those fields are
        // used only after this call.
        setContentView(R.layout.podcast_activity);

        titleTextView.setText(state.getTitle());
        titleTextView.setTypeface(getUiManager().getCustomFont(0).getTypeface(),
                Typeface.NORMAL);

        headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        expandTouchArea(buttonArea, headerBackButton);

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header_layout);

        if (headerLayout != null) {

            uiCalculations
                    .calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, headerLayout);

        }


        // The radius is read once so the shared background drawable and every list row use the
        // same corner size.
        cornerRadius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);
        imageBackgroundDrawable = ColorChanger
                .buildRoundedDrawable(this, this.cornerRadius, Color.WHITE,
                        true, true, true, true);

        // Created before the first load because, on the restore path, firstRequestRunnable runs
        // synchronously and writes into this adapter.
        mAdapter = new PodcatsActivityRecyclerAdapter();

        // A restored provider is replayed without any network call. Otherwise the first page is
        // requested, with the search text put into the URL's "search" parameter when it is not
        // empty.
        if (lastLoadedPodcast != null) {
            firstRequestRunnable.setParam(lastLoadedPodcast);
            firstRequestRunnable.run();
        } else {
            loadPodcasts(TextUtils.isEmpty(state.getSearchText()) ? state.getUrl()
                    : MirabexHttpUtils.replaceParameter(state.getUrl(), "search", state.getSearchText()), firstRequestRunnable);
        }

        // Runs after the first update on the restore path; ArrayAdapter keeps its items, so
        // attaching it afterwards still shows them.
        setupList();

        bannerPlace = adBannerRequestController.createPlace("podcast", "banner", this, getAdBannerContainer());


        // The RecyclerView is bound to mAdapter, which shows the same items as the ListView, two
        // per row.
        recyclerView = (RecyclerView) findViewById(R.id.podcast_recycler_view);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        recyclerView.setAdapter(mAdapter);

    }

    RecyclerView recyclerView;
    PodcatsActivityRecyclerAdapter mAdapter;

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        // Null until onCreate has created the banner place.
        return bannerPlace != null ? bannerPlace.getWrapper() : null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

    @Override
    protected void onPause() {
        // Stops image loads while the screen is hidden; onResume reactivates the cache.
        atlasCache.cancelAll();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        atlasCache.activate();
        // Rebinding the rows makes getView request their thumbnails again, including loads
        // cancelled in onPause.
        if (podcastListView.getAdapter() != null) {
            ((ArrayAdapter<PodcastListItem>) podcastListView.getAdapter()).notifyDataSetChanged();
        }

        // The auto-close timer runs while the screen is in front, and any key or touch input
        // resets it.
        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSave() {
        super.onSave();
        PodcastListItemProvider lastProvider ;
        // The provider is read under the same lock the request runnables hold while writing it, so
        // a page delivered during save is not half-seen.
        synchronized (this) {
            lastProvider = lastLoadedPodcast;
        }

        // The provider is stored by its concrete type, and its simple class name is recorded so
        // onRestore knows which type to read back. Any other type is not backed up, and the
        // previously recorded name stays as it was.
        if (lastProvider instanceof Podcast) {
            storageDAO.backupData(Podcast.class, (Podcast)lastProvider);
            state.setDataProviderClassName(Podcast.class.getSimpleName());
        } else if (lastProvider instanceof PodcastSearchResult) {
            storageDAO
                    .backupData(PodcastSearchResult.class, (PodcastSearchResult)lastProvider);
            state.setDataProviderClassName(PodcastSearchResult.class.getSimpleName());
        }

        // The state is persisted last, after the provider class name has been set in it.
        storageDAO.backupSerializableToPersistence(state);
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // fromBundle sets the provider class name to Podcast by default; onSave overwrites it
        // later.
        state = new PodcastActivityState();
        state.fromBundle(getIntent().getExtras());

        listAdapter = new PodcastListAdapter();

    }

    @Override
    protected void onRestore() {
        super.onRestart();
        // onRestore is the alternative to onLoad: it rebuilds the state and provider from
        // persistence instead of from the intent extras.
        state = storageDAO.restoreSerialazableFromPersistence(PodcastActivityState.class);

        // The stored name is matched case-insensitively. If it matches neither type,
        // lastLoadedPodcast stays null and onCreate falls back to loading from the stored URL.
        if (Podcast.class.getSimpleName().equalsIgnoreCase(state.getDataProviderClassName())) {
            lastLoadedPodcast = storageDAO.restoreData(Podcast.class);
        } else if (PodcastSearchResult.class.getSimpleName().equalsIgnoreCase(state.getDataProviderClassName())) {
            lastLoadedPodcast = storageDAO.restoreData(PodcastSearchResult.class);
        }

        listAdapter = new PodcastListAdapter();


    }

    private void loadPodcasts(String url,
                              RunnableWithParams<PodcastListItemProvider> onSuccess) {

        // The indicator is hidden only by the callback of the newest request, so it stays visible
        // while a later request is still pending.
        showIndicator(indicatorImageView);
        indicatorImageLayout.setVisibility(View.VISIBLE);

        makeTransparentListOnMotorola(podcastListView);

        // The request's number is captured here and compared against the counter when the reply
        // arrives.
        int requestId = requestCounter.incrementAndGet();

        mirabexHttpUtils.getPodcast(url, handlerWrapper,
                (DataCallback) new PodcastListItemProviderDataCallback(requestId, onSuccess));
    }

    /**
     * Handles the first page, either fetched or restored. A page with exactly one item skips the
     * list: that item is opened and this screen finishes. Otherwise the ad banner starts, both
     * adapters are replaced with the page's items, and the page name is sent to analytics.
     */
    private RunnableWithParams<PodcastListItemProvider> firstRequestRunnable = new RunnableWithParams<PodcastListItemProvider>() {
        @Override
        public void run() {
            synchronized (PodcastActivity.this) {
                lastLoadedPodcast = getParam();
            }

            if (getParam() != null && getParam().listGetItems() != null && getParam().listGetItems().size() == 1) {
                podcastsListItemClick(getParam().listGetItems().get(0));
                finish();
            } else {
                initializeAdBanner();
                startAdBannerTimer(0);
                listAdapter.updateList(true, getParam());
                mAdapter.updateList(true, getParam());
                GoogleAnalytics.sendScreenName(PodcastActivity.this, getParam().listPageName());
            }

        }
    };

    private RunnableWithParams<PodcastListItemProvider> nonFirstRequestRunnable = new RunnableWithParams<PodcastListItemProvider>() {
        @Override
        public void run() {
            synchronized (PodcastActivity.this) {
                lastLoadedPodcast = getParam();
            }

            listAdapter.updateList(true, getParam());
            mAdapter.updateList(true, getParam());
        }
    };

    /**
     * Handles a later page. The new page is passed to the stored provider's listCopy under the
     * lock, and its items are appended to both adapters without clearing them.
     */
    private RunnableWithParams<PodcastListItemProvider> loadNextRequestRunnable = new RunnableWithParams<PodcastListItemProvider>() {
        @Override
        public void run() {
            synchronized (PodcastActivity.this) {
                lastLoadedPodcast.listCopy(getParam());
            }

            listAdapter.updateList(false, getParam());
            mAdapter.updateList(false, getParam());
        }
    };

    /**
     * Guarded by the activity's monitor in the runnables and in onSave. It is null until the first
     * page arrives or onRestore reads it back.
     */
    private PodcastListItemProvider lastLoadedPodcast;

    private void setupList() {
        // The adapter already exists from onLoad or onRestore, so attaching it here shows whatever
        // has been loaded so far.
        podcastListView.setScrollingCacheEnabled(false);
        podcastListView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        podcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                PodcastListItem podcast = (PodcastListItem) parent.getItemAtPosition(position);
                podcastsListItemClick(podcast);

            }
        });

    }


    /**
     * Null items are ignored. The item fills the extras itself and chooses the target activity
     * from the state's video flag, and the intent is limited to this app's package.
     */
    private void podcastsListItemClick(PodcastListItem podcast) {
        if (podcast != null) {
            Bundle bundle = new Bundle();

            podcast.setupBundle(parserFactory, bundle, state.isVideo());

            Intent intent = new Intent();
            intent.putExtras(bundle);

            intent.setClass(this, podcast.getActivityClass(state.isVideo()));
            intent.setPackage(getPackageName());

            MirabexAppUtils.openActivity(this, podcast.getActivityClass(state.isVideo()), intent);
        }
    }

    /**
     * Cached in each row's tag by getView so recycled rows skip findViewById. Its constructor
     * applies the shared corner radius and background drawable to the thumbnail.
     */
    private static class ListViewHolder {
        public RoundedImageView podcastImageView;
        public TextView lineName;
        public AutoEllipsizedTextView lineDescription;

        public ListViewHolder(View v, float cornersRadius, Drawable drawable) {
            this.podcastImageView = (RoundedImageView) v
                    .findViewById(R.id.podcast_imageview);
            this.podcastImageView
                    .setCornersEnabled(true, true, true, true);
            this.podcastImageView.setRadius(cornersRadius);
            this.podcastImageView.setBackgroundDrawable(drawable);
            this.lineName = (TextView) v.findViewById(R.id.podcast_title_textview);
            this.lineDescription = (AutoEllipsizedTextView) v.findViewById(R.id.podcast_desc_textview);
        }

    }

    /**
     * ListView adapter. When more pages exist it reports one extra, hidden row, and binding that
     * row starts the load of the next page.
     */
    private class PodcastListAdapter extends ArrayAdapter<PodcastListItem> {

        private int imageWidth;
        private String nextListUrl;
        /**
         * Source of the per-bind tokens loadImage stamps on image views.
         */
        private Random random = new Random(System.currentTimeMillis());
        /**
         * Starts true so that no footer row exists before the first page arrives.
         */
        private boolean isItemsListEnd = true;

        public PodcastListAdapter() {
            super(PodcastActivity.this, R.layout.podcast_show, new ArrayList<PodcastListItem>());
            this.imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);
        }

        /**
         * Paging info is taken from every page. needClearList is true for a first page, which
         * replaces the list, and false for a next page, which appends to it.
         */
        public void updateList(boolean needClearList, PodcastListItemProvider podcasts) {
            isItemsListEnd = podcasts.listIsEol();
            nextListUrl = podcasts.listGetNextListUrl();
            if (needClearList)
                clear();

            // ArrayAdapter.addAll exists only from API 11, so older versions add the items one at
            // a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                addAll(podcasts.listGetItems());
            } else {
                for (PodcastListItem news : podcasts.listGetItems()) {
                    add(news);
                }
            }

            notifyDataSetChanged();

        }

        /**
         * Stamps the view with a fresh random token and a full retry budget. If the row is
         * recycled for another item before the image arrives, the view gets a new token, and the
         * old callback sees a mismatch and does nothing.
         */
        private void loadImage(PodcastListItem podcast, final ImageView imageView, Integer width, Integer height) {

            final long randomNumber = random.nextLong();
            imageView.setTag(R.id.random_number, randomNumber);
            imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
            internalLoadImage(podcast, imageView, width, height, randomNumber);
        }

        /**
         * Requests the image by URL and MD5, scaled to the width given (height null), and the
         * result is delivered on handlerWrapper's handler. A null drawable triggers a delayed
         * retry with the same token, so a retry for a view that has since been rebound is also
         * dropped.
         */
        private void internalLoadImage(final PodcastListItem podcast, final ImageView imageView, final Integer width, final Integer height, final long randomNumber) {
            atlasCache.loadOrGetDrawable(
                    podcast.listGetImageUrl(), null, podcast
                            .listGetImageMd5(), width, height, true,
                    null, new AtlasCache.LoadDrawableCallback() {
                        @Override
                        public void loaded(final Drawable icon, Object tag) {

                            // The callback acts only if the view still carries the token this load
                            // was started with.
                            if ((imageView.getTag(R.id.random_number) instanceof Long) && ((Long) imageView.getTag(R.id.random_number)).longValue() == randomNumber) {

                                if (icon != null) {
                                    imageView.setImageDrawable(icon);
                                } else {
                                    LogFactory.get().i(PodcastActivity.class, "Bitmap is not loaded");
                                    boolean reloadAvailable = false;

                                    // A view without a retry budget gets exactly one retry: it is
                                    // marked with 0 tries so the next failure stops.
                                    if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
                                        LogFactory.get().w(PodcastActivity.class, "Left tries not found. Trying only once");
                                        reloadAvailable = true;
                                        imageView.setTag(R.id.left_tries, 0);
                                    } else {
                                        Integer leftTries = (Integer) imageView.getTag(R.id.left_tries);
                                        if (leftTries <= 0) {
                                            LogFactory.get().i(PodcastActivity.class, "Can't load image. Skipping.");
                                        } else {
                                            leftTries--;
                                            imageView.setTag(R.id.left_tries, leftTries);
                                            LogFactory.get().i(PodcastActivity.class, "Left " + leftTries + " tries. Retrying");
                                            reloadAvailable = true;
                                        }
                                    }
                                    if (reloadAvailable) {
                                        // The retry is posted 500 ms later and reuses the same
                                        // token and size.
                                        handlerWrapper.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                internalLoadImage(podcast, imageView, width, height, randomNumber);
                                            }
                                        }, 500);
                                    }


                                }
                            }
                        }
                    },
                    handlerWrapper.getHandler());
        }

        /**
         * Adds the hidden footer row while more pages exist. For example, 20 loaded items on a
         * page that is not the last gives a count of 21, and position 20 is the footer.
         */
        @Override
        public int getCount() {
            int count = super.getCount();
            if (!isItemsListEnd) {
                count += 1;
            }
            return count;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ListViewHolder viewHolder;

            // A new row is inflated, set up and tagged with its holder only once; recycled rows
            // reuse the holder.
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.podcast_show, null);

                v.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                uiManager.setDefaultFontForView(v);

                viewHolder = new ListViewHolder(v, cornerRadius,
                        imageBackgroundDrawable);

                v.setTag(viewHolder);
                VerticalViewAdapter.disableDrawingCaches(v);

                uiCalculations.setup(R.id.podcasts_list_item, v);
                uiCalculations.setup(R.id.podcast_imageview, viewHolder.podcastImageView);
                uiCalculations.setup(R.id.podcast_title_textview, viewHolder.lineName);
                uiCalculations.setup(R.id.podcast_desc_textview, viewHolder.lineDescription);
            } else {
                viewHolder = (ListViewHolder) v.getTag();
            }


            // the extra last row is a hidden footer that triggers loading of the next page
            if (position == getCount() - 1 && !isItemsListEnd) {
                // The footer row stays invisible. Each time it is bound, a new request for
                // nextListUrl starts, and only the newest reply is appended through
                // loadNextRequestRunnable.
                v.setVisibility(View.GONE);


                loadPodcasts(nextListUrl, loadNextRequestRunnable);
            } else {
                v.setVisibility(View.VISIBLE);

                PodcastListItem podcast = getItem(position);

                // Clears the recycled row's previous picture before the new one loads, and scales
                // the new one to podcast_image_width.
                viewHolder.podcastImageView.setImageDrawable(null);
                loadImage(podcast, viewHolder.podcastImageView, this.imageWidth, null);
                viewHolder.lineName.setText(podcast.listGetName());
                viewHolder.lineDescription.setTextWithEllipsizing(podcast.listGetDescription());
            }

            return v;
        }
    }

    /**
     * Carries the request number taken when the request was made. Each outcome is acted on only if
     * that number is still the newest.
     */
    private class PodcastListItemProviderDataCallback implements DataCallback<PodcastListItemProvider> {

        private int startRequestId;
        private RunnableWithParams<PodcastListItemProvider> onSuccess;

        /**
         * @param onSuccess runnable, that should be performed on HTTP request success
         */
        public PodcastListItemProviderDataCallback(int startRequestId, RunnableWithParams<PodcastListItemProvider> onSuccess) {
            this.startRequestId = startRequestId;
            this.onSuccess = onSuccess;
        }


        @Override
        public void onTimeout(SocketTimeoutException e) {
            Log.e(PodcastActivity.class.getSimpleName(), "getPodcast - timeout exception, url:" + state.getUrl(), e);

            // A stale timeout is only logged, so it never hides the indicator of a newer request
            // or shows an error for it.
            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                CustomToast.showToast(PodcastActivity.this, R.string.connection_error);
            }
        }

        @Override
        public void onReady(PodcastListItemProvider obj) {
            // The shared runnable receives the page just before being posted, and the adapters are
            // then updated from the handler rather than from this callback.
            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);

                onSuccess.setParam(obj);
                handlerWrapper.post(onSuccess);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(PodcastActivity.class.getSimpleName(), "getPodcast - error, url:" + state.getUrl(), e);

            // Errors are handled like timeouts: always logged, and shown to the user only for the
            // newest request.
            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                CustomToast.showToast(PodcastActivity.this, R.string.connection_error);
            }
        }
    }

    /**
     * A page of list items plus paging data: the next-page URL and whether this is the last page.
     * onSave handles the Podcast and PodcastSearchResult providers.
     */
    public static interface PodcastListItemProvider {
        public List<? extends PodcastListItem> listGetItems();

        public String listGetNextListUrl();

        public boolean listIsEol();

        public void listCopy(PodcastListItemProvider source);

        public AdRequestProperties listGetAdProperties();

        public String listPageName();
    }

    /**
     * A row that can describe itself (name, description, image) and can fill the extras and choose
     * the activity opened when it is tapped.
     */
    public static interface PodcastListItem {
        public String listGetName();

        public String listGetDescription();

        public String listGetImageMd5();

        public String listGetImageUrl();

        public String listGetImageWidth();

        public String listGetImageHeight();

        public void setupBundle(ParserFactory parserFactory,
                                Bundle bundle, boolean isVideo);


        public Class getActivityClass(boolean isVideo);
    }

    /**
     * Everything the screen needs to rebuild itself. It is filled from intent extras by
     * fromBundle, or read back whole from persistence by onRestore.
     */
    public static class PodcastActivityState  implements  Serializable {


        private String title;
        private String podcastName;
        private String podcastDescription;
        private String podcastAuthor;
        private boolean isVideo;
        private String url;
        private String searchText;
        private String dataProviderClassName;


        public String getPodcastName() {
            return podcastName;
        }

        public void setPodcastName(String podcastName) {
            this.podcastName = podcastName;
        }

        public String getPodcastDescription() {
            return podcastDescription;
        }

        public void setPodcastDescription(String podcastDescription) {
            this.podcastDescription = podcastDescription;
        }

        public String getPodcastAuthor() {
            return podcastAuthor;
        }

        public void setPodcastAuthor(String podcastAuthor) {
            this.podcastAuthor = podcastAuthor;
        }

        public boolean isVideo() {
            return isVideo;
        }

        public void setVideo(boolean video) {
            isVideo = video;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }



        public String getSearchText() {
            return searchText;
        }

        public void setSearchText(String searchText) {
            this.searchText = searchText;
        }

        public String getDataProviderClassName() {
            return dataProviderClassName;
        }

        public void setDataProviderClassName(String dataProviderClassName) {
            this.dataProviderClassName = dataProviderClassName;
        }

        /**
         * Reads the next-screen URL, title, video flag (false if missing) and search text. The
         * provider class name is set to Podcast until onSave records the actual type.
         */
        public void fromBundle(Bundle bundle) {

            this.url = bundle.getString("nxt_scrn_url");
            this.title =  bundle.getString("nxt_scrn_title");
            this.isVideo = bundle.getBoolean("isVideo", false);
            this.searchText = bundle.getString(PodcastActivity.EXTRA_PODCAST_SEARCH_TEXT);
            this.dataProviderClassName = Podcast.class.getSimpleName();

        }
    }

    /**
     * RecyclerView adapter that lays the same items out two per row: row n shows items 2n and
     * 2n+1.
     */
    public class PodcatsActivityRecyclerAdapter extends RecyclerView.Adapter<PodcatsActivityRecyclerAdapter.PodcatsActivityRecyclerViewHolder> {

        List<PodcastListItem> mDataset;
        private int imageWidth;
        private String nextListUrl;
        private Random random = new Random(System.currentTimeMillis());
        /**
         * Starts true, as in the ListView adapter. It is updated from every page, but this adapter
         * adds no footer row.
         */
        private boolean isItemsListEnd = true;

        public class PodcatsActivityRecyclerViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout listView;

            public PodcatsActivityRecyclerViewHolder(LinearLayout v) {
                super(v);
                listView = v;
            }
        }

        /**
         * The list is created on the first call. Later calls clear it only when needClearList is
         * true and otherwise append.
         */
        public void updateList(boolean needClearList, PodcastListItemProvider podcasts) {
            isItemsListEnd = podcasts.listIsEol();
            nextListUrl = podcasts.listGetNextListUrl();
            if (mDataset == null) {
                mDataset = new ArrayList<PodcastListItem>();
            } else if (needClearList) {
                mDataset.clear();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mDataset.addAll(podcasts.listGetItems());
            } else {
                for (PodcastListItem news : podcasts.listGetItems()) {
                    mDataset.add(news);
                }
            }

            notifyDataSetChanged();

        }

        /**
         * Uses the same token and retry scheme as the ListView adapter, so late images for a
         * rebound holder are ignored.
         */
        private void loadImage(PodcastListItem podcast, final ImageView imageView, Integer width, Integer height) {

            final long randomNumber = random.nextLong();
            imageView.setTag(R.id.random_number, randomNumber);
            imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
            internalLoadImage(podcast, imageView, width, height, randomNumber);
        }

        /**
         * Same loading and retry flow as the ListView adapter: a null drawable retries after 500
         * ms while the view keeps the same token and has tries left.
         */
        private void internalLoadImage(final PodcastListItem podcast, final ImageView imageView, final Integer width, final Integer height, final long randomNumber) {
            atlasCache.loadOrGetDrawable(
                    podcast.listGetImageUrl(), null, podcast
                            .listGetImageMd5(), width, height, true,
                    null, new AtlasCache.LoadDrawableCallback() {
                        @Override
                        public void loaded(final Drawable icon, Object tag) {

                            if ((imageView.getTag(R.id.random_number) instanceof Long) && ((Long) imageView.getTag(R.id.random_number)).longValue() == randomNumber) {

                                if (icon != null) {
                                    LogFactory.get().i("ZAEBAL", "imageseted");
                                    imageView.setImageDrawable(icon);
                                } else {
                                    LogFactory.get().i(PodcastActivity.class, "Bitmap is not loaded");
                                    boolean reloadAvailable = false;

                                    if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
                                        LogFactory.get().w(PodcastActivity.class, "Left tries not found. Trying only once");
                                        reloadAvailable = true;
                                        imageView.setTag(R.id.left_tries, 0);
                                    } else {
                                        Integer leftTries = (Integer) imageView.getTag(R.id.left_tries);
                                        if (leftTries <= 0) {
                                            LogFactory.get().i(PodcastActivity.class, "Can't load image. Skipping.");
                                        } else {
                                            leftTries--;
                                            imageView.setTag(R.id.left_tries, leftTries);
                                            LogFactory.get().i(PodcastActivity.class, "Left " + leftTries + " tries. Retrying");
                                            reloadAvailable = true;
                                        }
                                    }
                                    if (reloadAvailable) {
                                        handlerWrapper.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                internalLoadImage(podcast, imageView, width, height, randomNumber);
                                            }
                                        }, 500);
                                    }


                                }
                            }
                        }
                    },
                    handlerWrapper.getHandler());
        }

        // Create new views (invoked by the layout manager)
        @Override
        public PodcatsActivityRecyclerViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.podcast_activity_list_view, parent, false);
            // The row layout's root must be a LinearLayout, because the holder keeps it as one.
            return new PodcatsActivityRecyclerViewHolder((LinearLayout) v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final PodcatsActivityRecyclerViewHolder holder, final int pos) {

            // Each cell is a square half the screen wide, minus both margins. For example, a 1080
            // px screen with margins of 24 and 8 gives 540 − 24 − 8 = 508 px.
            float horzMargin = uiCalculations.dimen(R.dimen.podcast_recycler_horizontal_margin);
            float betweenItemMargin = uiCalculations.dimen(R.dimen.podcast_recycler_between_items_margin);
            int width = (int)(uiCalculations.getScreenWidth() / 2 - horzMargin - betweenItemMargin );
            // The left index 2·pos always exists, because getItemCount rounds up. For example, 5
            // items give 3 rows, and row 2 shows item 4 alone.
            if (mDataset.get(pos * 2) != null) {
                RoundedImageView leftImageView = (RoundedImageView) holder.listView.findViewById(R.id.left_image);
                RoundedFrameLayout leftFrameLayout = (RoundedFrameLayout) holder.listView.findViewById(R.id.left_frame);
                ViewGroup.LayoutParams layoutParams = leftFrameLayout.getLayoutParams();
                layoutParams.height = width;
                layoutParams.width = width;
                leftFrameLayout.setLayoutParams(layoutParams);
                leftImageView.setCornersEnabled(true,true,true,true);
                leftImageView.setRadius(uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius));
                leftImageView.setClipToOutline(true);
                leftFrameLayout.setCornersEnabled(true,true,true,true);
                leftFrameLayout.setRadius(uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius));
                TextView lineName = (TextView) holder.listView.findViewById(R.id.left_title);
                loadImage(mDataset.get(pos * 2), leftImageView, width - 10, null);

                lineName.setText(mDataset.get(pos * 2).listGetName());
                lineName.setTypeface(getUiManager().getCustomFont(0).getTypeface(),
                        Typeface.NORMAL);
                lineName.setTextColor(getResources().getColor(R.color.color_black));
                LinearLayout leftItemLayout = (LinearLayout)holder.listView.findViewById(R.id.podcast_recycler_left_item);
                // The listener captures pos, so a tap opens the item at that index in the list as
                // it stands at the time of the tap.
                leftItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        podcastsListItemClick(mDataset.get(pos * 2));
                    }
                });
            }


            // Checks the size first because the last row has no right item when the item count is
            // odd.
            if (mDataset.size() > (pos * 2 + 1) && mDataset.get(pos * 2 + 1) != null) {
                RoundedImageView rightImageView = (RoundedImageView) holder.listView.findViewById(R.id.right_image);
                RoundedFrameLayout rightFrameLayout = (RoundedFrameLayout) holder.listView.findViewById(R.id.right_frame);
                ViewGroup.LayoutParams layoutParams = rightFrameLayout.getLayoutParams();
                layoutParams.height = width;
                layoutParams.width = width;
                rightFrameLayout.setLayoutParams(layoutParams);
                rightImageView.setCornersEnabled(true,true,true,true);
                rightImageView.setRadius(uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius));
                rightImageView.setClipToOutline(true);
                rightFrameLayout.setCornersEnabled(true,true,true,true);
                rightFrameLayout.setRadius(uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius));
                TextView lineName = (TextView) holder.listView.findViewById(R.id.right_title);
                loadImage(mDataset.get(pos * 2 + 1), rightImageView, width, null);

                lineName.setText(mDataset.get(pos * 2 + 1).listGetName());
                lineName.setTypeface(getUiManager().getCustomFont(0).getTypeface(),
                        Typeface.NORMAL);
                lineName.setTextColor(getResources().getColor(R.color.color_black));
                LinearLayout rightItemLayout = (LinearLayout)holder.listView.findViewById(R.id.podcast_recycler_right_item);
                rightItemLayout.setVisibility(View.VISIBLE);
                rightItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        podcastsListItemClick(mDataset.get(pos * 2 + 1));
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space, so a lone left item
                // keeps its half-width place.
                holder.listView.findViewById(R.id.podcast_recycler_right_item).setVisibility(View.INVISIBLE);
            }
        }

        // Each row shows two items
        @Override
        public int getItemCount() {
            // Rows are half the item count, rounded up. For example, 7 items give 4 rows, and 0
            // items or no list at all give 0.
            return mDataset == null ? 0 : (mDataset.size() + 1) / 2;
        }
    }

}
