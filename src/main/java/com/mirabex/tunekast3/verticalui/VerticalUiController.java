/*
 * Drives the app's vertical, RecyclerView-based home screen: it builds the list from a PageMaster,
 * runs a timer-driven auto-scroll that pages from block to block, and loads cell images through
 * several named atlas caches. Setup is two-phase. configure stores a ControllerInitializer, and
 * initialize step 1 unpacks it to wire the RecyclerView, BlockFactory, gesture listener and share
 * controller. A java.util.Timer posts autoScrollTimerTick to the handler every second. Gesture
 * callbacks and scroll helpers change the shared autoScrollState that the tick reads. Image loads
 * tag each ImageView with a fresh id, so late callbacks for a recycled view are ignored, and
 * activity pause/resume cancels or reactivates the caches and fans out to registered listeners.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.ui.VerticalUiShareUiController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.atlas.CarouselAtlasCache;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single injected instance, registered with ObjectManager under VERTICAL_UI_CONTROLLER; most
 * fields stay null until initialize step 1 has run, so callers must not use the list, handler or
 * block factory before then.
 */
@Singleton
public class VerticalUiController implements ObjectManager.ManagedObject {

    /**
     * Returned by LoadDrawableContextHelper when an ImageView carries no Integer id tag, so it
     * never matches a real id, which start at 1.
     */
    public static final int INVALID_IMAGE_ID = -1;
    /**
     * Polling interval in milliseconds (30 s), of the kind passed into PageMasterModelAdapter.
     */
    public static final int DEFAULT_PAGE_MASTER_UPDATE_INTERVAL = 30 * 1000;
    /**
     * loadImage seeds an ImageView's left_tries tag with this value; with 1, a failed load is
     * retried once after 500 ms before the fallback picture is used.
     */
    public static final int MAX_LOAD_IMAGE_TRIES_COUNT = 1;
    /**
     * Gates log and log_w, including the string building in loadImage.
     */
    private boolean log = true;

    private ViewGroup tempHolderLayout;
    private ViewGroup adMarvelHidedLayout;

    @Inject
    private VerticalViewFactory viewFactory;

	/**
	 * How long, in milliseconds (30 s), auto-scroll waits in AUTO_SCROLL_START_USER_ACTION before
	 * returning to AUTO_SCROLL_START.
	 */
	public static final int DEFAULT_TIME_FOR_USER_ACTION = 30 * 1000;

    @Inject
    private UiManager uiManager;

    @Inject
    @Named("carousel")
    private AtlasCache carouselMasterAtlasCache;

    @Inject
    @Named("titles")
    private AtlasCache titlesMasterAtlasCache;

    @Inject
    @Named("head_titles")
    private AtlasCache headTitlesMasterAtlasCache;

    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;

    @Inject
    @Named("podcasts_playlist")
    private AtlasCache podcastPlaylistAtlasCache;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private DataManager dataManager;

    @Inject
    private AdSyncController adSyncController;

    @Inject
    private AdBannerRequestController adBannerRequestController;

    @Inject
    private InterstitialController interstitialController;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private ImageDecoder imageDecoder;

    /**
     * Set by configure and read only by initialize step 1, so configure must be called first.
     */
    private ControllerInitializer initializer;

    @Override
    public boolean isInitialized() {
        return false;
    }

    /**
     * Casts the ObjectManager-supplied object, so anything other than a ControllerInitializer
     * fails here with ClassCastException.
     */
    @Override
    public void configure(Context context, Object initializer) {
        this.initializer = (VerticalUiController.ControllerInitializer) initializer;
    }

    /**
     * Only step 1 does work; it casts the context to MainActivity, builds the UI from the stored
     * initializer and then copies the headline count. Every other step number is ignored.
     */
    @Override
    public void initialize(Context context, int step) {
        switch (step) {
            case 1:
                initialize(
                        (MainActivity) context,
                        initializer.getRecyclerView(),
                        initializer.getTempHolderLayout(),
                        initializer.getAdMarvelHidedLayout(),
                        initializer.getPageMaster(),
                        initializer.getHandler(),
                        initializer.getChangeMultistationHelper());
                setRssHeadlines(initializer.getRssHeadlines());
                break;
            default:
                break;
        }
    }

    public ViewGroup getTempHolderLayout() {
        return tempHolderLayout;
    }

    /**
     * Immutable bundle of the views, model, handler and headline count that configure hands over
     * and that initialize step 1 unpacks.
     */
    public static class ControllerInitializer {
        private RecyclerView recyclerView;
        private ViewGroup tempHolderLayout;
        private ViewGroup adMarvelHidedLayout;
        private PageMaster pageMaster;
        private HandlerWrapper handler;
        private ChangeMultistationHelper changeMultistationHelper;

        private int rssHeadlines;
        public ChangeMultistationHelper getChangeMultistationHelper() {
            return changeMultistationHelper;
        }

        public HandlerWrapper getHandler() {
            return handler;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        public ViewGroup getTempHolderLayout() {
            return tempHolderLayout;
        }

        public PageMaster getPageMaster() {
            return pageMaster;
        }

        public int getRssHeadlines() {
            return rssHeadlines;
        }

        public ViewGroup getAdMarvelHidedLayout() {
            return adMarvelHidedLayout;
        }

        public ControllerInitializer(
                RecyclerView recyclerView,
                ViewGroup tempHolderLayout,
                ViewGroup adMarvelHidedLayout,
                PageMaster pageMaster,
                HandlerWrapper handler,
                ChangeMultistationHelper changeMultistationHelper,
                int rssHeadlines) {
            this.recyclerView = recyclerView;
            this.tempHolderLayout = tempHolderLayout;
            this.adMarvelHidedLayout = adMarvelHidedLayout;
            this.pageMaster = pageMaster;
            this.handler = handler;
            this.changeMultistationHelper = changeMultistationHelper;
            this.rssHeadlines = rssHeadlines;
        }
    }

