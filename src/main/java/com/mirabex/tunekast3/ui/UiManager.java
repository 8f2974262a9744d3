/*
 * Keeps players grouped by category in registration order, and builds each kind of player.
 * Building follows the same sequence each time: inject, configure, register (attach and
 * initialize), then create or bind and set up its view. Events reach players on the main thread,
 * either through receiveMessage and receiveAll or as local broadcasts caught by a receiver. That
 * receiver is registered once, with the first context given. The manager also derives the station
 * style: a colour map from the profile's player background, an image scale from the screen width,
 * and fonts cached per id. Player lists are guarded by the manager's monitor, while calls into
 * players run on snapshot copies outside it.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import roboguice.RoboGuice;

/**
 * Owns the players ({@link UiController}) of the screens, by category, and hands them their events. It also holds the
 * station's style: its colours, the scale of its images and the fonts of the texts.
 */
@Singleton
public class UiManager
{
	/**
	 * Matched against UiController.getCategory and isMyCategory; receiveMessage delivers
	 * CATEGORY_ERROR events to every player regardless of category.
	 */
	public static final int CATEGORY_RADIO = 10;
	public static final int CATEGORY_EPISODE = 20;
	public static final int CATEGORY_PODCAST_APP = 25;
	public static final int CATEGORY_ERROR = 40;
	public static final int CATEGORY_MENU = 70;
	public static final int CATEGORY_SHARE = 80;
	public static final int CATEGORY_VERTICAL_SHARE = 81;

	/** Colour key: the station's accent. */
	public static final int COLOR_ACCENT = 100;
	/** Colour key: the background of the player. */
	public static final int COLOR_PLAYER = 2000;
	/** Colour key: the text shown on the player's background. */
	public static final int COLOR_PLAYER_TEXT = 0x836;
	/** Scale key: station images (logo) for this screen. */
	public static final int SCALE_IMAGES = 1100;

	/**
	 * Set by field injection when built through the no-argument constructor, or by the other
	 * constructor; prepareStyles checks it for null.
	 */
	@Inject
	private UiCalculations uiCalculations;

	/**
	 * A LinkedHashMap keeps categories in the order first registered, so allPlayers, and with it
	 * event delivery and back-press handling, visits categories in that order and players within a
	 * category in registration order.
	 */
	private final LinkedHashMap<Integer, ArrayList<UiController>> players = new LinkedHashMap<Integer, ArrayList<UiController>>();
	/**
	 * Used by onMain to post work from other threads onto the main looper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Colours are keyed by the COLOR_ keys, scales by the SCALE_ keys and fonts by font id; all
	 * three are read and written under the manager's lock.
	 */
	private final SparseIntArray colors = new SparseIntArray();
	private final SparseArray<Float> scales = new SparseArray<Float>();
	private final SparseArray<CustomFont> fonts = new SparseArray<CustomFont>();
	private Typeface defaultTypeface = Typeface.DEFAULT;
	private float defaultScale = 1f;
	private boolean tvMode;

