/*
 * Robolectric test of the vertical feed from page description to bound rows. setUp builds a
 * FeedActivity without running its lifecycle, initialises UiCalculations, hands AdManager the ad
 * master from the test server, and takes VerticalUiController from RoboGuice. showFeed configures
 * and initialises the controller with a PageMaster, then waits until the blocks are loaded. rows
 * then creates and binds a holder for every adapter position by hand, and cells and shows search
 * those views for the texts of the served documents. Row i and factory.getAllLines().get(i) always
 * describe the same line, and cells relies on that.
 */
package com.mirabex.tunekast3.verticalui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationTestServer;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/** The main screen with the station state the feed reads, without the rest of its start. */
	public static class FeedActivity extends MainActivity {
		/**
		 * getStationProfile returns this empty profile, so the feed reads a station with no
		 * settings.
		 */
		StationProfile profile = new StationProfile();
		/**
		 * Set in setUp once the activity exists, because the manager's adapter wraps the activity
		 * itself.
		 */
		CurrentPlayingManager currentPlaying;

		@Override
		public UiManager getUiManager() {
			return RoboGuice.getInjector(this).getInstance(UiManager.class);
		}

		@Override
		public AnalyticsHelper getAnalyticsHelper() {
			return RoboGuice.getInjector(this).getInstance(AnalyticsHelper.class);
		}

		@Override
		public StationProfile getStationProfile() {
			return profile;
		}

		@Override
		public CurrentPlayingManager getCurrentPlayingManager() {
			return currentPlaying;
		}
	}

	private StationTestServer station;
	private FeedActivity activity;
	private VerticalUiController verticalUi;
	private RecyclerView recycler;

	@Before
	public void setUp() throws Exception {
		station = new StationTestServer();
		// get() without create() returns the activity without running onCreate, so the overrides
		// above supply what the feed reads.
		activity = Robolectric.buildActivity(FeedActivity.class).get();
		activity.currentPlaying = new CurrentPlayingManager(new CurrentPlayingManager.MainActivityAdapter(activity));
		// Initialised before the controller is fetched and shown, so the cell sizes are computed
		// from this activity's screen.
		RoboGuice.getInjector(activity).getInstance(UiCalculations.class).Initialize(activity);
		// Gives the ad block its configuration, parsed from the test server's /adsdk.json.
		RoboGuice.getInjector(activity).getInstance(AdManager.class).setAdMaster(load("/adsdk.json", AdMaster.class));
		verticalUi = RoboGuice.getInjector(activity).getInstance(VerticalUiController.class);
		// Never attached to a window. Rows are made by calling the adapter directly rather than
		// through layout.
		recycler = new RecyclerView(activity);
	}

	@After
	public void tearDown() {
		// dispose is skipped when no block factory exists, for example when a test failed before
		// showFeed.
		if (verticalUi != null && verticalUi.getBlockFactory() != null) {
			verticalUi.dispose();
		}
		// Stops the test server after each test, whether or not the feed was shown.
		station.stop();
	}

	/**
	 * Fetches the path from the test server through the app's own HTTP client on the server's
	 * handler and parses it into modelClass. The model is taken from the Result the client reports
	 * to.
	 */
	private <T> T load(String path, Class<T> modelClass) throws Exception {
		StationTestServer.Result<T> result = new StationTestServer.Result<T>();
		station.http.getData(station.url(path), modelClass, station.handler, result);
		return result.model();
	}

	private BlockFactory showFeed(PageMaster pageMaster) throws Exception {
		verticalUi.configure(activity, new VerticalUiController.ControllerInitializer(recycler, new FrameLayout(activity),
				new FrameLayout(activity), pageMaster, new HandlerWrapper(activity, new Handler(Looper.getMainLooper())), null, 3));
		// configure must come before initialize. getBlockFactory is read only afterwards, once
		// initialize has run.
		verticalUi.initialize(activity, 1);
		BlockFactory factory = verticalUi.getBlockFactory();
		// Polls until every block has loaded. The main looper is then drained so that UI work
		// posted by the loads has run before the rows are read.
		StationTestServer.idleUntil(() -> loaded(factory, pageMaster));
		shadowOf(Looper.getMainLooper()).idle();
		return factory;
	}

	/** Every page item has its block loaded, or no lines in the feed. */
	private static boolean loaded(BlockFactory factory, PageMaster pageMaster) {
		// The inner loop keeps the data of the last line belonging to each item. An item with no
		// lines leaves data null and counts as done, so a block that failed and dropped its lines
		// does not hold the wait.
		for (PageMasterItem item : pageMaster.getPageMasterItems()) {
			VereticalUiBlockData data = null;
			for (VerticalUiLine line : factory.getAllLines()) {
				if (line.getData().getPageItem() == item) {
					data = line.getData();
				}
			}
			// Any block data whose state is not 2 keeps the wait going, except AdBlockData, which
			// is never waited for.
			if (data != null && data.getState() != 2 && !(data instanceof AdBlockData)) {
				return false;
			}
		}
		return true;
	}

	/** The row view of each line of the feed, made and filled by the feed's adapter. */
	private List<View> rows(BlockFactory factory) {
		MainScreenRecyclerAdapter adapter = factory.getAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Creates and binds a fresh holder per position, using the view type the adapter
			// reports there. The rows therefore exist without the recycler laying anything out.
			VerticalUiViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			rows.add(holder.itemView);
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> List<V> find(View view, Class<?> type, List<V> into) {
		if (type.isInstance(view)) {
			into.add((V) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, into);
			}
		}
		return into;
	}

	private static boolean shows(View view, String text) {
		// A substring match on any TextView under view, however deeply nested.
		for (TextView textView : find(view, TextView.class, new ArrayList<TextView>())) {
			if (textView.getText().toString().contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The cells of the given line type of the block of a layout content, with the texts they show. */
	private static List<View> cells(BlockFactory factory, List<View> rows, String layoutContent, int lineType, Class<? extends View> cellType) {
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < rows.size(); i++) {
			// Indexes getAllLines with the row index, so rows must come from rows() on the same
			// factory with no change in between.
			VerticalUiLine line = factory.getAllLines().get(i);
			if (layoutContent.equals(line.getData().getPageItem().getLayoutContent())
					&& BlockFactory.getLineTypeFromLocalId(line.getType()) == lineType) {
				cells.addAll(find(rows.get(i), cellType, new ArrayList<View>()));
			}
		}
		return cells;
	}

	@Test
	public void eachBlockOfThePageBecomesLinesWithItsCellsAndTheDataOfItsDocument() throws Exception {
		// The expected texts come from the first item of each served document, so only the
		// playlist title "Recently played" is written into the test.
		PageMaster page = load("/page.json", PageMaster.class);
		String rssTitle = load("/rss.xml", RssChannel.class).getItem(0).getTitle();
		String songTitle = load("/blocks/playlist.json", CommonCellMaster.class).getItem(0).getCellTitle();
		String podcastText = load("/blocks/podcasts.json", PodcastCellMaster.class).getItem(0).getCellText();
		String sliderTitle = load("/slider.json", SliderMaster.class).getSliderMasterItem(0).getLine1();

		BlockFactory factory = showFeed(page);
		List<View> rows = rows(factory);

		List<String> blocks = new ArrayList<String>();
		for (VerticalUiLine line : factory.getAllLines()) {
			if (line.isBlockStart()) {
				blocks.add(line.getData().getPageItem().getLayoutContent());
			}
		}
		// Block start lines give exactly these eight layout contents of page.json, in this order.
		assertEquals(Arrays.asList("current_playing", "carousel", "playlist", "podcast", "rss", "text_rss", "rss_text_image", "ad"), blocks);

		assertEquals(1, cells(factory, rows, "current_playing", BlockFactory.LineTypes.TYPE_CURRENT_MASTER, VerticalViewCurrentPlayingCell.class).size());
		View carousel = cells(factory, rows, "carousel", BlockFactory.LineTypes.TYPE_CAROUSEL_CELL, VerticalViewCarouselCell.class).get(0);
		assertTrue(shows(carousel, sliderTitle));

		assertTrue(shows(cells(factory, rows, "playlist", BlockFactory.LineTypes.TYPE_COMMON_TITLE, VerticalViewTitleCell.class).get(0), "Recently played"));
		assertTrue(shows(cells(factory, rows, "playlist", BlockFactory.LineTypes.TYPE_PLAYLIST_CELL, VerticalViewPlaylistCell.class).get(0), songTitle));
		assertEquals(1, cells(factory, rows, "playlist", BlockFactory.LineTypes.TYPE_COMMON_MORE, VerticalViewMoreCell.class).size());

		// The podcast block has one search cell, and its items are shown in playlist cells.
		assertEquals(1, cells(factory, rows, "podcast", BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL, VerticalViewPodcastSearchCell.class).size());
		assertTrue(shows(cells(factory, rows, "podcast", BlockFactory.LineTypes.TYPE_PLAYLIST_CELL, VerticalViewPlaylistCell.class).get(0), podcastText));

		assertTrue(shows(cells(factory, rows, "rss", BlockFactory.LineTypes.TYPE_RSS_CELL, VerticalViewRssCell.class).get(0), rssTitle));
		assertTrue(shows(cells(factory, rows, "text_rss", BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL, VerticalViewTextRssCell.class).get(0), rssTitle));
		assertTrue(shows(cells(factory, rows, "rss_text_image", BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL, VerticalViewRssTextImageCell.class).get(0), rssTitle));

		// The ad block is not waited for by loaded(), but it still has exactly one ad cell row.
		assertEquals(1, cells(factory, rows, "ad", BlockFactory.LineTypes.TYPE_AD_CELL, VerticalViewAdCell.class).size());
	}

	@Test
	public void theSampleCellsOpenTheirItems() throws Exception {
		BlockFactory factory = showFeed(load("/page.json", PageMaster.class));
		List<View> rows = rows(factory);
		// Registered here so that a broadcast with this action, sent when a cell is clicked,
		// reaches a receiver that can open a screen.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new SliderOrCurrentMasterBroadcastReceiver(activity),
				new IntentFilter(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED));

		cells(factory, rows, "carousel", BlockFactory.LineTypes.TYPE_CAROUSEL_CELL, VerticalViewCarouselCell.class).get(0).performClick();
		assertOpens(EpisodeActivity.class, "Sample Show");
		cells(factory, rows, "podcast", BlockFactory.LineTypes.TYPE_PLAYLIST_CELL, VerticalViewPlaylistCell.class).get(0).performClick();
		assertOpens(EpisodeActivity.class, "show1-1");
		// Calls the current-playing click handler directly with the first item of /current.json.
		// The song page URL it carries comes from the same server.
		CurrentPlayingBlockController.handlerCurrentPlayingClick(activity, load("/current.json", CurrentMaster.class).getCurrentMasterItem(0));
		assertOpens(SongInfoActivity.class, station.url("/song.html"));
	}

	/**
	 * Drains the main looper so that posted work and broadcasts from the click have run, then
	 * takes the next started-activity intent. Each call consumes one intent, so checks must follow
	 * the order of the clicks.
	 */
	private void assertOpens(Class<?> screen, String item) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " not opened", opened);
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		// Compares against the string form of all extras, and that same string is the failure
		// message.
		assertTrue(String.valueOf(opened.getExtras()), String.valueOf(opened.getExtras()).contains(item));
	}

	@Test
	public void aBlockWhoseContentFailsShowsNoLinesAndTheOthersStay() throws Exception {
		PageMaster page = load("/page.json", PageMaster.class);
		// Keeps only the rss, playlist and text_rss items of the page, in their original order.
		List<PageMasterItem> items = new ArrayList<PageMasterItem>();
		PageMasterItem broken = null;
		for (PageMasterItem item : page.getPageMasterItems()) {
			if (item.getLayoutContent().equals("rss")) {
				// Points the rss block at a path whose content fails to load. loaded() counts a
				// block without lines as done, so the wait still ends.
				item.setLayoutPollUrl(station.url("/missing.xml"));
				broken = item;
				items.add(item);
			} else if (item.getLayoutContent().equals("playlist") || item.getLayoutContent().equals("text_rss")) {
				items.add(item);
			}
		}
		page.setPageMasterItems(items);

		BlockFactory factory = showFeed(page);
		List<View> rows = rows(factory);

		for (VerticalUiLine line : factory.getAllLines()) {
			// The failed block must leave no line at all in the feed.
			assertFalse(line.getData().getPageItem() == broken);
		}
		assertEquals(1, cells(factory, rows, "playlist", BlockFactory.LineTypes.TYPE_PLAYLIST_CELL, VerticalViewPlaylistCell.class).size());
		assertEquals(1, cells(factory, rows, "text_rss", BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL, VerticalViewTextRssCell.class).size());
	}
}
