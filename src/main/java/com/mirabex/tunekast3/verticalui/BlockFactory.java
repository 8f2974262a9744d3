/*
 * Turns the page master into the main feed. createAdapterFromPageMaster maps each item's
 * layoutContent to a block type, reuses or makes one controller per type, asks it for block data,
 * flattens the lines of the blocks that have something to show into allLines, makes the adapter on
 * that list, and only then starts each new block's loading. Controllers report changes through
 * notifyAdapterDataChanged or notifyItemRangeChanged; between disableNotifyDataSetChanged and
 * enableNotifyDataSetChanged these calls are held back and replayed as a single full refresh. A
 * line's type is a local id that packs line type, block type, cell count and text visibility into
 * one int.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

/**
 * Builds the main feed from the page master: a block controller for each block type, the block data of each page
 * item, and the feed's lines, made of the lines of the blocks that have something to show.
 */
public class BlockFactory {

    /**
     * Line (view) types of the feed's rows.
     */
    public static class LineTypes {
        /**
         * These values are stored in the low eight bits of a local id, so they must stay within 0
         * to 255.
         */
        public static final int TYPE_FAKE = 0;
        public static final int TYPE_ERROR_FAKE = 1;
        public static final int TYPE_COMMON_TITLE = 2;
        public static final int TYPE_COMMON_MORE = 3;
        public static final int TYPE_PLAYLIST_CELL = 4;
        public static final int TYPE_CAROUSEL_CELL = 5;
        public static final int TYPE_RSS_CELL = 6;
        public static final int TYPE_TEXT_RSS_CELL = 7;
        public static final int TYPE_RSS_TEXT_IMAGE_CELL = 8;
        public static final int TYPE_PODCAST_SEARCH_CELL = 9;
        public static final int TYPE_AD_CELL = 10;
        public static final int TYPE_CURRENT_MASTER = 11;
        public static final int TYPE_SHARE_WITH_FACEBOOK = 12;
        public static final int TYPE_SHARE_WITH_TWITTER = 13;
    }

    /**
     * Block types, named by a page item's layoutContent, and the codes of its layoutContentType.
     */
    public static class LayoutContentTypes {
        /**
         * Block type codes, stored in bits 8-15 of a local id; WEATHER and TRAFFIC are served by
         * the RSS controller and STATIONS by the playlist controller.
         */
        public static final int UNKNOWN = 0;
        public static final int CURRENT_PLAYING = 1;
        public static final int CAROUSEL = 2;
        public static final int PLAYLIST = 3;
        public static final int PODCAST = 4;
        public static final int RSS = 5;
        public static final int TEXT_RSS = 6;
        public static final int STATIONS = 7;
        public static final int RSS_TEXT_IMAGE = 8;
        public static final int AD = 9;
        public static final int WEATHER = 12;
        public static final int TRAFFIC = 13;

        /**
         * Codes returned by fromString; because a numeric string is passed through as is, "20"
         * gives the same code as "share_twitter".
         */
        public static final int CONTENT_NONE = 0;
        public static final int CONTENT_SHARE_FACEBOOK = 10;
        public static final int CONTENT_SHARE_TWITTER = 20;
        public static final int CONTENT_LOCAL = 70;

        /**
         * Keyed by lowercase names, filled once in the static block below and only read
         * afterwards.
         */
        private static final Map<String, Integer> BLOCK_TYPES = new HashMap<String, Integer>();
        private static final Map<String, Integer> CONTENT_TYPES = new HashMap<String, Integer>();

        static {
            BLOCK_TYPES.put("current_playing", CURRENT_PLAYING);
            BLOCK_TYPES.put("carousel", CAROUSEL);
            BLOCK_TYPES.put("playlist", PLAYLIST);
            BLOCK_TYPES.put("podcast", PODCAST);
            BLOCK_TYPES.put("rss", RSS);
            BLOCK_TYPES.put("text_rss", TEXT_RSS);
            BLOCK_TYPES.put("stations", STATIONS);
            BLOCK_TYPES.put("rss_text_image", RSS_TEXT_IMAGE);
            BLOCK_TYPES.put("ad", AD);
            BLOCK_TYPES.put("weather", WEATHER);
            BLOCK_TYPES.put("traffic", TRAFFIC);

            CONTENT_TYPES.put("share_facebook", CONTENT_SHARE_FACEBOOK);
            CONTENT_TYPES.put("share_twitter", CONTENT_SHARE_TWITTER);
            CONTENT_TYPES.put("local", CONTENT_LOCAL);
        }