    /**
     * Returns null until initialize step 1 has built the listener.
     */
    public GestureDetector.OnGestureListener getGestureDetectorListener() {
        return detectorListener;
    }


    /**
     * Polling adapter for a PageMaster: a fixed URL and interval, loading through MirabexHttpUtils
     * on this controller's handler.
     */
    private class PageMasterModelAdapter implements ModelAdapter<PageMaster> {
        private String url;
        private int interval;

        public PageMasterModelAdapter(String url, int defaultPageMasterUpdateInterval) {
            this.url = url;
            this.interval = defaultPageMasterUpdateInterval;
        }

        @Override
        public int getPollingTime(PageMaster model) {
            return interval;
        }

        @Override
        public String getPollingUrl(PageMaster model) {
            return url;
        }

        @Override
        public void load(String url, int priority, DataCallback<PageMaster> callback) {
            // The url argument is the one the poller passes in, not the stored field, and the
            // callback is delivered through the controller's handler.
            mirabexHttpUtils.getPageMaster(url, handler, callback);
        }

        /**
         * Both models present: updated only when the item MD5s differ, ignoring case. Old present
         * and new missing, or both missing: not updated. Only the case of no old model and a new
         * one counts as updated.
         */
        @Override
        public boolean isUpdated(PageMaster oldModel, PageMaster newModel) {
            if(oldModel != null && newModel != null) {
                return !oldModel.getItemsMd5().equalsIgnoreCase(newModel.getItemsMd5());
            } else if(oldModel != null || newModel == null) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * No extra content to fetch, so the notifier runs at once on the caller's thread.
         */
        @Override
        public void loadAdditionalContent(PageMaster model, int priority, Runnable notifier) {
            notifier.run();
        }
    };

    /**
     * States of the auto-scroll machine in autoScrollTimerTick. START picks the first visible line
     * and its pause, WAIT counts that pause down, START_USER_ACTION holds off after a touch-down,
     * END_USER_ACTION resumes after a gesture, and NOOP idles while a scroll is running.
     */
    public static final int AUTO_SCROLL_START = 0;
    public static final int AUTO_SCROLL_START_USER_ACTION = 1;
    public static final int AUTO_SCROLL_END_USER_ACTION = 2;
    public static final int AUTO_SCROLL_WAIT = 3;
    public static final int AUTO_SCROLL_NOOP = 4;
	
    private BlockFactory blockFactory;
    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    private VerticalUiShareUiController shareUiController;

    private HandlerWrapper handler;
    private MainActivity context;

    private ChangeMultistationHelper changeMultistationHelper;

    
	/**
	 * Non-null only while a schedule is live; created, cancelled and nulled inside
	 * synchronized(this) blocks.
	 */
	private Timer autoScrollTimer;
	private int autoScrollState = AUTO_SCROLL_START;
	/**
	 * Milliseconds left before the next automatic scroll or user-action wait ends; decremented by
	 * the wall-clock time between ticks.
	 */
	private long autoScrollTimeout = 0;
	/**
	 * First visible index seen when the wait began; if the first visible index changes, the wait
	 * restarts from START.
	 */
	private int lastAutoScrollIndex = -1;
	/**
	 * Wall-clock time of the previous countdown step, used to compute the elapsed time per tick.
	 */
	private long lastTimeout = 0;
	/**
	 * Pixel threshold; when less than this much of the first line is still visible, scrollToItem
	 * treats the next line as the current one. Replaced from UiCalculations during initialize.
	 */
	private int startNextItemOffset = 30;

	/**
	 * While true, startAutoScrollTimer only records the request in needStartAutoScrollTimer, and
	 * enableAutoScrollTimer replays it.
	 */
	private boolean autoScrollTimerDisabled = false;
	private boolean needStartAutoScrollTimer = false;
	
	/**
	 * Set by gesture callbacks; END_USER_ACTION consumes it to restart auto-scroll, and
	 * START_USER_ACTION uses it as a one-shot marker to arm its 30 s wait.
	 */
	private boolean wasUserAction = false;

    private int rssHeadlines;

    /**
     * Minimum per-event scroll distance in pixels before a gesture is classified as a cell swipe
     * or a menu swipe; set to 2.5% of screen width.
     */
    float threshold = 0f;
    private GestureDetector.OnGestureListener detectorListener = null;
    /**
     * Per-gesture direction lock: at most one of these becomes true during a scroll, and both are
     * cleared on down, fling, tap-up and checkUpPressedAction.
     */
    private boolean isMenuSwiped = false;
    private boolean isCellsSwiped = false;
    private int totalCarousels = 0;
    private MenuController menuController;

    public VerticalUiController() {
        super();
    }

    /**
     * Wires the list and gestures. The layout manager is attached to the RecyclerView and shared
     * with BlockFactory before the adapter is built, the carousel count is taken from the same
     * PageMaster, and the adapter is attached only after the offset is known.
     */
    private void initialize (
            MainActivity context,
            RecyclerView recyclerView,
            ViewGroup tempHolderLayout,
            ViewGroup adMarvelHidedLayout,
            PageMaster pageMaster,
            HandlerWrapper handler,
            ChangeMultistationHelper changeMultistationHelper) {
        this.recyclerView = recyclerView;
        VerticalViewAdapter.disableDrawingCaches(recyclerView);

        this.tempHolderLayout = tempHolderLayout;
        this.adMarvelHidedLayout = adMarvelHidedLayout;
        this.handler = handler;

        this.context = context;

        this.changeMultistationHelper = changeMultistationHelper;

        // BlockFactory gets the MainActivity and handler; it owns the adapter and the
        // VerticalUiLine list that scrollToItem and the tick read by index.
        blockFactory = new BlockFactory(this.context, this.handler);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        blockFactory.setLayoutManager(layoutManager);

        blockFactory.createAdapterFromPageMaster(pageMaster);
        // Stored for getRowsCountInDependOfTotalCarousels, which divides by it.
        totalCarousels = blockFactory.findAllCarousels(pageMaster);

        
        // Height-type value for the block_next_cell_offset id, replacing the default of 30 used in
        // scrollToItem.
        startNextItemOffset = viewFactory.getUiCalculations().get(
        		R.id.block_next_cell_offset, 
        		CalculationTypes.Height);

        recyclerView.setAdapter(blockFactory.getAdapter());

        // For example, a 1080 px wide screen gives a threshold of 27 px.
        threshold = getCalculations().getScreenWidth() * 0.025f;

        // Every callback moves autoScrollState, so touching the list always pauses or resets
        // auto-scroll. Horizontal movement is routed to the menu swipe only when the gesture was
        // locked to the menu.
        detectorListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                log("down");
                // A new touch starts the user-action hold and clears the previous gesture's
                // direction lock.
                autoScrollState = AUTO_SCROLL_START_USER_ACTION;
                isCellsSwiped = false;
                isMenuSwiped = false;
                return false;
            }

