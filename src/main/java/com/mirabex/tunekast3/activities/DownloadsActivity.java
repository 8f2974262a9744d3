/*
 * Shows the episodes held by the podcast downloader as a list, filters them by search text, opens
 * an episode screen, plays an episode from its row and removes a download after a confirmation
 * dialog. onCreate builds the UI, which fills filteredItems from
 * podcastDownloader.getDownloads(true), backs the adapter with that same list and registers
 * listeners on the downloader. Each added, completed, canceled or removed download re-runs
 * applySearchFiler with forced filtering, which rebuilds filteredItems and notifies the adapter.
 * Search typing is debounced by a Timer whose task posts the filter back through handlerWrapper,
 * and every key or touch resets the auto-close timer.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.PodcastEpisodePlayer;
import com.mirabex.tunekast3.ui.controls.PodcastEpisodePlayButton;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.AtlasCache.LoadDrawableCallback;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class DownloadsActivity extends BaseAdActivity
{
	/**
	 * Retry budget stored in an image view's left_tries tag by loadImage. Each failed load lowers
	 * it by one, so with 3 an image is requested at most four times: the first attempt plus 3
	 * retries (3→2, 2→1, 1→0, then skipped).
	 */
	protected static final int MAX_TRIES_COUNT = 3;

	@InjectView(R.id.downloads_listview)
	private ListView listView;

	/**
	 * Image cache used by internalLoadImage; onResume activates it and onPause cancels all of its
	 * pending requests.
	 */
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	@InjectView(R.id.downloads_ic_search)
	private ImageView imageViewSearch;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.downloads_header_button_edit)
	private Button buttonEdit;

	@InjectView(R.id.header_back_button)
	private ImageView buttonBack;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	/**
	 * Search icon layout shown as a hint only while the search field is empty; the text watcher
	 * toggles it.
	 */
	@InjectView(R.id.downloads_search_icon_layout)
	private View searchHintTextView;

	@InjectView(R.id.downloads_search_edit)
	private EditText editTextSearch;

	/**
	 * Bound to the same view id as cancelSearchButton, so both fields point at one button: this
	 * one receives the click listener, the other is resized by showSearchButton.
	 */
	@InjectView(R.id.downloads_search_cancel)
	private Button buttonCancelSearch;

	@InjectView(R.id.downloads_search_cancel)
	private Button cancelSearchButton;

	@InjectView(R.id.downloads_search_clear)
	private Button clearSearchButton;

	/**
	 * Edit mode flag. Outside onCreate it is changed only through setEdit, which keeps the edit
	 * button label in step with it. While it is set, row taps in the list are ignored.
	 */
	private boolean isEdit;
	/**
	 * Assigned inside the argument list of the drawable builder in initializeUi.
	 */
	private float cornerRadius;
	private Drawable imageBackgroundDrawable;

	private InputMethodManager inputMethodManager;

	/**
	 * filteredItems is the adapter's backing list, so applySearchFiler clears and refills it in
	 * place. Assigning a new list object would leave the adapter showing the old one.
	 */
	private ArrayAdapter<DownloadItem> listAdapter;
	private List<DownloadItem> filteredItems;

	/**
	 * Id of the item named in the latest added, completed or canceled downloader callback.
	 */
	private String currentId;

	@Inject
	private ParserFactory parserFactory;

	/**
	 * Last filter handed to applySearchFiler. It starts empty, so an unforced empty filter does
	 * not trigger a rebuild. A new unforced filter is compared with it ignoring case.
	 */
	private String currentFilter = "";

	/**
	 * Created on the first tap of a row's play control, then moved to whichever row control is
	 * tapped later.
	 */
	private PodcastEpisodePlayer podcastEpisodePlayer;
	/**
	 * Pending debounce timer for search typing; null when nothing is scheduled.
	 */
	private Timer searchTimer;
	private AdManager.AdBannerPlace adPlace;

	/**
	 * Each added, completed or canceled callback records the item id and re-applies the current
	 * filter with force, so the list reflects the new set of downloads even when the search text
	 * is unchanged.
	 */
	private PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener()
	{
		@Override
		public void onReady()
		{
		}

		@Override
		public void onItemError(final DownloadItem item, final Object error)
		{
			// A null error is logged as "<null>" instead of calling toString on it.
			LogFactory.get().i(DownloadsActivity.class,
					"Fail to load episode = " + item + ", error : " + ((error == null) ? "<null>" : error.toString()));
		}

		@Override
		public void onItemComplete(DownloadItem item)
		{
			currentId = item.getId();
			LogFactory.get().i(DownloadsActivity.class, "Episode downloaded! " + item);

			applySearchFiler(currentFilter, true);

			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemCanceled(DownloadItem item)
		{
			currentId = item.getId();
			LogFactory.get().i(DownloadsActivity.class, "Episode canceled! " + item);

			applySearchFiler(currentFilter, true);

			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemAdded(final DownloadItem item)
		{
			currentId = item.getId();

			LogFactory.get().i(DownloadsActivity.class, "New Episode added! " + item);

			applySearchFiler(currentFilter, true);

			listAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Registered in setListeners and unregistered in onDestroy together with statusListener. It
	 * walks only the rows currently attached to the list (getChildCount), whose tags getView sets
	 * to ListViewHolder instances.
	 */
	private PodcastDownloader.ProgressListener progressListener = new PodcastDownloader.ProgressListener()
	{
		@Override
		public void onUpdated(final DownloadItem item, final int progress)
		{
		}

		@Override
		public void onProgress(final DownloadItem item, final float progress)
		{
			for (int i = 0; i < listView.getChildCount(); i++)
			{
				Object rowTag = listView.getChildAt(i).getTag();
				if (rowTag != null)
				{
					if (rowTag instanceof ListViewHolder)
					{
					}
				}
			}
		}
	};
	/**
	 * Seeded with the current time; supplies the per-request tokens that loadImage writes into an
	 * image view's random_number tag.
	 */
	private Random random = new Random(System.currentTimeMillis());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.downloads_activity);

		isEdit = false;

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		initializeUi();

		// Until this line runs, adPlace is null and getAdView returns null.
		adPlace = adBannerRequestController.createPlace("downloads", "banner", this, adBannerContainer);

		adBannerRequestController.createBannerForPlace(adPlace);

		initializeAdBanner();
	}

	private void initializeUi()
	{
		// The radius comes from a dimension resource and is also kept in cornerRadius by the
		// assignment inside the call.
		imageBackgroundDrawable = ColorChanger.buildRoundedDrawable(this,
				cornerRadius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius), Color.WHITE, true, true, true,
				true);

		// The indicator stays visible while the list is built and is hidden again once
		// initializeListView returns.
		showIndicator(indicatorImageView);

		// Falls back to the podcast_episodes string when the intent extra is missing or empty.
		String title = getIntent().getStringExtra("nxt_scrn_title");
		if (TextUtils.isEmpty(title))
			title = getString(R.string.podcast_episodes);

		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
		// The header is resized only when the layout contains it.
		if (headerLayout != null)
			uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, headerLayout);

		titleTextView.setText(title);
		buttonBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DownloadsActivity.this.finish();
			}
		});

		TextView t = (TextView) findViewById(R.id.downloads_text_label1);
		t.setText(t.getText().toString().toUpperCase());
		t.setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);

		t = (TextView) findViewById(R.id.downloads_text_label2);
		t.setTypeface(getUiManager().getCustomFont(0).getTypeface(), Typeface.NORMAL);

		initializeListView();

		hideIndicator(indicatorImageView);

		setListeners();

		// Forces a rebuild and leaves currentFilter at "". The list already holds all downloads at
		// this point, so it ends with the same full set.
		applySearchFiler("", true);
	}

	private void setListeners()
	{
		buttonEdit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEdit(!isEdit);
			}
		});

		// The cancel button cancels any pending debounce first, so older text cannot be applied
		// after the reset. Clearing the field then fires the text watcher, which schedules ""
		// again. That call finds currentFilter already "" and returns without rebuilding.
		buttonCancelSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelSearchTimer();

				handlerWrapper.post(new Runnable()
				{
					@Override
					public void run()
					{
						applySearchFiler("", false);
						showSearchButton(false);
						clearSearchButton.setVisibility(View.GONE);
						editTextSearch.getText().clear();
						listView.requestFocus();

						hideKeyboard();
					}
				});

			}
		});

		// Focus on the search field expands the cancel button and losing focus collapses it.
		editTextSearch.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (v == editTextSearch)
				{
					if (hasFocus)
					{
						showSearchButton(true);
					}
					else
					{
						showSearchButton(false);
					}
				}
			}
		});

		editTextSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editTextSearch.requestFocus();
				showSearchButton(true);
			}
		});

		// Each change restarts the 400 ms timer, so typing "abc" quickly gives one filter pass 400
		// ms after the last key. The hint and the clear button switch at once on whether the text
		// is empty.
		editTextSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				startSearchTimer();

				if (s.length() > 0)
				{
					searchHintTextView.setVisibility(View.GONE);
					clearSearchButton.setVisibility(View.VISIBLE);
				}
				else
				{
					searchHintTextView.setVisibility(View.VISIBLE);
					clearSearchButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
			}
		});
		// The keyboard search action applies the filter at once instead of waiting for the timer.
		// If the timer then fires with the same text, it matches currentFilter ignoring case and
		// does nothing. Returning true consumes the action; any other action is left to default
		// handling.
		editTextSearch.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					applySearchFiler(v.getText().toString(), false);
					showSearchButton(false);
					hideKeyboard();

					listView.requestFocus();

					return true;
				}
				return false;
			}
		});
		// Clearing the text goes through the text watcher, which schedules the empty filter and
		// shows the hint again.
		clearSearchButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editTextSearch.getText().clear();
				editTextSearch.requestFocus();
			}
		});
		// Pointing every next-focus direction at the list itself keeps directional navigation from
		// moving focus out of the list.
		listView.setFocusable(true);
		listView.setNextFocusDownId(listView.getId());
		listView.setNextFocusUpId(listView.getId());
		listView.setNextFocusLeftId(listView.getId());
		listView.setNextFocusRightId(listView.getId());
		listView.setFocusableInTouchMode(true);
		listView.requestFocus();

		// Listeners are registered only after the list and adapter exist, because their callbacks
		// use listAdapter and listView; onDestroy unregisters both.
		podcastDownloader.registerStatusListener(statusListener);
		podcastDownloader.registerProgressListeer(progressListener);

	}


	/**
	 * Shows or collapses the cancel button by its layout width, WRAP_CONTENT or 0; its visibility
	 * is left unchanged.
	 */
	private void showSearchButton(boolean visible)
	{
		if (visible)
		{
			ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			cancelSearchButton.setLayoutParams(layoutParams);
		}
		else
		{
			ViewGroup.LayoutParams layoutParams = cancelSearchButton.getLayoutParams();
			layoutParams.width = 0;
			cancelSearchButton.setLayoutParams(layoutParams);
		}
	}

	/**
	 * The first back press in edit mode only leaves edit mode; the next one finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (isEdit)
			setEdit(false);
		else
			super.onBackPressed();
	}

	/**
	 * Uses the search field's window token, so it hides the keyboard opened for that field.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
	}

	/**
	 * Returns null before onCreate has created the ad place.
	 */
	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView()
	{
		if (adPlace != null)
			return adPlace.getWrapper();

		return null;
	}

	@Override
	public ViewGroup getAdBannerContainer()
	{
		return adBannerContainer;
	}

	/**
	 * Ad properties are read as JSON from shared preferences under a fixed key.
	 */
	@Override
	protected AdRequestProperties createAdBannerProperties()
	{
		return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
				AdRequestProperties.class, preferences);
	}

	/**
	 * Nulling the field lets this be called repeatedly and lets startSearchTimer always begin from
	 * a clean state.
	 */
	private void cancelSearchTimer()
	{
		if (searchTimer != null)
		{
			searchTimer.cancel();
			searchTimer = null;
		}
	}

	/**
	 * Debounce delay in milliseconds between the last keystroke and the filter pass.
	 */
	private static final long SEARCH_DELAY = 400;

	/**
	 * java.util.Timer runs its task on its own background thread, so the task posts to
	 * handlerWrapper before touching editTextSearch or the list. The text is read when the task
	 * runs, not when it was scheduled, so it is always the latest input.
	 */
	private void startSearchTimer()
	{
		cancelSearchTimer();

		searchTimer = new Timer();

		searchTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				handlerWrapper.post(new Runnable()
				{
					@Override
					public void run()
					{
						final String filter = editTextSearch.getText().toString();

						applySearchFiler(filter, false);
					}
				});
			}
		}, SEARCH_DELAY);
	};

	/**
	 * Does nothing when the mode is unchanged, so calls from onResume and onBackPressed do not
	 * refresh the list for no reason. The null check covers calls made before initializeListView
	 * has created the adapter.
	 */
	private void setEdit(boolean edit)
	{
		if (edit != isEdit)
		{
			isEdit = edit;

			if (isEdit)
			{
				buttonEdit.setText(R.string.string_done);
			}
			else
			{
				buttonEdit.setText(R.string.string_edit);
			}

			// force to update items
			if (listAdapter != null)
			{
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Decides whether to rebuild, then rebuilds filteredItems from the downloader. A forced call
	 * always rebuilds. An unforced empty filter rebuilds only if currentFilter was non-empty. An
	 * unforced text filter rebuilds only if it differs from currentFilter ignoring case, so "Tech"
	 * followed by "tech" does nothing.
	 */
	private synchronized void applySearchFiler(final String filter, boolean forcedFilter)
	{
		boolean needFiltering = false;
		boolean showAll = false;

		if (TextUtils.isEmpty(filter))
		{
			showAll = true;

			if (!forcedFilter)
			{
				if (!TextUtils.isEmpty(currentFilter))
				{
					needFiltering = true;
				}
			}
			else
			{
				needFiltering = true;
			}
		}
		else
		{
			if (!forcedFilter)
			{
				if (!filter.equalsIgnoreCase(currentFilter))
				{
					needFiltering = true;
				}
			}
			else
			{
				needFiltering = true;
			}
		}

		// currentFilter is updated even when no rebuild follows, so in the example above it
		// becomes "tech".
		currentFilter = filter;

		if (!needFiltering)
			return;

		filteredItems.clear();

		// Works on a copy of the downloader's list, so filtering reads from a separate list
		// object.
		List<DownloadItem> tmpItems = new ArrayList<DownloadItem>(podcastDownloader.getDownloads(true));

		if (showAll)
		{
			filteredItems.addAll(tmpItems);
		}
		else
		{
			// LITERAL makes characters such as "." or "(" in the typed text match as themselves
			// and keeps them from being read as regex syntax. Combined with CASE_INSENSITIVE and
			// find(), this is a case-insensitive substring search, so "c++" matches "Learning
			// C++".
			Pattern pattern = Pattern.compile(currentFilter, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
			// Checks episode title, episode description, podcast name and podcast description in
			// that order. The else-if chain adds an item at most once, and empty or null fields
			// are skipped by TextUtils.isEmpty.
			for (DownloadItem item : tmpItems)
			{
				if (!TextUtils.isEmpty(item.getEpisode().getEpisodeTitle())
						&& pattern.matcher(item.getEpisode().getEpisodeTitle()).find())
				{
					filteredItems.add(item);
				}
				else if (!TextUtils.isEmpty(item.getEpisode().getEpisodeDescription())
						&& pattern.matcher(item.getEpisode().getEpisodeDescription()).find())
				{
					filteredItems.add(item);
				}
				else if (!TextUtils.isEmpty(item.getPodcastName()) && pattern.matcher(item.getPodcastName()).find())
				{
					filteredItems.add(item);
				}
				else if (!TextUtils.isEmpty(item.getPodcastDescription())
						&& pattern.matcher(item.getPodcastDescription()).find())
				{
					filteredItems.add(item);
				}
			}
		}
		listAdapter.notifyDataSetChanged();
	};

	/**
	 * Resetting currentFilter to "" makes the unforced call below treat the same text as new. It
	 * then rebuilds from the current downloads, which may have changed while the activity was
	 * paused.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		autoCloseController.startTimer();
		atlasCache.activate();

		setEdit(false);

		String filter = editTextSearch.getText().toString();

		if (!TextUtils.isEmpty(filter))
		{
			currentFilter = "";

			applySearchFiler(filter, false);
		}

		if (listView.getAdapter() != null)
		{
			((ArrayAdapter<DownloadItem>) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Drops pending image requests while the activity is not visible.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		atlasCache.cancelAll();
	}

	/**
	 * Listeners are removed before super.onDestroy so the downloader stops calling into this
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		podcastDownloader.unregisterStatusListener(statusListener);
		podcastDownloader.unregisterProgressListener(progressListener);

		super.onDestroy();
	}

	private void initializeListView()
	{
		filteredItems = new ArrayList<DownloadItem>();
		filteredItems.addAll(podcastDownloader.getDownloads(true));

		// getView inflates podcast_episode_item itself, so the layout resource given here does not
		// shape the rows.
		listAdapter = new CustomListAdapter(this, R.layout.podcast_show, 0, filteredItems);

		listView.setScrollingCacheEnabled(false);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
			{
				if (!isEdit)
				{
					// The bounds check covers a tap that arrives after filteredItems has shrunk.
					// An item without an episode produces a toast instead of opening the screen.
					if (pos >= 0 && pos < filteredItems.size())
					{
						DownloadItem item = filteredItems.get(pos);
						if (item != null && item.getEpisode() != null)
						{
							Intent intent = new Intent();
							intent.setClass(DownloadsActivity.this, EpisodeActivity.class);
							intent.setPackage(getPackageName());
							// The item is passed as JSON under the key "DownloadItem" (the class's
							// simple name), together with the EXTRA_USE_DOWNLOADS flag.
							intent.putExtra("EXTRA_USE_DOWNLOADS", true);

							DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
							String serializedJson = parser.serialize(item, null).toString();

							intent.putExtra(DownloadItem.class.getSimpleName(), serializedJson);

							MirabexAppUtils.openActivity(DownloadsActivity.this, EpisodeActivity.class, intent);
						}
						else
						{
							CustomToast.showToast(DownloadsActivity.this, getString(R.string.downloads_episode_was_removed));
						}
					}
				}
			}
		});
	}

	/**
	 * Every key event restarts the auto-close countdown before normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		autoCloseController.reset();

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Every touch restarts the auto-close countdown before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		autoCloseController.reset();

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Linear scan that returns the first index whose id equals the given id, or -1 when nothing
	 * matches or the id is null. The list itself must not be null.
	 */
	public int getItemIndexById(final List<DownloadItem> list, final String id)
	{
		if (id != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (id.equals(list.get(i).getId()))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Opens the episode screen like a row tap, but without the EXTRA_USE_DOWNLOADS flag or
	 * setPackage. A null item is ignored. getView calls it from each row's text area.
	 */
	public void toEpisode(final DownloadItem item)
	{
		if (item != null)
		{
			Intent intent = new Intent();

			DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
			String serializedJson = parser.serialize(item, null).toString();

			intent.putExtra(DownloadItem.class.getSimpleName(), serializedJson);
			intent.setClass(this, EpisodeActivity.class);
			MirabexAppUtils.openActivity(this, EpisodeActivity.class, intent);
		}
	}

	/**
	 * Tags the view with a fresh random token and the full retry budget. A later call on the same
	 * view replaces the token, so callbacks from the earlier request are ignored.
	 */
	private void loadImage(final DownloadItem podcastShow, final ImageView imageView, final Integer requiredWith,
			final Integer requiredHeight)
	{
		final long randomNumber = random.nextLong();

		imageView.setTag(R.id.random_number, randomNumber);
		imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);

		internalLoadImage(podcastShow, imageView, requiredWith, requiredHeight, randomNumber);
	}

	/**
	 * The callback runs on handlerWrapper's handler. It applies a result only if the view still
	 * carries this request's token; otherwise the view has been reused for another request.
	 */
	private void internalLoadImage(final DownloadItem podcastShow, final ImageView imageView, final Integer requiredWith,
			final Integer requiredHeight, final long randomNumber)
	{
		atlasCache.loadOrGetDrawable(podcastShow.getPodcastImgUrl(), null, podcastShow.getPodcastImgMd5(), requiredWith,
				requiredHeight, true, null, new LoadDrawableCallback()
				{
					@Override
					public void loaded(Drawable result, Object tag)
					{
						// ignore results of an outdated request for this view
						if (imageView.getTag(R.id.random_number) instanceof Long
								&& ((Long) imageView.getTag(R.id.random_number)) == randomNumber)
						{
							if (result != null)
							{
								imageView.setImageDrawable(result);
							}
							else
							{
								LogFactory.get().i(PlaylistActivity.class,
										"Bitmap is not loaded"); //$NON-NLS-1$

								boolean needToRetry = false;

								// Each failed load spends one try and schedules another attempt
								// 500 ms later with the same token, so the retry stays valid
								// unless the view has been given a new request.
								if (imageView.getTag(R.id.left_tries) instanceof Integer)
								{
									int leftTries = (Integer) imageView.getTag(R.id.left_tries);
									if (leftTries > 0)
									{
										imageView.setTag(R.id.left_tries, leftTries - 1);
										needToRetry = true;

										LogFactory.get().i(PlaylistActivity.class,
												"Left " + (leftTries - 1) + " tries. Retrying"); //$NON-NLS-1$ //$NON-NLS-2$
									}
									else
									{
										LogFactory.get().i(PlaylistActivity.class,
												"Can't load image. Skipping."); //$NON-NLS-1$
									}
								}
								else
								{
									// With no left_tries tag the view gets 0 and one retry; if
									// that fails as well, the 0 stops further retries.
									LogFactory.get().w(PlaylistActivity.class,
											"Left tries not found. Trying only once"); //$NON-NLS-1$
									imageView.setTag(R.id.left_tries, 0);
									needToRetry = true;
								}

								if (needToRetry)
								{
									handlerWrapper.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											internalLoadImage(podcastShow, imageView, requiredWith, requiredHeight, randomNumber);
										}
									}, 500);
								}
							}
						}
					}
				}, handlerWrapper.getHandler());
	}

	/**
	 * listeningPosition is the list position of the play control tapped last and starts at 0.
	 * Tapping a play control changes it without notifying the adapter, so other rows pick up the
	 * change when they are next bound.
	 */
	private class CustomListAdapter extends ArrayAdapter<DownloadItem>
	{

		private int listeningPosition = 0;

		public CustomListAdapter(Context context, int resource, int textViewResourceId, List<DownloadItem> objects)
		{
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Attached once per row to its "more" image. It reads the row's item from the tag that
		 * getView sets and asks for confirmation. Yes removes the item; No just dismisses the
		 * dialog.
		 */
		private OnClickListener removeItemListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.getTag(R.id.tag_downloads_item) != null
						&& v.getTag(R.id.tag_downloads_item) instanceof DownloadItem)
				{
					final DownloadItem itemForRemove = (DownloadItem) v.getTag(R.id.tag_downloads_item);

					AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadsActivity.this);

					dialog.setTitle(R.string.downloads_activity_remove_title);
					dialog.setMessage(String.format(getString(R.string.downloads_activity_remove_message),
							itemForRemove.getEpisode().getEpisodeTitle()));

					dialog.setPositiveButton(R.string.yes_button_small, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeItem(itemForRemove);
						}
					});
					dialog.setNegativeButton(R.string.no_button_small, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});

					AlertDialog alert = dialog.create();
					alert.show();
				}
			}
		};

		/**
		 * Stops playback first when the audio service is in episode context and is playing, paused
		 * or buffering, and the item id equals the current episode's audio URL ignoring case. A
		 * failed removal is only logged. The list is rebuilt with force either way.
		 */
		private void removeItem(final DownloadItem item)
		{
			// stop the episode if it is the one being removed
			if (audioServiceController.getRawAudioServiceContext() == AudioServiceController.CONTEXT_EPISODE)
			{
				int state = audioServiceController.getRawAudioServiceState();
				if (state == MediaPlayerService.STATE_PLAYING
						|| state == MediaPlayerService.STATE_PAUSED
						|| state == MediaPlayerService.STATE_BUFFERING)
				{
					String url = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();

					if (item.getId().equalsIgnoreCase(url))
					{
						audioServiceController.stopEpisode();
					}
				}
			}

			if (!podcastDownloader.removeItem(item.getId()))
			{
				LogFactory.get().e(DownloadsActivity.class, "Fail to remove item with id : " + item.getId());
			}

			applySearchFiler(currentFilter, true);

			listAdapter.notifyDataSetChanged();
		}

		/**
		 * Uses the holder pattern: a new row is inflated and gets a ListViewHolder in its tag, and
		 * a recycled row reuses its holder. Every bind sets visibility, text and listeners again
		 * because a recycled row still carries the previous item's state.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			final ListViewHolder holder;

			if (convertView == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.podcast_episode_item, null);
				uiManager.setDefaultFontForView(convertView);

				VerticalViewAdapter.disableDrawingCaches(convertView);

				holder = new ListViewHolder(convertView, removeItemListener);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ListViewHolder) convertView.getTag();
			}

			final DownloadItem downloadItem = filteredItems.get(position);

			convertView.setVisibility(View.VISIBLE);

			if (!downloadItem.getEpisode().getEpisodeTitle().isEmpty())
			{
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(downloadItem.getEpisode().getEpisodeTitle());
				holder.title.setTypeface(getUiManager().getCustomFont(1).getTypeface(),
						Typeface.BOLD);
			}
			else
			{
				holder.title.setVisibility(View.GONE);
			}

			if (!downloadItem.getEpisode().getEpisodeDescription().isEmpty())
			{
				holder.description.setVisibility(View.VISIBLE);
				holder.description.setText(downloadItem.getEpisode().getEpisodeDescription());
			}
			else
			{
				holder.description.setVisibility(View.GONE);
			}

			if (!downloadItem.getEpisode().getDuration().isEmpty())
			{
				// Duration is a count of seconds formatted as H:MM:SS. For example, 3725 gives
				// hour 1, minute 62 % 60 = 2 and second 5, shown as "1:02:05".
				int second = Integer.parseInt(downloadItem.getEpisode().getDuration());
				int hour = second / 3600;
				int minute = second / 60 % 60;
				second = second % 60;

				holder.songLength.setVisibility(View.VISIBLE);
				holder.songLength.setText(String.format("%d:%02d:%02d", hour, minute, second));
			}
			else
			{
				holder.songLength.setVisibility(View.GONE);
			}

			// A new listener on each bind captures this row's item, so a recycled row does not
			// open the previous item.
			holder.textLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toEpisode(downloadItem);
				}
			});

			// removeItemListener reads this tag, so it must be refreshed on each bind for the
			// dialog to target the right item.
			holder.more.setTag(R.id.tag_downloads_item, downloadItem);

			// Rows other than the listening one are reset to the plain play icon, because a
			// recycled row may still show stop or loading. The listening row follows the player's
			// state only when the player exists, is in its own audio context and has a current
			// episode.
			if (listeningPosition != position)
			{
				holder.playPauseControl.findViewById(R.id.player_play_image_view).setVisibility(View.VISIBLE);
				holder.playPauseControl.findViewById(R.id.player_stop_image_view).setVisibility(View.GONE);
				holder.playPauseControl.findViewById(R.id.player_load_image_view).setVisibility(View.GONE);
			}
			else
			{
				if (podcastEpisodePlayer != null
						&& podcastEpisodePlayer.isMyContext(podcastEpisodePlayer.getAudioController()
								.getRawAudioServiceContext())
						&& podcastEpisodePlayer.whetherAnCurrentEpisodeToPlayer())
				{
					PodcastEpisodePlayButton playButton = (PodcastEpisodePlayButton) podcastEpisodePlayer
							.getControl(PodcastEpisodePlayer.Controls.PLAY_BUTTON);

					int episodeState = podcastEpisodePlayer.getAudioController().getRawAudioServiceState();

					switch (episodeState)
					{
						case MediaPlayerService.STATE_PLAYING:
							playButton.showPlayButton();
							break;
						case MediaPlayerService.STATE_PAUSED:
							playButton.showStopButton();
							break;
						case MediaPlayerService.STATE_BUFFERING:
							playButton.showLoadButton();
							break;
						case MediaPlayerService.STATE_STOPPED:
							playButton.showStopButton();
							break;
					}

				}
			}

			// When there is no player or the player is bound to another control, the tap creates
			// one through uiManager or rebinds the existing one to this control and item. It then
			// stores this listener as the player's empty-button listener and marks this position
			// as listening. If the player already owns this control, the tap does nothing here.
			holder.playPauseControl.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					if (podcastEpisodePlayer == null
							|| podcastEpisodePlayer.getView() != holder.playPauseControl)
					{
						if (podcastEpisodePlayer != null)
						{
							podcastEpisodePlayer.setView(holder.playPauseControl);
							podcastEpisodePlayer.setPlayerParams(downloadItem);
							podcastEpisodePlayer.setupView();
						}
						else
						{
							podcastEpisodePlayer = uiManager.createPodcastEpisodePlayerForDownloads(DownloadsActivity.this,
									holder.playPauseControl, downloadItem);
						}

						podcastEpisodePlayer.onEmptyButtonClickListener = this;
						listeningPosition = position;
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Caches a row's child views, looked up once per inflated row. The "more" listener is attached
	 * here only once, so getView only needs to update that view's tag.
	 */
	private class ListViewHolder
	{
		public TextView title;
		public TextView description;
		public TextView songLength;
		public ImageView more;
		public LinearLayout textLayout;
		public RelativeLayout playPauseControl;

		public ListViewHolder(View v, final View.OnClickListener moreListener)
		{
			title = ((TextView) v.findViewById(R.id.podcast_episode_item_title));
			description = (TextView) v.findViewById(R.id.podcast_episode_item_description);
			songLength = (TextView) v.findViewById(R.id.podcast_episode_item_length);
			playPauseControl = (RelativeLayout) v.findViewById(R.id.player_play_button_layout);
			more = (ImageView) v.findViewById(R.id.podcast_episode_item_more);
			textLayout = (LinearLayout) v.findViewById(R.id.podcast_episode_text_layout);

			more.setOnClickListener(moreListener);
		}
	}
}