        /**
         * @return the code of a layoutContentType, given by its name or its number; CONTENT_NONE when empty or unknown
         */
        public static int fromString(String contentType) {
            if (TextUtils.isEmpty(contentType)) {
                return CONTENT_NONE;
            }
            // Names are trimmed and lowercased with a fixed locale, so " Share_Facebook " gives
            // 10; a name not in the table is tried as a number, so "70" gives 70, and anything
            // else, such as "video", gives CONTENT_NONE.
            String name = contentType.trim().toLowerCase(Locale.US);
            Integer code = CONTENT_TYPES.get(name);
            if (code != null) {
                return code;
            }
            try {
                return Integer.parseInt(name);
            } catch (NumberFormatException e) {
                return CONTENT_NONE;
            }
        }

        /**
         * @return the block type of a layoutContent name, UNKNOWN when the app has no such block
         */
        public static int blockTypeFromName(String name) {
            if (TextUtils.isEmpty(name)) {
                return UNKNOWN;
            }
            // Same trimming and lowercasing as fromString, but numbers are not accepted: "5" gives
            // UNKNOWN.
            Integer type = BLOCK_TYPES.get(name.trim().toLowerCase(Locale.US));
            return type == null ? UNKNOWN : type;
        }
    }

    // local id: bits 0-7 line type, 8-15 block (item) type, 16-22 cells in the line, 23 text visibility
    private static final int LINE_TYPE_MASK = 0xFF;
    private static final int ITEM_TYPE_SHIFT = 8;
    private static final int ITEMS_COUNT_SHIFT = 16;
    /**
     * Seven bits for the cell count, so a count above 127 wraps: 130 is stored as 2.
     */
    private static final int ITEMS_COUNT_MASK = 0x7F;
    private static final int TEXT_VISIBILITY_BIT = 1 << 23;

    /**
     * Each field is masked before shifting, so an out-of-range value cannot spill into its
     * neighbour. Example: getLocalId(true, 3, CAROUSEL, TYPE_CAROUSEL_CELL) is (1<<23) | (3<<16) |
     * (2<<8) | 5 = 8585733.
     */
    public static int getLocalId(boolean textVisibility, int itemsCount, int itemType, int lineType) {
        return (textVisibility ? TEXT_VISIBILITY_BIT : 0)
                | ((itemsCount & ITEMS_COUNT_MASK) << ITEMS_COUNT_SHIFT)
                | ((itemType & 0xFF) << ITEM_TYPE_SHIFT)
                | (lineType & LINE_TYPE_MASK);
    }

    /**
     * Each getter undoes getLocalId's shift and mask; for 8585733 this gives block type 2, cell
     * count 3, line type 5 and text visibility true.
     */
    public static int getItemTypeFromLocalId(int localId) {
        return (localId >> ITEM_TYPE_SHIFT) & 0xFF;
    }

    public static int getItemsCountFromLocalId(int localId) {
        return (localId >> ITEMS_COUNT_SHIFT) & ITEMS_COUNT_MASK;
    }

    public static int getLineTypeFromLocalId(int localId) {
        return localId & LINE_TYPE_MASK;
    }

    public static boolean getTextVisibilityFromLocalId(int localId) {
        return (localId & TEXT_VISIBILITY_BIT) != 0;
    }

    /**
     * The injected fields are set by the RoboGuice.injectMembers call at the end of the
     * constructor.
     */
    @Inject
    private VerticalUiController verticalUiController;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private ParserFactory parserFactory;

    @Inject
    private TestingHelper testingHelper;

    private final MainActivity context;
    private final HandlerWrapper handler;
    private final LayoutInflater inflater;
    /**
     * Null until setLayoutManager is called; CarouselBlockController.createHolder takes its layout
     * params from it, so it must be set before any holder is made.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Null until createAdapterFromPageMaster runs; both notify methods check for null, so changes
     * reported before then only rebuild lines.
     */
    private MainScreenRecyclerAdapter adapter;