            // A fling after a menu swipe finishes the menu with the horizontal velocity and
            // reports the event consumed; a fling on cells is left to the list.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                log("fling "+(velocityX / getCalculations().getScreenWidth())+", "+(velocityY/getCalculations().getScreenHeight()));
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;
                boolean value = false;
                if ( isMenuSwiped ) {
                    getMenu().completeSwipe((int)velocityX);
                    value = true;
                }
                isCellsSwiped = false;
                isMenuSwiped = false;
                return value;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                log("wasUserAction = true onLongPress #5");
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;
            }

            // Direction is chosen once per gesture. If the menu is closed and the vertical step
            // exceeds the threshold, it is a cell swipe; otherwise a horizontal step over the
            // threshold makes it a menu swipe. Small steps leave it undecided for the next event.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                log("scroll "+distanceX+", "+distanceY);
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;
                    if ( !isCellsSwiped && !isMenuSwiped) {
                        if(getMenu().isClose() && Math.abs(distanceY) > threshold) {
                            isCellsSwiped = true;
                        } else if (Math.abs(distanceX) > threshold) {
                            isMenuSwiped = true;
                        }
                    }
                    // While locked to the menu, each scroll step moves the menu by distanceX. Both
                    // branches return false.
                    if ( isMenuSwiped ) {
                        getMenu().updateSwipe(distanceX);
                        return false;
                    }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                log("wasUserAction = true onShowPress");
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;
            }