	/**
	 * Non-null once the receiver is registered, which stops later registerPlayer calls from
	 * registering it again.
	 */
	private Context updateContext;
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int category = UiController.Category.fromIntent(intent);
			int action = UiController.Action.fromIntent(intent);
			// An intent missing either extra yields -1 from fromIntent and is dropped here.
			if (category >= 0 && action >= 0)
			{
				receiveMessage(category, action, intent.getExtras());
			}
		}
	};

	/**
	 * Used by injection; uiCalculations then arrives through the injected field.
	 */
	public UiManager()
	{
	}

	public UiManager(UiCalculations uiCalculations)
	{
		this.uiCalculations = uiCalculations;
	}

	public UiCalculations getUiCalculations()
	{
		return uiCalculations;
	}

	// ================================================================ modes and styles

	public void setTvMode(boolean tvMode)
	{
		this.tvMode = tvMode;
	}

	public boolean isTvMode()
	{
		return tvMode;
	}

	/**
	 * Takes the station's colours and sets the scales and fonts of the screens.
	 */
	public synchronized void prepareStyles(StationProfile profile)
	{
		if (profile == null)
		{
			return;
		}
		// The accent and the player colour both take the profile's player background, and the text
		// colour is picked by its brightness.
		int player = profile.getPlayerBgColor();
		colors.put(COLOR_ACCENT, player);
		colors.put(COLOR_PLAYER, player);
		// Example: background 0x336699 gives 0.299*51 + 0.587*102 + 0.114*153 ≈ 92.6, which is
		// below 128, so the text is white.
		colors.put(COLOR_PLAYER_TEXT, isDark(player) ? Color.WHITE : Color.BLACK);
		float imageScale = 1f;
		// The width scale is used only once the screen width is known; otherwise images keep scale
		// 1.
		if (uiCalculations != null && uiCalculations.getScreenWidth() > 0)
		{
			imageScale = uiCalculations.getWidthScale();
		}
		scales.put(SCALE_IMAGES, imageScale);
		// Clearing the cache makes getCustomFont rebuild each font on its next request.
		fonts.clear();
		LogFactory.get().i(UiManager.class, "Styles of " + profile.getDisplayStationName() + " prepared");
	}

	private static boolean isDark(int color)
	{
		// Weighted luminance ranges from 0 to 255; pure white gives 255 (not dark) and pure black
		// gives 0 (dark).
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance < 128;
	}

	/**
	 * @return the colour of the key; the accent colour for a key the station does not set
	 */
	public synchronized int asColor(int key)
	{
		// Falls back to the accent colour, and to black when no accent is set yet, as before
		// prepareStyles runs.
		return colors.get(key, colors.get(COLOR_ACCENT, Color.BLACK));
	}

	public synchronized float asScale(int key)
	{
		Float scale = scales.get(key);
		// Keys never put in the map give defaultScale.
		return scale == null ? defaultScale : scale;
	}

	public Typeface getDefaultTypeface()
	{
		return defaultTypeface;
	}

	public float getDefaultScale()
	{
		return defaultScale;
	}

	/**
	 * @param id 0 regular, 1 bold, 2 light, 11 block titles
	 */
	public synchronized CustomFont getCustomFont(int id)
	{
		// Built on first request and cached per id until prepareStyles clears the cache. Ids 1 and
		// 11 get the bold default typeface, 2 gets light sans-serif, and any other id gets the
		// regular default.
		CustomFont font = fonts.get(id);
		if (font == null)
		{
			switch (id)
			{
				case 1:
				case 11:
					font = new CustomFont(Typeface.create(defaultTypeface, Typeface.BOLD), defaultScale);
					break;
				case 2:
					font = new CustomFont(Typeface.create("sans-serif-light", Typeface.NORMAL), defaultScale);
					break;
				default:
					font = new CustomFont(defaultTypeface, defaultScale);
					break;
			}
			fonts.put(id, font);
		}
		return font;
	}

	/**
	 * Gives every text of the view (and of its children) the default font, keeping its style.
	 */
	public void setDefaultFontForView(View view)
	{
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			Typeface current = text.getTypeface();
			// Keeps the bold or italic bits of the current typeface; a view without a typeface is
			// treated as normal.
			int style = current == null ? Typeface.NORMAL : current.getStyle();
			text.setTypeface(defaultTypeface, style);
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				// Recurses through the whole tree. A subclass of TextView such as Button takes the
				// first branch, so its own children, if any, are not visited.
				setDefaultFontForView(group.getChildAt(i));
			}
		}
	}

	// ================================================================ players

	/**
	 * Adds a player under its category after giving it what it works with, and initializes it.
	 */
	public void registerPlayer(UiController player, Context context, AudioServiceController audioController,
			HandlerWrapper handler)
	{
		// Attach comes first so the player has its manager, context and controller before
		// initialize runs and before getCategory is read.
		player.attach(this, context, audioController, handler);
		synchronized (this)
		{
			ArrayList<UiController> list = players.get(player.getCategory());
			if (list == null)
			{
				list = new ArrayList<UiController>();
				players.put(player.getCategory(), list);
			}
			// Registering the same player twice keeps one entry, but initialize still runs on each
			// call.
			if (!list.contains(player))
			{
				list.add(player);
			}
		}
		// Registers the broadcast receiver only on the first call that has a non-null context.
		listenForUpdates(context);
		player.initialize();
	}

	private synchronized void listenForUpdates(Context context)
	{
		if (updateContext == null && context != null)
		{
			// The application context is used so the registration is not tied to one activity.
			updateContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			LocalBroadcastManager.getInstance(updateContext).registerReceiver(updateReceiver,
					new IntentFilter(UiController.ACTION_UPDATE));
		}
	}

	private static void inject(Context context, Object player)
	{
		// Fills the player's injected members using RoboGuice's injector for the activity.
		RoboGuice.getInjector(context).injectMembers(player);
	}

	public NewRadioPlayer createNewRadioPlayer(BaseActivity activity, HandlerWrapper handler,
			CurrentPlayingManager currentPlayingManager)
	{
		// stream is true and there is no slider; the podcast-app variant passes false with a
		// slider.
		return createRadioPlayer(activity, handler, true, null, currentPlayingManager);
	}

	public NewRadioPlayer createPodcastAppPlayer(BaseActivity activity, HandlerWrapper handler, SliderMaster slider,
			CurrentPlayingManager currentPlayingManager)
	{
		return createRadioPlayer(activity, handler, false, slider, currentPlayingManager);
	}

	private NewRadioPlayer createRadioPlayer(BaseActivity activity, HandlerWrapper handler, boolean stream,
			SliderMaster slider, CurrentPlayingManager currentPlayingManager)
	{
		NewRadioPlayer player = new NewRadioPlayer();
		inject(activity, player);
		player.setActivity(activity);
		player.setType(stream);
		player.setSlider(slider);
		player.setCurrentPlayingManager(currentPlayingManager);
		// Registration, and with it initialize, happens after configuration but before the view is
		// created and set up; the view returned by createView is not kept here.
		registerPlayer(player, activity, activity.getAudioServiceController(), handler);
		player.createView(null);
		player.setupView();
		return player;
	}

	public MenuController createMainMenu(MainActivity activity, HandlerWrapper handler,
			NavigationControl navigationControl)
	{
		MenuController menu = new MenuController();
		inject(activity, menu);
		menu.setActivity(activity);
		// A missing navigation control is replaced by an empty one.
		menu.setNavigationControl(navigationControl == null ? new NavigationControl() : navigationControl);
		// The menu works on the activity's content view rather than creating its own.
		menu.setView(activity.findViewById(android.R.id.content));
		registerPlayer(menu, activity, activity.getAudioServiceController(), handler);
		menu.setupView();
		return menu;
	}

	/**
	 * Shows the car-mode player over the main screen, in the container.
	 */
	public CarModePlayer createCarModePlayer(MainActivity activity, HandlerWrapper handler, int stationType,
			RelativeLayout container)
	{
		CarModePlayer player = new CarModePlayer();
		inject(activity, player);
		player.setMainActivity(activity);
		player.setStationType(stationType);
		registerPlayer(player, activity, activity.getAudioServiceController(), handler);
		// The player's layout is created inside the container and added to it; the container is
		// made visible and the activity is flagged as showing car mode.
		container.addView(player.createView(container));
		container.setVisibility(View.VISIBLE);
		player.setupView();
		activity.setCarModeShown(true);
		return player;
	}

	public PodcastPlayer createPodcastPlayer(EpisodeActivity activity, DownloadItem item, boolean disableNextPrevEpisodes)
	{
		PodcastPlayer player = new PodcastPlayer();
		inject(activity, player);
		player.setEpisodeActivity(activity);
		player.setPodcast(item);
		player.setDisableNextPrevEpisodes(disableNextPrevEpisodes);
		// Preroll settings are copied only when there is an item.
		if (item != null)
		{
			player.setPrerollUrl(item.getPodcastPreRollAudioUrl());
			player.setPreRollAudioVideoState(item.getPodcastPreRollAudioVideoState());
			player.setPreRollVideoInterval(item.getPodcastPreRollVideoPeriod());
			player.setPreRollVideoParameters(item.getAdInterstitialData());
		}
		player.setView(activity.findViewById(R.id.episode_player_relative_layout));
		registerPlayer(player, activity, activity.getAudioServiceController(), activity.getHandlerWrapper());
		player.setupView();
		return player;
	}

	public PodcastEpisodePlayer createPodcastEpisodePlayer(BaseActivity activity, View view, DownloadItem item)
	{
		// Before adding the new player, drops episode players whose activity is null, finishing or
		// destroyed. getPlayers returns a copy, so removing entries while looping does not disturb
		// the iteration.
		for (UiController old : getPlayers(CATEGORY_EPISODE))
		{
			// the players of closed episode lists
			Activity owner = old instanceof PodcastEpisodePlayer ? ((PodcastEpisodePlayer) old).getActivity() : null;
			if (old instanceof PodcastEpisodePlayer && (owner == null || owner.isFinishing() || owner.isDestroyed()))
			{
				removePlayer(CATEGORY_EPISODE, old);
			}
		}
		PodcastEpisodePlayer player = new PodcastEpisodePlayer();
		inject(activity, player);
		player.setActivity(activity);
		player.setView(view);
		player.setPlayerParams(item);
		registerPlayer(player, activity, activity.getAudioServiceController(), activity.getHandlerWrapper());
		player.setupView();
		return player;
	}

	public PodcastEpisodePlayer createPodcastEpisodePlayerForDownloads(BaseActivity activity, View view, DownloadItem item)
	{
		return createPodcastEpisodePlayer(activity, view, item);
	}

	/**
	 * Opens the share sheet in the layout.
	 *
	 * @param type 1 the app (station), 2 an episode
	 */
	public ShareController createShareMenu(Activity activity, HandlerWrapper handler, RelativeLayout layout, int type,
			String trackName, String imageUrl, String shareUrl, String text, String stationName, String podcastName,
			String episodeTitle)
	{
		// At most one share sheet is kept: the first share player is removed and finalized before
		// the new one is built.
		removeShareMenu();
		ShareController share = new ShareController(activity, layout, type, trackName, imageUrl, shareUrl, text,
				stationName, podcastName, episodeTitle);
		// Share sheets get no audio controller.
		registerPlayer(share, activity, null, handler);
		share.createView(layout);
		share.setupView();
		share.open();
		return share;
	}

	public void removeShareMenu()
	{
		UiController share = getPlayer(CATEGORY_SHARE);
		if (share != null)
		{
			removePlayer(CATEGORY_SHARE, share);
		}
	}

	public VerticalUiShareUiController createVerticalUiShareController(MainActivity activity)
	{
		VerticalUiShareUiController share = new VerticalUiShareUiController(activity);
		registerPlayer(share, activity, null, activity.getHandlerWrapper());
		share.setupView();
		return share;
	}

	public void removePodcastPlayer(PodcastPlayer player)
	{
		// Removed under the player's own category.
		removePlayer(player.getCategory(), player);
	}

	/**
	 * Takes the player out of its category and finalizes it.
	 */
	public void removePlayer(int category, UiController player)
	{
		boolean removed;
		synchronized (this)
		{
			ArrayList<UiController> list = players.get(category);
			// remove returns false when the player is absent, so an unknown or already removed
			// player is not finalized again.
			removed = list != null && list.remove(player);
			// Empty lists are dropped so the map holds only categories that have players.
			if (list != null && list.isEmpty())
			{
				players.remove(category);
			}
		}
		if (removed)
		{
			// Finalized outside the lock, so a player's cleanup does not run while holding the
			// manager's monitor.
			player.finalize();
		}
	}

	public synchronized UiController getPlayer(int category)
	{
		ArrayList<UiController> list = players.get(category);
		// The first player registered in the category, or null when there is none.
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public synchronized ArrayList<UiController> getPlayers(int category)
	{
		ArrayList<UiController> list = players.get(category);
		// Returns a copy, so callers may iterate while players are added or removed.
		return list == null ? new ArrayList<UiController>() : new ArrayList<UiController>(list);
	}

	/**
	 * Returns the first player of the category that is an instance of the class, in registration
	 * order.
	 */
	public synchronized UiController playerOfClass(int category, Class<? extends UiController> playerClass)
	{
		ArrayList<UiController> list = players.get(category);
		if (list != null)
		{
			for (UiController player : list)
			{
				if (playerClass.isInstance(player))
				{
					return player;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a snapshot across all categories, so event loops run on a stable list outside the
	 * lock.
	 */
	private synchronized ArrayList<UiController> allPlayers()
	{
		ArrayList<UiController> all = new ArrayList<UiController>();
		for (ArrayList<UiController> list : players.values())
		{
			all.addAll(list);
		}
		return all;
	}

	// ================================================================ events

	/**
	 * Hands the event to the players of the category (an error, category 40, to every player), on the main thread.
	 */
	public void receiveMessage(final int category, final int what, final Bundle extras)
	{
		onMain(new Runnable()
		{
			@Override
			public void run()
			{
				for (UiController player : allPlayers())
				{
					// An error event reaches every player; any other event reaches only players
					// whose isMyCategory accepts the category, which may include players of other
					// categories that override it.
					if (category == CATEGORY_ERROR || player.isMyCategory(category))
					{
						player.onMessage(category, what, extras);
					}
				}
			}
		});
	}

	/**
	 * Hands the event to every player, on the main thread.
	 */
	public void receiveAll(final int category, final int what, final Bundle extras)
	{
		onMain(new Runnable()
		{
			@Override
			public void run()
			{
				for (UiController player : allPlayers())
				{
					// Unlike receiveMessage, this path applies no category filter.
					player.onMessage(category, what, extras);
				}
			}
		});
	}

	private void onMain(Runnable runnable)
	{
		// On the main thread the runnable runs at once, before the call returns; from any other
		// thread it is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			runnable.run();
		}
		else
		{
			mainHandler.post(runnable);
		}
	}

	/**
	 * @return whether a player used the back press of the activity
	 */
	public boolean handleBackPressed(Activity activity)
	{
		for (UiController player : allPlayers())
		{
			// Stops at the first player, in registration order, that reports BACK_HANDLED.
			if (player.handleBackPressed(activity) == UiController.BACK_HANDLED)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Finalizes and drops every player (the main screen closes).
	 */
	public void finalization()
	{
		// The snapshot is taken before the map is cleared, so every player is still finalized
		// outside the lock.
		ArrayList<UiController> all = allPlayers();
		synchronized (this)
		{
			players.clear();
		}
		for (UiController player : all)
		{
			player.finalize();
		}
	}
}