    /**
     * Passed to the adapter and refilled in place by rebuildLines and cleared by clearBlocks,
     * never replaced by a new list.
     */
    private final ArrayList<VerticalUiLine> allLines = new ArrayList<VerticalUiLine>();
    /**
     * Block data in page order; rebuildLines walks it to lay out the feed.
     */
    private final List<VereticalUiBlockData> blocks = new ArrayList<VereticalUiBlockData>();
    /**
     * One controller per block type, shared by every block of that type; since the key is the
     * type, PLAYLIST and STATIONS each get their own PlaylistBlockController.
     */
    private final Map<Integer, BlockItemController> controllers = new HashMap<Integer, BlockItemController>();
    /**
     * incrementAndGet makes the first id 1, and ids stay distinct even when taken from several
     * threads.
     */
    private final AtomicInteger blockDataIds = new AtomicInteger(0);

    /**
     * While notifyEnabled is false, each notify call only sets notifyPending, so any number of
     * changes end in one refresh when notifying is enabled again.
     */
    private boolean notifyEnabled = true;
    private boolean notifyPending = false;

    public BlockFactory(MainActivity context, HandlerWrapper handler) {
        this.context = context;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        RoboGuice.injectMembers(context, this);
    }

    public int getContentBlockTypeByName(String name) {
        return LayoutContentTypes.blockTypeFromName(name);
    }

    /**
     * Makes the controller on first request and caches it; initialize runs once per type, before
     * the controller is stored. A type with no dedicated case, such as UNKNOWN, gets the base
     * BlockItemController.
     */
    public BlockItemController getOrCreateBlockControllerForType(int type) {
        BlockItemController controller = controllers.get(type);
        if (controller == null) {
            switch (type) {
                case LayoutContentTypes.CURRENT_PLAYING:
                    controller = new CurrentPlayingBlockController();
                    break;
                case LayoutContentTypes.CAROUSEL:
                    controller = new CarouselBlockController();
                    break;
                case LayoutContentTypes.PLAYLIST:
                case LayoutContentTypes.STATIONS:
                    controller = new PlaylistBlockController();
                    break;
                case LayoutContentTypes.PODCAST:
                    controller = new PodcastBlockController();
                    break;
                case LayoutContentTypes.RSS:
                case LayoutContentTypes.WEATHER:
                case LayoutContentTypes.TRAFFIC:
                    controller = new RssBlockController();
                    break;
                case LayoutContentTypes.TEXT_RSS:
                    controller = new TextRssBlockController();
                    break;
                case LayoutContentTypes.RSS_TEXT_IMAGE:
                    controller = new RssTextImageBlockController();
                    break;
                case LayoutContentTypes.AD:
                    controller = new AdBlockController();
                    break;
                default:
                    controller = new BlockItemController();
                    break;
            }
            controller.initialize(this, type);
            controllers.put(type, controller);
        }
        return controller;
    }

    /**
     * Makes the block data and lines of each page item of a known type, starts loading their content and makes the
     * feed's adapter.
     */
    public MainScreenRecyclerAdapter createAdapterFromPageMaster(PageMaster pageMaster) {
        // Controllers survive clearBlocks and are only cleared, so a second page master reuses the
        // same instances.
        clearBlocks();
        List<VereticalUiBlockData> created = new ArrayList<VereticalUiBlockData>();
        if (pageMaster != null && pageMaster.getPageMasterItems() != null) {
            for (PageMasterItem item : pageMaster.getPageMasterItems()) {
                int type = getContentBlockTypeByName(item.getLayoutContent());
                // Items whose layoutContent names no known block are logged and skipped, so they
                // get no block data and no lines.
                if (type == LayoutContentTypes.UNKNOWN) {
                    LogFactory.get().w(BlockFactory.class, "no block for layout content " + item.getLayoutContent());
                    continue;
                }
                BlockItemController controller = getOrCreateBlockControllerForType(type);
                VereticalUiBlockData data = controller.createBlockData(item);
                controller.registerActivityListener(verticalUi());
                blocks.add(data);
                created.add(data);
            }
        }
        // Lines are built and the adapter made before any preloadData call, so loading that
        // reports back through the notify methods already finds an adapter to refresh.
        rebuildLines();
        adapter = new MainScreenRecyclerAdapter(context, allLines, this);
        LogFactory.get().i(BlockFactory.class, "feed of " + blocks.size() + " blocks, " + allLines.size() + " lines");
        // Only the blocks made by this call are preloaded.
        for (VereticalUiBlockData data : created) {
            data.controller.preloadData(data);
        }
        return adapter;
    }