            // A tap-up that ends a menu swipe completes it with zero velocity.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                log("up");
                wasUserAction = true;
                autoScrollState = AUTO_SCROLL_END_USER_ACTION;
                if ( isMenuSwiped ) {
                    getMenu().completeSwipe(0);
                }
                isCellsSwiped = false;
                isMenuSwiped = false;
                return false;
            }
        };

        // Notified once the gesture listener is set; the share controller is created last from the
        // UiManager.
        blockFactory.notifyAdapterDataChanged();

        shareUiController = getUiManager().createVerticalUiShareController(getMainActivity());
    }
    
    public VerticalUiShareUiController getShareUiController() {
        return shareUiController;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    /**
     * Lazily looks up the menu player from UiManager and caches it; every later call returns the
     * first instance found.
     */
    private MenuController getMenu() {
        if ( menuController == null ) {
            menuController = (MenuController)getUiManager().getPlayer(UiManager.CATEGORY_MENU);
        }
        return menuController;
    }

    public UiCalculations getCalculations() {
        return viewFactory.getUiCalculations();
    }

    public int getRssHeadlines() {
        return rssHeadlines;
    }

    public ChangeMultistationHelper getChangeMultistationHelper() {
        return changeMultistationHelper;
    }

    public void setRssHeadlines(int rssHeadlines) {
        this.rssHeadlines = rssHeadlines;
    }

    public BlockFactory getBlockFactory() {
        return blockFactory;
    }

    public ViewGroup getAdMarvelHidedLayout() {
        return adMarvelHidedLayout;
    }

    public MainActivity getMainActivity() {
        return context;
    }

    public VerticalViewFactory getViewFactory() {
        return viewFactory;
    }

    public AtlasCache getCurrentMasterAtlasCache() {
        return currentMasterAtlasCache;
    }

    public AtlasCache getPodcastPlaylistAtlasCache() {
        return podcastPlaylistAtlasCache;
    }

    public AtlasCache getTitlesMasterAtlasCache() {
        return titlesMasterAtlasCache;
    }

    public AtlasCache getHeadTitlesMasterAtlasCache() {
        return headTitlesMasterAtlasCache;
    }

    public AtlasCache getCarouselMasterAtlasCache() {
        return carouselMasterAtlasCache;
    }

    public HandlerWrapper getHandler() {
        return handler;
    }
	
	/**
	 * Jumps to a line's position. The timer is cancelled first so a pending tick cannot scroll in
	 * between, and the restart begins again in START after the 2 s delay.
	 */
	public void scrollTo(VerticalUiLine item) {
		log("scroll-by-adSync");
		cancelAutoScrollTimer();
		autoScrollState = AUTO_SCROLL_START;
		scrollToItem(item.getPosition());
		startAutoScrollTimer();
	}
	
	/**
	 * Runs on every tick regardless of scroll state. When the menu reports its auto-close time has
	 * passed since the activity's last action time, the last action time is reset and the menu
	 * closes.
	 */
	private void checkAutoCloseTimer() {
		if ( getMenu() != null && getMenu().checkAutoCloseTimer(getMainActivity().getLastActionTime()) ) {
			getMainActivity().setLastActionTime();
			getMenu().closeMenu();
		}
	}

	/**
	 * Remembers whether a timer was running so enableAutoScrollTimer can restart it. The flag must
	 * be set after cancelAutoScrollTimer, because that call clears it.
	 */
	public void disableAutoScrollTimer() {
		synchronized(this) {
            boolean wasRunning = autoScrollTimer != null;
            cancelAutoScrollTimer();
            needStartAutoScrollTimer = wasRunning;
            autoScrollTimerDisabled = true;
        }
	}

	/**
	 * Restarts the timer only if one was running at disable time, or a start was requested while
	 * disabled.
	 */
	public void enableAutoScrollTimer() {
		synchronized(this) {
			autoScrollTimerDisabled = false;
			if ( needStartAutoScrollTimer )
				startAutoScrollTimer();
		}
	}

	/**
	 * Always cancels any running timer first, so at most one Timer exists. While disabled, it only
	 * records that a start is wanted.
	 */
	public void startAutoScrollTimer() {
		synchronized(this) {
            cancelAutoScrollTimer();
            if ( autoScrollTimerDisabled ) {
                needStartAutoScrollTimer = true;
                return;
            }
            autoScrollState = AUTO_SCROLL_START;
            autoScrollTimer = new Timer();
            // The Timer thread only posts autoScrollTimerTick to the handler, so state changes and
            // RecyclerView calls happen on the handler's thread. The first tick is after 2000 ms,
            // then every 1000 ms.
            autoScrollTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    handler.post(autoScrollTimerTick);
                }
            }, 2000, 1000);
		}
	}

    /**
     * Scrolls either to the next block start (newPosition -1) or to an explicit line index.
     * Distances are computed from the heights of lines whose type is visible, not from view
     * offsets alone.
     */
    private void scrollToItem(int newPosition) {
        int firstIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        int lastIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        int totalItems = blockFactory.getAdapter().getItemCount();

        log("scroll to index: "+newPosition);

            // Visible positions can be NO_POSITION (-1) or stale; both are clamped into
            // 0..itemCount-1 before indexing the line list.
            if ( firstIndex < 0 ) {
                log("FirstVisible less zero");
                firstIndex = 0;
            }
            if ( firstIndex >= totalItems ) {
                log("FirstVisible Out of bound = "+firstIndex);
                firstIndex = totalItems - 1;
            }
            if ( lastIndex < 0 ) {
                log("LastVisible less zero");
                lastIndex = 0;
            }
            if ( lastIndex >= totalItems ) {
                log("LastVisible Out of bound = "+lastIndex);
                lastIndex = totalItems - 1;
            }

        // With an empty adapter, the clamp leaves -1 and this lookup throws, so callers rely on
        // the list having lines.
        VerticalUiLine firstLine = blockFactory.getAdapter().getAllLines().get(firstIndex);
        VerticalUiLine lastLine   = blockFactory.getAdapter().getAllLines().get(lastIndex);

        log("current line: "+firstLine.getPosition());
        int currentHeight = 0;
        int blockStartIndex = -1;
        // currentHeight becomes the summed height of the visible-type lines above the first
        // visible one, i.e. that line's offset from the list top. blockStartIndex keeps the first
        // block start met.
        for ( int n=0; n<firstIndex; n++) {
            VerticalUiLine line = blockFactory.getAdapter().getAllLines().get(n);

            int type = line.getType();
            // calculate height only for visible block
            if ( BlockFactory.getTextVisibilityFromLocalId(type) ) {
                currentHeight += line.getLineHeight();

                if ( line.isBlockStart() && blockStartIndex == -1 )
                    blockStartIndex = n;
            }
        }

        // The line's height plus its view's top (zero or negative when partly scrolled off) gives
        // how much of it is still on screen. For example, height 200 with top -50 gives 150.
        int lineHeight = firstLine.getLineHeight();
        log("currentLineDisplayedHeight: "+lineHeight);
        View view;
        if ( recyclerView.getLayoutManager().getItemCount() > 0 ) {
            view = recyclerView.getLayoutManager().findViewByPosition(firstIndex);
            if ( view != null ) {
                lineHeight += view.getTop();
            }
        }

        // scroll next item
        if ( lineHeight < startNextItemOffset &&
                firstIndex < (blockFactory.getAdapter().getItemCount()-1) ) {
            // If less than startNextItemOffset of the first line shows and it is not the last
            // item, the next line is treated as current. Its height joins currentHeight, and
            // lineHeight is recomputed for that line.
            currentHeight += firstLine.getLineHeight();

            if ( firstLine.isBlockStart() && blockStartIndex == -1 ) blockStartIndex = firstIndex;

            firstIndex++;
            firstLine = blockFactory.getAdapter().getAllLines().get(firstIndex);
            lineHeight = firstLine.getLineHeight();

            if ( recyclerView.getLayoutManager().getItemCount() > 0 ) {
                view = recyclerView.getLayoutManager().findViewByPosition(firstIndex);
                if ( view != null )
                    lineHeight += view.getTop();
            }
        }

        int sumLines = 0;
        int newTop = 0;

        // Auto-scroll case: walk forward from the current line, summing visible non-block-start
        // line heights until the next block start.
        if ( newPosition == -1 ) {
            int idx = -1;
            int totalHeight = 0;
            for ( int n=firstIndex+1; n<recyclerView.getAdapter().getItemCount(); n++) {
                VerticalUiLine line   = blockFactory.getAdapter().getAllLines().get(n);
                if ( line == null ) continue;
                if ( !BlockFactory.getTextVisibilityFromLocalId(line.getType()) )
                    continue;
                // For example, current line visible for 150 px, then a 120 px line, then a block
                // start: totalHeight 120, newTop 270.
                if (!line.isBlockStart()) {
                    totalHeight += line.getLineHeight();
                } else {
                    idx = n;    // cell is block start
                    break;
                }
            }

            // No block start ahead, or the last visible line is of the fake line type, sends the
            // list back to position 0 instead.
            if ( idx == -1 || (
                    BlockFactory.getLineTypeFromLocalId(lastLine.getType()) == BlockFactory.LineTypes.TYPE_FAKE )
                    ) {
                // no next block: go back to the top
                newTop = -1;

            } else {
                newTop = totalHeight + lineHeight;
            }

        } else {
            if ( recyclerView.getLayoutManager().getItemCount() > 0 ) {
                view = recyclerView.getLayoutManager().findViewByPosition(0);
                if ( view != null )
                    view.getTop();
            }

            // Explicit case: sum the visible-type heights before newPosition and subtract
            // currentHeight. For example, heights 100, 200, 150 with the first visible line at
            // index 1: target 2 gives 300 - 100 = 200 px.
            for ( int n=0; n<newPosition; n++) {
                VerticalUiLine line   = blockFactory.getAdapter().getAllLines().get(n);
                int type = line.getType();
                if ( BlockFactory.getTextVisibilityFromLocalId(type) ) {
                    sumLines += line.getLineHeight();
                }
            }
            newTop = sumLines - currentHeight;
        }

        // Only positive distances scroll by pixels; -1 scrolls to the top, and zero or other
        // negative values leave the list where it is.
        if ( newTop > 0 ) {
            // extra 3dp so the list lands on the item at the new position
            int offset = 3;
            // The 3 dp is converted with display density, e.g. 6 px at density 2.0, and added to
            // the distance.
            newTop += (offset * context.getResources().getDisplayMetrics().density);
            recyclerView.smoothScrollBy(0, newTop);
        } else if ( newTop == -1 ) {
            recyclerView.smoothScrollToPosition(0);
        }
        // Two seconds later, the state leaves NOOP so the tick can choose the next line.
        handler.postDelayed(setStateAfterScroll, 1000 * 2);
    }

    /**
     * One second tick of the auto-scroll machine, run on the handler's thread. In START it reads
     * the first line's pause duration in seconds and enters WAIT. WAIT counts down while that line
     * stays first and then posts a scroll. The user-action states hold the countdown or restart
     * it.
     */
    private Runnable autoScrollTimerTick = new Runnable() {
        @Override
        public void run() {
            long diff = 0;
            int firstIndex = 0;

            switch (autoScrollState) {
            case AUTO_SCROLL_START:
                 // NO_POSITION, or a first line the adapter rejects, stops the timer entirely; it
                 // resumes only when something calls startAutoScrollTimer again.
                 firstIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                                if( firstIndex != RecyclerView.NO_POSITION ) {
                    VerticalUiLine firstLine = blockFactory.getAdapter().getAllLines().get(firstIndex);
                    if ( !blockFactory.getAdapter().isValidItem(firstLine) ) {
                        log("No first item - cancel auto scroll");
                        cancelAutoScrollTimer();
                        break;
                    }
                    // set timeout for scrolling
                    autoScrollTimeout = firstLine.getData().getPageItem().getLayoutPauseDuration() * 1000;
                    lastAutoScrollIndex = firstIndex;
                    lastTimeout = Calendar.getInstance().getTimeInMillis();
                    autoScrollState = AUTO_SCROLL_WAIT;
                } else {
                    log("No first item - cancel auto scroll");
                    // cancel auto scroll
                    cancelAutoScrollTimer();
                }
                break;
            case AUTO_SCROLL_WAIT:
                // check deltaTime for scrolling
                firstIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // If the user or a scroll changed the first visible line, the wait restarts in
                // START for the new line.
                if ( lastAutoScrollIndex == firstIndex ) {
                    diff = Calendar.getInstance().getTimeInMillis() - lastTimeout;
                    lastTimeout = Calendar.getInstance().getTimeInMillis();
                    // scroll
                    if ( diff > 0 ) {
                        autoScrollTimeout -= diff;
                        if ( autoScrollTimeout < 0 ) {
                            // The scroll is posted rather than run inline, and NOOP stops further
                            // countdown until setStateAfterScroll resets it.
                            handler.post(scrollToRunnable);
                            autoScrollState = AUTO_SCROLL_NOOP;
                        }
                    }
                } else {
                    autoScrollState = AUTO_SCROLL_START;
                }
                break;

            case AUTO_SCROLL_START_USER_ACTION:
                // The first tick after a touch-down arms a 30 s wait and marks it armed. Later
                // ticks subtract the elapsed time, and below zero the state returns to START.
                if ( !wasUserAction ) {
                    autoScrollTimeout = DEFAULT_TIME_FOR_USER_ACTION;
                    wasUserAction = true;
                    break;
                }

                // Elapsed time is measured from lastTimeout, which the first tick here leaves as
                // it was, so the first measured step can cover more than one second.
                diff = Calendar.getInstance().getTimeInMillis() - lastTimeout;
                lastTimeout = Calendar.getInstance().getTimeInMillis();

                if ( diff > 0 ) {
                    autoScrollTimeout -= diff;
                    if ( autoScrollTimeout < 0 ) {
                        wasUserAction = false;
                        autoScrollState = AUTO_SCROLL_START;
                    }
                }

                break;

            // A completed gesture returns to START on the next tick, so the pause for the line now
            // first is measured afresh.
            case AUTO_SCROLL_END_USER_ACTION:
                if ( wasUserAction ) {
                    wasUserAction = false;
                    autoScrollState = AUTO_SCROLL_START;
                }
                break;

            case AUTO_SCROLL_NOOP:
                break;
            }

            // check AutoClose (hide menu)
            checkAutoCloseTimer();
        }
    };

    /**
     * Posted from the WAIT state so the scroll to the next block runs as its own handler message.
     */
    private Runnable scrollToRunnable = new Runnable() {
        @Override
        public void run() {
            scrollToItem(-1);
        }
    };

    /**
     * Moves NOOP back to START after the post-scroll delay; any other state, such as a user action
     * that arrived meanwhile, is left alone.
     */
    private Runnable setStateAfterScroll = new Runnable() {
        @Override
        public void run() {
            if ( autoScrollState == AUTO_SCROLL_NOOP )
                autoScrollState = AUTO_SCROLL_START;
        }
    };

    /**
     * Safe to call with no timer running. Any pending start request is dropped too, which is why
     * disableAutoScrollTimer saves that state before calling it.
     */
    public void cancelAutoScrollTimer() {
        synchronized(this) {
            if (autoScrollTimer != null) {
                autoScrollTimer.cancel();
                autoScrollTimer = null;
            }
            needStartAutoScrollTimer = false;
        }
    }

    /**
     * Receivers of activity pause/resume and ad show/hide events; called in registration order.
     */
    private List<ActivityListener> activityListeners = new ArrayList<ActivityListener>();

    //use synchronized method, code is not too large.
    private int lastImageId = 0;

    /**
     * Synchronized so ids stay unique across threads. Each call gives a new id, and an ImageView's
     * id tag is compared to this value when a load completes.
     */
    public synchronized int getNextImageID() {
        ++lastImageId;
        return lastImageId;
    }

    /**
     * A new id invalidates any load still in flight for this view; the state tag "refreshed" is
     * not "Loaded", so checkAndLoadImage will reload.
     */
    public void refreshImageBackground(ImageView imageView) {
        imageView.setTag(R.id.block_id_image, getNextImageID());
        imageView.setImageResource(R.drawable.loading);
        imageView.setTag(R.id.vertical_ui_image_state, "refreshed");
    }

    public void refreshImageBackgroundForAd(ImageView imageView) {
        imageView.setTag(R.id.block_id_image, getNextImageID());
        imageView.setImageResource(R.drawable.ad_loading);
    }

    /**
     * Uses the decoder's not-available bitmap when the injected decoder is a TunekastImageDecoder,
     * and otherwise the no_image resource.
     */
    public void setImageToNoImage(ImageView imageView) {
        imageView.setTag(R.id.block_id_image, getNextImageID());
        imageView.setTag(R.id.vertical_ui_image_state, "no image");
        if (imageDecoder instanceof TunekastImageDecoder) {
            imageView.setImageBitmap(((TunekastImageDecoder) imageDecoder).getNotAvailableBitmap());
        } else {
            imageView.setImageResource(R.drawable.no_image);
        }
    }

    /**
     * Loads the no-cover image named in default shared preferences into the view, then runs the
     * given callback from the load callback. The view's id changes, but this load does not check
     * it.
     */
    public void setImageNoCover(final AtlasCache cache, final ImageView imageView, final Runnable run) {
        imageView.setTag(R.id.block_id_image, getNextImageID());
        imageView.setTag(R.id.vertical_ui_image_state, "no cover");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String noCoverFileName = sharedPref.getString("SHARED_NO_COVER_FILE_NAME", "");
        String noCoverFileMd5 = sharedPref.getString("SHARED_NO_COVER_FILE_MD5", "");

        // Square edge is the screen width minus two default margins; for example, 1080 px with 16
        // px margins gives 1048 px.
        int size = uiManager.getUiCalculations().getScreenWidth() - uiManager.getUiCalculations().dimenInPixels(R.dimen.default_margin) * 2;
        cache.loadOrGetDrawable(noCoverFileName, "nocover", noCoverFileMd5, size, size, true, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(final Drawable image, Object context) {
                imageView.setImageDrawable(image);
                run.run();
            }
        }, handler.getHandler());
    }

    /**
     * Context object passed through AtlasCache so newLoadImage's callback can find its ImageView.
     * The constructor writes the id into the view's tag, and isImageNotUpdated reports whether
     * that tag is still the same id.
     */
    private static class LoadDrawableContextHelper {
        public ImageView imageView;
        public int id;

        public LoadDrawableContextHelper(ImageView imageView, int id) {
            imageView.setTag(R.id.block_id_image, id);
            this.imageView = imageView;
            this.id = id;
        }

        public int getImageViewId() {
            Integer integer = (Integer) imageView.getTag(R.id.block_id_image);
            return integer != null ? integer : INVALID_IMAGE_ID;
        }

        public boolean isImageNotUpdated() {
            return id == getImageViewId();
        }
    }

    /**
     * Reloads only when needed. A reload happens when either MD5 is empty, the MD5s differ, or
     * they match but the state tag is set to something other than "Loaded". A matching MD5 with no
     * state tag counts as already shown. The new MD5 is stored as the tag either way.
     */
    public void checkAndLoadImage(
            final String logicalName,
            final String photoUrl,
            final String md5,
            final ImageView imageView,
            final AtlasCache atlasCache,
            final Integer width,
            final Integer height,
            final boolean setNoLogoIfFail) {
        // An empty URL shows the placeholder at once and leaves the MD5 tag unchanged.
        if (TextUtils.isEmpty(photoUrl)) {
            setImageToNoImage(imageView);
        } else {

            boolean reloadImage = false;

            String md5Tag = (String) imageView.getTag(R.id.vertical_ui_image_md5);
            String imageState = (String) imageView.getTag(R.id.vertical_ui_image_state);


            if (!TextUtils.isEmpty(md5Tag) && !TextUtils.isEmpty(md5)) {
                if (md5Tag.equalsIgnoreCase(md5)) {
                    if (imageState != null) {
                        if (!imageState.equalsIgnoreCase("Loaded")) {
                            reloadImage = true;
                        }
                    }
                } else {
                    reloadImage = true;
                }
            } else {
                reloadImage = true;
            }

            // The loading placeholder is shown first; loadImage then assigns its own fresh id.
            if (reloadImage) {
                refreshImageBackground(imageView);
                loadImage(logicalName, photoUrl, md5, imageView, atlasCache, width, height, true);
            } else {
                LogFactory.get().i("VerticalUiController", "reload image is false with imageState:" + imageState + " logicalName:" + logicalName + " url:" + photoUrl);
            }

            imageView.setTag(R.id.vertical_ui_image_md5, md5);
        }
    }

    /**
     * Starts a load with a fresh id and a retry budget stored on the view; completion, retries and
     * fallback are handled in internalLoadImage.
     */
    public void loadImage(
            final String logicalName,
            final String photoUrl,
            final String md5,
            final ImageView imageView,
            final AtlasCache atlasCache,
            final Integer width, final Integer height,
            boolean setNoLogoIfFail) {

        final int imageId = getNextImageID();
        if (log) {
            log("load image : " + (!TextUtils.isEmpty(logicalName) ? "<" + logicalName + ">" : "<no name>") + ", md5=" + (!TextUtils.isEmpty(md5) ? "<" + md5 + ">" : "<no md5>") + "url=" + photoUrl);
        }
        imageView.setTag(R.id.block_id_image, imageId);
        imageView.setTag(R.id.left_tries, MAX_LOAD_IMAGE_TRIES_COUNT);
        internalLoadImage(photoUrl, logicalName, md5, imageView, atlasCache, width, height, imageId, setNoLogoIfFail);
    }

    /**
     * Requests the drawable and handles the result on the handler. Results for a view whose id has
     * since changed are dropped. A null image uses the left_tries tag to retry once after 500 ms,
     * then falls back, and after a failed fallback it gives up.
     */
    private void internalLoadImage(final String photoUrl, final String logicalName, final String md5, final ImageView imageView,
                                   final AtlasCache atlasCache, final Integer width, final Integer height, final int imageViewImageId, final boolean setNoLogoIfFail) {
        atlasCache.loadOrGetDrawable(photoUrl, logicalName, md5, width, height, true, null, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(final Drawable image, Object context) {

                // The result is posted so the ImageView is touched on the handler's thread,
                // whichever thread the cache called back on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a result whose id still matches the view's tag is applied; a
                        // recycled view rebound to another image has a newer id.
                        if (imageView.getTag(R.id.block_id_image) instanceof Integer
                                && (Integer) imageView.getTag(R.id.block_id_image) == imageViewImageId) {
                            if (image != null) {
                                log("Loaded : " + logicalName);
                                imageView.setImageDrawable(image);
                                imageView.setTag(R.id.vertical_ui_image_state, "Loaded");
                            } else {
                                log_w("Try to reload : " + logicalName);
                                //If was not set tag
                                boolean retryOrFallback = false, noTriesLeft = false;
                                // With no tries tag present, the view gets one retry and the
                                // budget is set to zero.
                                if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
                                    //Try to reload image only once
                                    retryOrFallback = true;
                                    noTriesLeft = false;
                                    imageView.setTag(R.id.left_tries, 0);
                                } else {
                                    // Trace with the budget of 1: the first failure sets it to 0
                                    // and retries; the second failure sets it to -1 and falls
                                    // back; a third failure, from the fallback itself, sees -1 and
                                    // only logs.
                                    int leftTries = (int) imageView.getTag(R.id.left_tries);
                                    if (leftTries == 0) {
                                        retryOrFallback = true;
                                        noTriesLeft = true;
                                        imageView.setTag(R.id.left_tries, leftTries - 1);
                                        log_w("Can't load image, use no cover for :" + logicalName);
                                    } else if (leftTries < 0) {
                                        log_w("Can't load image. Skipping :" + logicalName);
                                    } else {
                                        imageView.setTag(R.id.left_tries, leftTries - 1);
                                        retryOrFallback = true;
                                        noTriesLeft = false;
                                    }
                                }
                                if (retryOrFallback) {
                                    //No tries left: fall back to the no image / no cover picture
                                    if (noTriesLeft) {
                                        // Fallback is the no-image picture, or else a load of the
                                        // no-cover file from shared preferences with no size
                                        // limit, reusing the same id so the match check still
                                        // holds.
                                        if (setNoLogoIfFail) {
                                            setImageToNoImage(imageView);
                                        } else {
                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VerticalUiController.this.context);
                                            final String noCoverFileName = sharedPref.getString("SHARED_NO_COVER_FILE_NAME", "");
                                            final String noCoverFileMd5 = sharedPref.getString("SHARED_NO_COVER_FILE_MD5", "");
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Re-checked when the posted runnable runs, because
                                                    // the view may have been rebound since the failure
                                                    // was handled.
                                                    if (((Integer) imageView.getTag(R.id.block_id_image)) == imageViewImageId) {
                                                        internalLoadImage(noCoverFileName, "nocover", noCoverFileMd5, imageView, atlasCache, null, null, imageViewImageId, setNoLogoIfFail);
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // Retry after 500 ms, again only if the view still carries
                                        // this load's id.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (((Integer) imageView.getTag(R.id.block_id_image)) == imageViewImageId) {
                                                    internalLoadImage(photoUrl, logicalName, md5, imageView, atlasCache, width, height, imageViewImageId, setNoLogoIfFail);
                                                }
                                            }
                                        }, 500);

                                    }
                                }
                            }
                        }
                    }
                });
            }
        }, handler.getHandler());
    }

    /**
     * Lets cells follow the activity lifecycle and ad visibility through this controller.
     */
    public static interface ActivityListener {

        public void onPause(Activity activity);

        public void onResume(Activity activity);

        public void hideAd();

        public void showAd();
    }

    public void registerActivityListener(ActivityListener listener) {
        activityListeners.add(listener);
    }

    public void unregisterActivityListener(ActivityListener listener) {
        activityListeners.remove(listener);
    }

    /**
     * Stops auto-scroll and cancels pending loads in all five caches before listeners hear about
     * the pause.
     */
    public void onPauseActivity(Activity activity) {
        cancelAutoScrollTimer();
        atlasCancellAll();

        for (ActivityListener listener : activityListeners) {
            listener.onPause(activity);
        }
    }

    /**
     * Cancels outstanding work in every named cache; atlasActivate re-enables the same five on
     * resume.
     */
    private void atlasCancellAll() {
        currentMasterAtlasCache.cancelAll();
        podcastPlaylistAtlasCache.cancelAll();
        titlesMasterAtlasCache.cancelAll();
        carouselMasterAtlasCache.cancelAll();
        headTitlesMasterAtlasCache.cancelAll();
    }

    private void atlasActivate() {
        currentMasterAtlasCache.activate();
        podcastPlaylistAtlasCache.activate();
        titlesMasterAtlasCache.activate();
        carouselMasterAtlasCache.activate();
        headTitlesMasterAtlasCache.activate();
    }

    /**
     * Mirrors onPauseActivity in reverse order: timer and caches first, then listeners, then a
     * metadata request through the activity's audio service controller. It needs initialize to
     * have set the context.
     */
    public void onResumeActivity(Activity activity) {
        startAutoScrollTimer();
        atlasActivate();
        for (ActivityListener listener : activityListeners) {
            listener.onResume(activity);
        }

        context.getAudioServiceController().getMediaServiceFacade().requestMetadataEnabled();
    }


    public void hideAds() {
        for (ActivityListener listener : activityListeners) {
            LogFactory.get().i("VerticalViewAdCell", "hideAds listener = " + listener);
            listener.hideAd();
        }
    }

    public void showAds() {
        for (ActivityListener listener : activityListeners) {
            LogFactory.get().i("VerticalViewAdCell", "showAds");
            listener.showAd();
        }
    }

    /**
     * Style 1 selects the current-master cache; any other value selects the podcast-playlist
     * cache.
     */
    public AtlasCache getAtlasForViewStyle(int layoutStyle) {
        if (layoutStyle == 1) {
            return currentMasterAtlasCache;
        }
        return podcastPlaylistAtlasCache;
    }

    //All disposal code must be here
    @Override
    public void dispose() {
        // The timer is stopped before the adapter is detached, so a queued tick finds no timer to
        // keep running; the block factory and listeners are released afterwards.
        cancelAutoScrollTimer();
        if (recyclerView.getAdapter() != null) {
            recyclerView.setAdapter(null);
        }

        blockFactory.dispose();

        activityListeners.clear();
    }

    public InterstitialController getInterstitialController() {
        return interstitialController;
    }


    public AdSyncController getAdSyncController() {
        return adSyncController;
    }

    public AdBannerRequestController getAdBannerRequestController() {
        return adBannerRequestController;
    }

    /**
     * Catches the finger lifting after a menu swipe that ended without a fling or tap-up callback:
     * it completes the swipe at zero velocity, clears both locks and reports the event consumed.
     */
    public boolean checkUpPressedAction(MotionEvent e) {
        boolean value = false;
        if (
                e.getAction() ==  MotionEvent.ACTION_UP
                        && isMenuSwiped
                       ) {
            if ( getMenu() != null ) {
                getMenu().completeSwipe(0);
            }
            value = true;
            isMenuSwiped = false;
            isCellsSwiped = false;
        }

        return value;
    }

    @Override
    public int getName() {
        return ObjectManager.VERTICAL_UI_CONTROLLER;
    }

    /**
     * Lighter loader that hides the view instead of showing placeholders: an empty URL gives GONE,
     * a failed load INVISIBLE, and a success VISIBLE. It does not retry.
     */
    public void newLoadImage(
            final String logicalName,
            final String photoUrl,
            final String md5,
            final ImageView imageView,
            final AtlasCache atlasCache,
            final Integer width,
            final Integer height) {
        if (TextUtils.isEmpty(photoUrl)) {
            imageView.setTag(R.id.block_id_image, getNextImageID());
            if (imageDecoder instanceof TunekastImageDecoder) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            String md5Tag = (String) imageView.getTag(R.id.vertical_ui_image_md5);

            //Load only when the md5 is unknown or differs from the shown one
            if (TextUtils.isEmpty(md5Tag) || TextUtils.isEmpty(md5) || !md5Tag.equalsIgnoreCase(md5)) {
                // The helper tags the view with a fresh id before the request, so the callback can
                // tell whether the view was rebound meanwhile.
                atlasCache.loadOrGetDrawable(photoUrl, logicalName, md5, width, height, false, new LoadDrawableContextHelper(imageView, getNextImageID()), new AtlasCache.LoadDrawableCallback() {
                    @Override
                    public void loaded(final Drawable image, Object contextObject) {
                        LoadDrawableContextHelper context = (LoadDrawableContextHelper) contextObject;
                        if (context.isImageNotUpdated()) {
                            if (image != null) {
                                context.imageView.setImageDrawable(image);
                                context.imageView.setVisibility(View.VISIBLE);
                            } else {
                                // After a failure, a new id is assigned, so any other completion
                                // still pending for the old id is ignored.
                                context.imageView.setTag(R.id.block_id_image, getNextImageID());
                                if (imageDecoder instanceof TunekastImageDecoder) {
                                    context.imageView.setVisibility(View.INVISIBLE);
                                } else {
                                    context.imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                }, getHandler().getHandler());
            }
        }
    }

    public void log(String msg) {
        if (log) {
            LogFactory.get().i(VerticalUiController.class, msg);
        }
    }

    public void log_w(String msg) {
        if (log) {
            LogFactory.get().w(VerticalUiController.class, msg);
        }
    }

    public int getTotalCarousels() {
        return totalCarousels;
    }
    
    /**
     * Integer division of ROWS_COUNT - 1 by the carousel count, with a floor of 2; for example,
     * with ROWS_COUNT 10 and 3 carousels, 9 / 3 = 3 rows.
     */
    public int getRowsCountInDependOfTotalCarousels() {
    	int count = (CarouselAtlasCache.ROWS_COUNT - 1) / totalCarousels;
    	return Math.max(2, count);
    }
    
    private AtomicInteger cachedModelCounter = new AtomicInteger();
}
