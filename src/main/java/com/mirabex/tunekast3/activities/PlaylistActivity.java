/*
 * Shows a playlist as a list of two-cell rows fetched over HTTP, loads later pages as the user
 * scrolls to the end, and shows a banner ad. onCreate takes the url, station name and title from
 * the launching intent, or from the Playlist restored by onRestore when recreated.
 * initializePlaylist then fetches the first page, and its callback stores the playlist, starts ads
 * and analytics, and builds the adapter. While the playlist is not at end-of-list, the adapter
 * reports one extra invisible row, and binding that row calls loadNextPlaylist, which merges the
 * next page into the same Playlist and refreshes the list. Cover images load through the atlas
 * cache with per-view request ids and a few retries. Any touch or key input resets the auto-close
 * timer.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class PlaylistActivity extends BaseAdActivity {

	/**
	 * Set once, in getView on the first visible row: the width is half the screen width minus the
	 * full image padding, and the height equals the width.
	 */
	private boolean								playListItemSizeCalculated	= false;
	private int									playListItemWidth			= -1;
	private int									playListItemHeight			= -1;
	private ArrayAdapter<PlaylistCell>			listAdapter;
	@InjectView(R.id.playlist_layout)
	private ViewGroup							playlistLayout;
	@InjectView(R.id.playlist_listview)
	private ListView							playListView;
	@InjectView(R.id.ad_banner_container)
	private RelativeLayout						adBannerContainer;
	@InjectView(R.id.header_title_textview)
	private TextView							titleTextView;
	@InjectView(R.id.header_back_button)
	private ImageView							headerBackButton;
	@InjectView(R.id.header_back_button_area)
	private View								buttonArea;
	@InjectView(R.id.indicator_image_view)
	private ImageView							indicatorImageView;
	/**
	 * Created in onCreate; getAdView returns null until this is set.
	 */
	private AdManager.AdBannerPlace				bannerPlace;

	/**
	 * loadImage stores this per view under R.id.left_tries, and each null drawable uses up one. A
	 * cover therefore gets its first attempt plus up to three retries: 3→2, 2→1 and 1→0 each
	 * retry, and the next failure at 0 stops.
	 */
	protected static final int					MAX_TRIES_COUNT				= 3;															/* How many times we should try to load image */

	/**
	 * Each loadImage call tags its view with a fresh value from here, so callbacks from earlier
	 * requests on a recycled view can be told apart.
	 */
	private AtomicInteger						requestCounter				= new AtomicInteger();

	public static final String					NXT_SCRN_URL				= "nxt_scrn_url";

	/**
	 * Holds every page loaded so far. It is set by the first onReady or by onRestore and is backed
	 * up in onSave.
	 */
	private Playlist							playlist;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache							atlasCache;

	private String								url;
	private String								stationName;
	private String								title;
	/**
	 * Because the trailing row can be bound many times, this flag lets only one next-page request
	 * run at a time. Every callback clears it.
	 */
	private boolean								nextPlaylistLoading			= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// nothing was restored, close
		if (savedInstanceState != null)
			if (storageDAO.hasEmptyRestore(Playlist.class)) {
				finish();
				return;
			}

		setContentView(R.layout.playlist_layout);

		// On a fresh launch the values come from the intent extras, using the same keys that
		// openSongInfo writes.
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra(NXT_SCRN_URL);
			title = getIntent().getStringExtra("nxt_scrn_title");
			stationName = getIntent().getStringExtra("station_name");
		} else {
			url = playlist.getUrl();
			stationName = playlist.getStationName();
			title = playlist.getTitle();
		}

		titleTextView.setText(title);
		titleTextView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), 0);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.header_layout);
		if (layout != null) {
			uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, layout);
		}

		showIndicator(indicatorImageView);

		makeTransparentListOnMotorola(playListView);

		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		expandTouchArea(buttonArea, headerBackButton);

		initializePlaylist();

		// The place must exist before getAdView can return its wrapper. initializeAdBanner runs
		// again in onReady, when createAdBannerProperties can return the playlist's own ad
		// properties.
		bannerPlace = adBannerRequestController.createPlace("playlist", "banner",
				this, getAdBannerContainer());
		adBannerRequestController.createBannerForPlace(bannerPlace);
		initializeAdBanner();
	}

	@Override
	protected void onDestroy() {
		// Detaches the anonymous adapter, which refers to this activity and its playlist, before
		// the activity is torn down.
		if (playListView != null) {
			playListView.setAdapter(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops pending cover loads while hidden. onResume reactivates the cache before refreshing
		// rows, so rebinding can load covers again.
		atlasCache.cancelAll();
	}

	@Override
	protected void onResume() {
		super.onResume();

		atlasCache.activate();

		// The adapter stays null until the first page has arrived.
		if (playListView.getAdapter() != null)
			((ArrayAdapter<?>) playListView.getAdapter()).notifyDataSetChanged();
		autoCloseController.startTimer();
	}

	@Override
	protected void onSave() {
		super.onSave();
		storageDAO.backupData(Playlist.class, playlist);
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		playlist = storageDAO.restoreData(Playlist.class);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		autoCloseController.reset();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	/**
	 * On success the intent's url, station name and title are stamped onto the result so they
	 * survive onSave/onRestore. Then the indicator is hidden, the banner is refreshed with the
	 * playlist's ad properties, its timer is started at once, analytics are sent and the list is
	 * built. A timeout or error only logs and shows a toast, and the indicator stays visible.
	 */
	private void initializePlaylist() {
		// test data may override the url here
		url = testingHelper.prepareTestData(5200, url);
		mirabexHttpUtils.getPlaylist(url, handlerWrapper, new DataCallback<Playlist>() {

			@Override
			public void onTimeout(SocketTimeoutException e) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - timeput exception", e);
				CustomToast.showToast(PlaylistActivity.this, R.string.connection_error);
			}

			@Override
			public void onReady(Playlist object) {
				object.setUrl(url);
				object.setStationName(stationName);
				object.setTitle(title);
				playlist = object;
				hideIndicator(indicatorImageView);

				initializeAdBanner();
				startAdBannerTimer(0L);

				GoogleAnalytics.sendScreenName(PlaylistActivity.this, playlist.getPageName());
				if (playlist.getAnalyticsEvent().supported())
					analyticsHelper.event(object.getAnalyticsEvent().getAnalyticsEventName());

				initializeLisView();
			}

			@Override
			public void onError(Exception e) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - error", e);
				CustomToast.showToast(PlaylistActivity.this, R.string.connection_error);
			}
		});
	}

	private void loadNextPlaylist() {
		if (nextPlaylistLoading)
			return;
		nextPlaylistLoading = true;
		showIndicator(indicatorImageView);
		// Fetches the page at the current next-items url and merges it into the existing playlist
		// instead of replacing it. A timeout or error clears the guard, so the next bind of the
		// trailing row tries again.
		mirabexHttpUtils.getPlaylist(playlist.getCells().getNextItemsUrl(), handlerWrapper, new DataCallback<Playlist>() {

			@Override
			public void onTimeout(SocketTimeoutException e) {
				nextPlaylistLoading = false;
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - timeput exception", e);
				CustomToast.showToast(PlaylistActivity.this, R.string.connection_error);
			}

			@Override
			public void onReady(Playlist object) {
				nextPlaylistLoading = false;
				// Once the end-of-list flag turns true, getCount drops the trailing row and no
				// further pages are requested.
				playlist.getCells().setNextItemsUrl(object.getCells().getNextItemsUrl());
				playlist.getCells().setEol(object.getCells().getEol());
				playlist.addCells(object);
				playlist.getAdListProperties().copyFrom(object.getAdListProperties());
				// test data may override the playlist here
				playlist = testingHelper.prepareTestData(5210, playlist);
				requestPropertiesCache = null;
				hideIndicator(indicatorImageView);
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError(Exception e) {
				nextPlaylistLoading = false;
				Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - error", e);
			}
		});
	}

	/**
	 * Caches the views of one cell and fills them from a PlaylistItem, or blanks them to the
	 * loading image.
	 */
	private class PlayListCellHolder {
		public RoundedImageView	imageView;
		public TextView			line1;
		public TextView			line2;
		public TextView			line3;
		public ViewGroup		layout;

		public void createView(ViewGroup view) {
			layout = view;
			imageView = (RoundedImageView) view.findViewById(R.id.imageview);
			line1 = (TextView) view.findViewById(R.id.first_line_textview);
			line2 = (TextView) view.findViewById(R.id.second_line_textview);
			line3 = (TextView) view.findViewById(R.id.third_line_textview);

			line1.setText("");
			line2.setText("");
			line3.setText("");

			refreshImageBackground(imageView);

			// The same radius is used for the text background and the image corners, so the two
			// parts of the cell match.
			float dimen = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);
			layout.findViewById(R.id.text_layout).setBackgroundDrawable(ColorChanger.buildRoundedDrawable(PlaylistActivity.this, dimen, Color.WHITE, false, false, true, true));
			imageView.setRadius(dimen);
			imageView.setCornersEnabled(true, true, true, true);
		}

		public void setupView(PlaylistItem item) {
			int margin = uiCalculations.dimenInPixels(R.dimen.vertical_ui_cells_margin);
			// Square side for two columns. For example, a 1080 px screen with a 16 px margin gives
			// 540 − 16 − 8 = 516.
			int width = uiCalculations.getScreenWidth() / 2 - margin - margin / 2;

			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = width;
			params.height = width;
			imageView.setLayoutParams(params);
			refreshImageBackground(imageView);

			line1.setText(item.getLine1());
			line2.setText(item.getLine2());
			line3.setText(item.getLine3());

			// load the image
			loadImage(item, imageView, width, width);
		}

		public void clearView() {
			refreshImageBackground(imageView);
			line1.setText("");
			line2.setText("");
			line3.setText("");
		}
	}

	private void refreshImageBackground(ImageView imageView) {
		imageView.setImageResource(R.drawable.loading);
	}

	/**
	 * One list row with two cells. The layout tags 0 and 1 are the index passed to cell.getItem
	 * when a cell is tapped.
	 */
	private class PlayListLineHolder {
		public RelativeLayout	layout1;
		public RelativeLayout	layout2;
		public PlaylistCell		cell;
		public PlayListCellHolder cell1;
		public PlayListCellHolder cell2;

		public void createView(View mainLayout) {
			layout1 = (RelativeLayout) mainLayout.findViewById(R.id.cell_layout1);
			layout1.setTag(0);

			layout2 = (RelativeLayout) mainLayout.findViewById(R.id.cell_layout2);
			layout2.setTag(1);

			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cell is null on the trailing loading row, so taps there do nothing.
					if (cell == null)
						return;
					PlaylistItem item = cell.getItem((Integer) v.getTag());
					if (item == null)
						return;

					openSongInfo(item.getNextScreenUrl(), item.getLine2());
				}
			};

			layout1.setOnClickListener(onClickListener);

			layout2.setOnClickListener(onClickListener);

			cell1 = new PlayListCellHolder();
			cell1.createView(layout1);

			cell2 = new PlayListCellHolder();
			cell2.createView(layout2);
		}

		/**
		 * Null clears both cells, which is the trailing row. A missing second item blanks only
		 * cell2, as on a last row with an odd count.
		 */
		public void setupView(PlaylistCell cell) {
			this.cell = cell;
			if (cell == null) {
				cell1.clearView();
				cell2.clearView();
				return;
			}

			// setup first
			if (cell.getFirstPlaylistItem() != null) {
				cell1.setupView(cell.getFirstPlaylistItem());
			} else
				cell1.clearView();

			// setup second
			if (cell.getSecondPlaylistItem() != null) {
				cell2.setupView(cell.getSecondPlaylistItem());
			} else
				cell2.clearView();

		}

	}

	/**
	 * Starts a new request generation for this view: a fresh id plus a reset retry budget, so any
	 * late result or retry from a previous binding is ignored.
	 */
	private void loadImage(final PlaylistItem playlistItem, final ImageView imageView, final int width, final int height) {
		final long requestId = requestCounter.incrementAndGet();
		imageView.setTag(R.id.random_number, requestId);
		imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
		internalLoadImage(playlistItem, imageView, width, height, requestId);
	}

	private void internalLoadImage(final PlaylistItem playlistItem, final ImageView imageView, final int width, final int height, final long requestId) {

		atlasCache.loadOrGetDrawable(playlistItem.getCoverArt(), null, null, width, height, true, null, new AtlasCache.LoadDrawableCallback() {

			@Override
			public void loaded(Drawable drawable, Object data) {
				// ignore results of outdated requests for a recycled view
				if (imageView.getTag(R.id.random_number) instanceof Long && (Long) imageView.getTag(R.id.random_number) == requestId) {
					if (drawable == null) {

						LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");

						boolean isTriesAvailable = true;

						// With no budget tag, the count is set to 0. This attempt still retries,
						// and the next failure stops, so only one retry is made.
						if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
							LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
							imageView.setTag(R.id.left_tries, 0);
						} else {

							int leftTries = (Integer) imageView.getTag(R.id.left_tries);
							if (leftTries <= 0) {
								LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
								isTriesAvailable = false;
							} else {
								imageView.setTag(R.id.left_tries, --leftTries);

								LogFactory.get().i(PlaylistActivity.class, "Left " + leftTries + " tries. Retrying");

								isTriesAvailable = true;
							}
						}

						if (isTriesAvailable) {
							// Retries after 500 ms with the same requestId, so a retry for a view
							// that was rebound in the meantime is also discarded.
							handlerWrapper.postDelayed(new Runnable() {

								@Override
								public void run() {
									internalLoadImage(playlistItem, imageView, width, height, requestId);
								}
							}, 500L);
						}

					} else {
						imageView.setImageDrawable(drawable);
					}
				}
			}

		}, handlerWrapper.getHandler());

	}

	private void initializeLisView() {
		// Backed by the playlist's cell list. Cells appended by loadNextPlaylist appear after
		// notifyDataSetChanged.
		listAdapter = new ArrayAdapter<PlaylistCell>(PlaylistActivity.this, R.layout.playlist_item, 0, playlist.getPlaylistCells()) {

			private boolean isListEnd() {
				return playlist.getCells().isEol();
			}

			@Override
			public int getCount() {
				int superCount = super.getCount();
				// For example, 10 cells with more pages give a count of 11, and position 10 is the
				// trailing loading row.
				return isListEnd() ? superCount : superCount + 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View mainLayout;
				PlayListLineHolder holder;
				if (convertView == null) {
					mainLayout = getLayoutInflater().inflate(R.layout.playlist_item, null);
					uiManager.setDefaultFontForView(mainLayout);
					VerticalViewAdapter.disableDrawingCaches(mainLayout);

					holder = new PlayListLineHolder();
					holder.createView(mainLayout);

					mainLayout.setTag(holder);
				} else {
					mainLayout = convertView;
					holder = (PlayListLineHolder) convertView.getTag();
				}

				// the extra last row triggers loading of the next page
				if (position == getCount() - 1 && !isListEnd()) {
					// Hidden and cleared so a recycled row shows no stale covers while the next
					// page loads.
					mainLayout.setVisibility(View.INVISIBLE);

					holder.setupView(null);

					loadNextPlaylist();
				} else {
					mainLayout.setVisibility(View.VISIBLE);
					if (!playListItemSizeCalculated) {
						int padding = (int) getResources().getDimension(R.dimen.playlist_cell_image_full_padding);
						playListItemWidth = uiCalculations.getScreenWidth() / 2 - padding;
						playListItemHeight = playListItemWidth;
						playListItemSizeCalculated = true;
					}

					holder.setupView(getItem(position));
				}

				return mainLayout;
			}

		};

		playListView.setScrollingCacheEnabled(false);
		playListView.setAdapter(listAdapter);
	}

	/**
	 * Opens SongInfoActivity with the item's next-screen url as its url and the item's second line
	 * as its title.
	 */
	private void openSongInfo(String url, String title) {
		Intent songInfoActivityIntent = new Intent();
		songInfoActivityIntent.putExtra(NXT_SCRN_URL, url);
		songInfoActivityIntent.putExtra("nxt_scrn_title", title);
		songInfoActivityIntent.setClass(PlaylistActivity.this, SongInfoActivity.class);
		songInfoActivityIntent.setPackage(getPackageName());
		MirabexAppUtils.openActivity(this, SongInfoActivity.class, songInfoActivityIntent);
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		return bannerPlace != null ? bannerPlace.getWrapper() : null;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Before the first page arrives, this falls back to the base class's properties.
		return playlist != null ? playlist.getAdListProperties().toAdRequestProperties() : super.createAdBannerProperties();
	}
}