    /**
     * Counts the page items whose layoutContent maps to CAROUSEL without making any block; a null
     * master or item list gives 0.
     */
    public int findAllCarousels(PageMaster pageMaster) {
        int count = 0;
        if (pageMaster != null && pageMaster.getPageMasterItems() != null) {
            for (PageMasterItem item : pageMaster.getPageMasterItems()) {
                if (getContentBlockTypeByName(item.getLayoutContent()) == LayoutContentTypes.CAROUSEL) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The feed's lines: those of each block that shows lines, in page order.
     */
    private void rebuildLines() {
        // Positions are handed out from 0 on every rebuild, so a line's position equals its index
        // in allLines. Example: block A with 2 lines, block B with nothing to show and block C
        // with 3 lines give A positions 0 and 1 and C positions 2 to 4, and B takes none.
        allLines.clear();
        for (VereticalUiBlockData data : blocks) {
            if (data.hasLinesToShow()) {
                for (VerticalUiLine line : data.getLines()) {
                    line.setPosition(allLines.size());
                    allLines.add(line);
                }
            }
        }
    }

    public int getNextBlockDataId() {
        return blockDataIds.incrementAndGet();
    }

    /**
     * Lines are rebuilt first because a block may have gained or lost lines, then the whole
     * adapter is refreshed.
     */
    public void notifyAdapterDataChanged() {
        if (!notifyEnabled) {
            notifyPending = true;
            return;
        }
        rebuildLines();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does not rebuild lines, so it suits only changes that keep the same lines in place; when
     * held back it is replayed as a full refresh.
     */
    public void notifyItemRangeChanged(int positionStart, int itemCount) {
        if (!notifyEnabled) {
            notifyPending = true;
            return;
        }
        if (adapter != null) {
            adapter.notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    public void disableNotifyDataSetChanged() {
        notifyEnabled = false;
    }

    /**
     * The pending flag is cleared before the replay, so the replay runs once and is not queued
     * again.
     */
    public void enableNotifyDataSetChanged() {
        notifyEnabled = true;
        if (notifyPending) {
            notifyPending = false;
            notifyAdapterDataChanged();
        }
    }

    public MainScreenRecyclerAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<VerticalUiLine> getAllLines() {
        return allLines;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public Context getContext() {
        return context;
    }

    public MainActivity getMainActivity() {
        return context;
    }

    public HandlerWrapper getHandler() {
        return handler;
    }

    public VerticalUiController verticalUi() {
        return verticalUiController;
    }

    /**
     * Both getters reach through the injected VerticalUiController, so they work only after
     * injection.
     */
    public AdBannerRequestController getRequestController() {
        return verticalUiController.getAdBannerRequestController();
    }

    public UiCalculations getUiCalculations() {
        return verticalUiController.getViewFactory().getUiCalculations();
    }

    public ParserFactory getParserFacory() {
        return parserFactory;
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return mirabexHttpUtils;
    }

    public TestingHelper getTestingHelper() {
        return testingHelper;
    }

    /**
     * Clears every controller and empties the blocks and lines, but keeps the controllers and the
     * adapter.
     */
    private void clearBlocks() {
        for (BlockItemController controller : controllers.values()) {
            controller.clear();
        }
        blocks.clear();
        allLines.clear();
    }

    /**
     * Unlike clearBlocks it also drops the controllers, so the next page master makes fresh ones;
     * the adapter is told that its list, now empty, changed.
     */
    public void dispose() {
        clearBlocks();
        controllers.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
