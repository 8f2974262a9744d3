/*
 * Builds and runs the main player screen for either radio streams or podcast playback, chosen by
 * setType. createView takes the main player and top bar layouts from the activity's existing
 * layout, so setActivity must come before it; setupView then sizes those layouts, builds the
 * play/pause, current-playing and mute controls (plus the menu when the top bar is supported),
 * registers each for numeric message codes and stores it in the inherited controls map under its
 * Controls id. Messages reach onMessage, where podcast-category code 1000 resolves a slider item
 * and passes it to episode listeners through the inherited handler. Back presses and media results
 * are forwarded to whatever control is stored under RECORD_AUDIO.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.controls.AudioRecorderControl;
import com.mirabex.tunekast3.ui.controls.NewRadioCurrentPlayingControl;
import com.mirabex.tunekast3.ui.controls.NewRadioMenuControl;
import com.mirabex.tunekast3.ui.controls.NewRadioMuteControl;
import com.mirabex.tunekast3.ui.controls.NewRadioPlayPauseControl;
import com.mirabex.tunekast3.ui.controls.NewRadioTrafficButton;
import com.mirabex.tunekast3.ui.controls.NewRadioWeatherButton;
import com.mirabex.tunekast3.ui.controls.NewRecordAudioControl;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.HashSet;

/**
 * Main radio player.
 */
public class NewRadioPlayer extends UiController {
	
	/**
	 * Bundle key read in onMessage, for podcast-category message 1000, to pick the slider item by
	 * id.
	 */
	public static final String EXTRA_SLIDER_ID = "EXTRA_SLIDER_ID";
	
	public static final boolean DEBUG_USE_RECORD_MENU = true;
	public static final boolean DEBUG_USE_NEW_RECORD_UI = true;

	/**
	 * Ids used as keys in the inherited controls map; CURRENT_TEXT and RECORD_AUDIO are looked up
	 * by these values later, so each id must stay unique.
	 */
	public static class Controls {
		
		/** Needed only for test or debugging */
		public final static int TEST = 1000;
		
		public final static int PLAY_PAUSE = 10; 
		public final static int CURRENT_TEXT = 11;
		public final static int DOWLOADS = 12;	
		public final static int WEATHER = 13;	
		public final static int TRAFFIC = 14;
		public final static int MENU = 15;	
		public final static int MUTE = 16;
		public final static int SEEK = 17;
		
		public final static int RECORD_AUDIO = 18;

	}
	
	// ================================================
	// Fields
	// ================================================
	
	// states, used in the inner visualization logic
	private boolean supportTopBar = true;
	
	private boolean useCurrentPlaying = false;
	/**
	 * True selects the radio category and the stream message list in setupView; false selects the
	 * podcast category and list. It must be set before setupView runs.
	 */
	private boolean isForStream = true;
	
	/**
	 * Needed by createView for findViewById, by loadImages for preferences and resources, and as
	 * the broadcast context for the location button.
	 */
	private BaseActivity activity;
	
	/**
	 * Both are filled only by createView; setupView and setupPlayerSizes dereference them, so
	 * createView has to run first.
	 */
	private RelativeLayout topBarView;
	private RelativeLayout mainPlayerView;
	
	private CurrentPlayingManager currentPlayingManager;
	
	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private DataManager dataManager;
	
	
	/**
	 * Source for getSliderItemByIdOrFirst in onMessage; while null, the lookup yields null.
	 */
	private SliderMaster slider;

	/**
	 * A set, so registering the same listener instance twice keeps one entry; every access locks
	 * on the set itself.
	 */
	private HashSet<RunnableWithParams<DownloadItem>> listeners
		= new HashSet<RunnableWithParams<DownloadItem>>();
	
	// ================================================
	// Constructors, initialization
	// ================================================
	
	public boolean isStream() {
		return isForStream;
	}

	/**
	 * Also changes getCategory, so any registration that depends on the category sees the new
	 * value only after this call.
	 */
	public void setType(boolean isForStream) {
		this.isForStream = isForStream;
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	/**
	 * Returns whether to display top bar with control buttons.
	 * @return
	 */
	public boolean isSupportTopBar() {
		return supportTopBar;
	}

	public void setSupportTopBar(boolean supportTopBar) {
		this.supportTopBar = supportTopBar;
	}
	
	@Override
	public int getCategory() {
		return isForStream ? UiManager.CATEGORY_RADIO : UiManager.CATEGORY_PODCAST_APP;
	}
	
	// ================================================
	// Properties
	// ================================================
	
	public boolean isSupportWeather() {
		// TextUtils.isEmpty counts both null and "" as empty, so a missing weather URL means no
		// weather support.
		return !TextUtils.isEmpty(dataManager.getStationProfile().getWeatherAudioUrl());
	}
	
	public boolean isSupportTraffic() {
		return TrafficHelper.isSupportedTraffic(dataManager.getStationProfile());
	}
	
	/**
	 * Both conditions must hold: a non-empty message URL and a duration above zero after the int
	 * cast.
	 */
	public boolean isSupportAudioRecording() {
		StationProfile stationProfile = dataManager.getStationProfile();
		String audioMessageUrl = stationProfile.getAudioMessageUrl();
		int maxDuration = (int)stationProfile.getAudioMessageDuration();
		return !TextUtils.isEmpty(audioMessageUrl)
				&& maxDuration > 0;
	}
	
	public String getStationTitle() {
		return dataManager.getStationProfile().getDisplayStationName();
	}
	
	public void setSlider(SliderMaster slider) {
		this.slider = slider;
	}
	
	public SliderMaster getSlider() {
		return slider;
	}
	
	// ================================================
	// Event Handling
	// ================================================
	
	@Override
	public void onMessage(int category, int what, Bundle extras) {
		
		// These two codes are only logged here; the actual handling still goes through
		// super.onMessage below.
		if (what == 301
				|| what == 300) {
			
			LogFactory.get().e(NewRadioPlayer.class, "pause-resume");
		}
		
		// The superclass handles the message first; the podcast-specific branch runs afterwards.
		super.onMessage(category, what, extras);
		
        // Only podcast-category code 1000 is handled here; extras must be non-null in that case,
        // because the slider id is read from them without a check.
        if(category == UiManager.CATEGORY_PODCAST_APP){
          switch(what){
            case 1000:
              String sliderId = extras.getString(EXTRA_SLIDER_ID);
              SliderMasterItem curitem = NewRadioPlayer.getSliderItemByIdOrFirst(slider,
                      sliderId);
              fireEpisodeChanged(AudioServiceController.sliderItemToDownloadItem(curitem));
              break;
          }
        }
	}
	
	/**
	 * Listeners registered here are called by fireEpisodeChanged until they are removed with the
	 * unregister method.
	 */
	public void registerEpisodeChangedListener(RunnableWithParams<DownloadItem> listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void unregisterEpisodeChangedListener(RunnableWithParams<DownloadItem> listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Each listener gets the item through setParam and is then posted to the inherited handler, so
	 * it runs later on that handler's thread, not inside this call; the lock covers only the loop
	 * and the posting.
	 */
	public void fireEpisodeChanged(DownloadItem di) {
		synchronized (listeners) {
			for(RunnableWithParams<DownloadItem> listener : listeners) {
				listener.setParam(di);
				handler.post(listener);
			}
		}
	}
	
	// ================================================
	// UI Initialized, event registration
	// ================================================
	
	public StationProfile getStationProfile() {
		return dataManager.getStationProfile();
	}
	
	@Override
	public void setupView() {

		// The superclass setup runs first, then colors and sizes are applied before any control is
		// attached to the layouts.
		super.setupView();
		
		setupColors();
		setupPlayerSizes();
		
		hidePodcastAppControls();
		
		// Each control follows the same order: construct it with this owner and its id, initialize
		// it, build its view into a parent layout, register it for message codes, then put it in
		// controls so later lookups by id can find it.
		NewRadioPlayPauseControl playPauseControl = new NewRadioPlayPauseControl(this, Controls.PLAY_PAUSE);
		playPauseControl.initialize();
		playPauseControl.setupView(uiCalculations, mainPlayerView);
		registerListener(playPauseControl,
				10, 
				30, 
				20, 
				50,
				802, 
				803, 
				25, 
				300,
				301);

		controls.put(playPauseControl.getId(), playPauseControl);
		
		NewRadioCurrentPlayingControl currentPlayingControl = new NewRadioCurrentPlayingControl(this, Controls.CURRENT_TEXT);
		currentPlayingControl.initialize();
		currentPlayingControl.setupView(uiCalculations, mainPlayerView); 
		// Starts with empty texts until a registered message gives it content.
		currentPlayingControl.setText("", "");
		
		// The two code lists differ: the stream list includes 40 and 50, while the podcast list
		// includes 20 and 25; the other codes appear in both lists.
		if(isStream()) {
			
			registerListener(currentPlayingControl, 200,
					40,
					10,
					30,
					50,
					100,
					300,
					301,
					802,
					803,
					800,
					801);
		}
		else {
			
			registerListener(currentPlayingControl, 200,
					10,
					30,
					20,
					25,
					802,
					803,
					800,
					801,
					100,
					300,
					301);
		}
		
		
		controls.put(currentPlayingControl.getId(), currentPlayingControl);
		
		/**
		 * Mute control
		 */
		NewRadioMuteControl muteControl = new NewRadioMuteControl(this, Controls.MUTE);
		muteControl.initialize();
		muteControl.setupView(uiCalculations, mainPlayerView);
		// The mute control uses the single-code overload and is registered only for codes 300 and
		// 301.
		registerListener(300, muteControl);
		registerListener(301, muteControl);
		
		controls.put(muteControl.getId(), muteControl);
		
		StationProfile stationProfile = dataManager.getStationProfile();
		
		String weatherAudioUrl = stationProfile.getWeatherAudioUrl();
		boolean showWeather = !TextUtils.isEmpty(weatherAudioUrl);
		String audioMessageUrl = stationProfile.getAudioMessageUrl();
		int maxDuration = (int)stationProfile.getAudioMessageDuration();
		boolean showMessage = !TextUtils.isEmpty(audioMessageUrl) && maxDuration > 0;
		
		// The menu control's hideTopBar runs first in both branches; in the supported branch the
		// menu is then built into topBarView, and the weather and traffic buttons are hidden.
		NewRadioMenuControl.hideTopBar(topBarView);
		
		if(supportTopBar) {
			NewRadioMenuControl menuControl = new NewRadioMenuControl(this, Controls.MENU);
			menuControl.initialize();
			menuControl.setupView(uiCalculations, topBarView);
			controls.put(menuControl.getId(), menuControl);
			
			NewRadioWeatherButton.hideWeather(topBarView);
			NewRadioTrafficButton.hideTraffic(topBarView);
			
	        // Tapping the location button sends an in-process local broadcast that carries the
	        // location-service menu name and event name as extras; activity must already be set to
	        // act as its context.
	        topBarView.findViewById(R.id.location_services_button)
	                .setOnClickListener(new View.OnClickListener() {
						
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setAction("com.mirabex.WKIMFM.menuItemClicked");
					intent.putExtra("com.mirabex.WKIMFM.menuItemExtras", MenuActions.LOCATION_SERVICE_MENU_NAME);
					intent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_LOCATION_SERVICE);
					LocalBroadcastManager.getInstance(NewRadioPlayer.this.activity).sendBroadcast(intent);
				}
			});
		}
		else {
			// hide whole bar
			hideTopBar();
		}
	}

	/**
	 * Does nothing until setupView has stored the current-playing control, because before that the
	 * lookup returns null.
	 */
	public void setViewStateFromPodcast(String currentTextInfo, String buttonDrawable, String metadatainfo, String metadatainfoshort) {

		NewRadioCurrentPlayingControl currentPlayingControl = (NewRadioCurrentPlayingControl) controls
				.get(NewRadioPlayer.Controls.CURRENT_TEXT);

		if(currentPlayingControl != null) {

			currentPlayingControl.setViewStateFromPodcast(
					currentTextInfo,
					buttonDrawable,
					metadatainfo,
					metadatainfoshort);
		}
	}

	/**
	 * Same null guard as above, so it is safe to call only in the sense that it does nothing
	 * before setupView.
	 */
	public void recallLastMasterItem() {
		
		NewRadioCurrentPlayingControl currentPlayingControl = (NewRadioCurrentPlayingControl) controls
				.get(NewRadioPlayer.Controls.CURRENT_TEXT);

		if(currentPlayingControl != null) {
			currentPlayingControl.recallLastMasterItem();
		}
	}

	// ================================================
	// Layout Creation & Setup
	// ================================================

	/**
	 * Setup colors from dimens to views
	 */
	private void setupColors() {
		
		uiManager.asColor(UiManager.COLOR_PLAYER);
		
		NotificationPlayer player = (NotificationPlayer) uiManager
		    .playerOfClass(UiManager.CATEGORY_RADIO, NotificationPlayer.class);
	}
	
	/**
	 * Not showing top bar if it depends on argument
	 */
	private void hideTopBar() {
		
		// GONE also removes the bar's space from layout, so the views below it move up.
		topBarView.setVisibility(View.GONE);
	}

	/**
	 * Setup sizes from dimens
	 */
	private void setupPlayerSizes() {
		
		// setup player main size
		uiCalculations.calculateAndSetup(
				R.dimen.p_new_player_height, 
				CalculationTypes.Height, 
				mainPlayerView);
		
		// Top bar height and padding are computed only when the bar is kept; otherwise setupView
		// hides it.
		if(supportTopBar) {
			// setup top size
			uiCalculations.calculateAndSetup(
					R.dimen.p_new_top_bar_height, 
					CalculationTypes.Height, 
					topBarView);
			
			// top bar needs another top padding
			uiCalculations.calculateAndSetup(
					R.dimen.tk_8_top_bar_top_padding, 
					CalculationTypes.PaddingWithoutLeft, 
					topBarView);
		}

		// In TV mode the main player is hidden, but the sizing below still runs on its child
		// views.
		if(uiManager.isTvMode())
		{
			mainPlayerView.setVisibility(View.GONE);
		}
		
		// play/pause/stop sizes (of text container main view)
		UiCalculations.forRelativeLayoutSet(
				mainPlayerView.findViewById(R.id.player_controls_layout), 
				(int)uiCalculations.scaledHeightDimen(
						R.dimen.p_new_player_height), 
				CalculationTypes.Height);
		
		// container of logo, muted, recording buttons setup to have 
		// coordinates for playpause button container
		View playerButtonsLayout = mainPlayerView.findViewById(R.id.player_buttons_layout);
		
		// The two arrays are paired by index: the button-size dimen sets the height, and the
		// right-margin dimen sets the right margin, so their order must match.
		uiCalculations.calculateAndSetup(
				new int[] {
				R.dimen.p_new_player_control_button_size,
				R.dimen.p_new_player_controls_right_margin,
				},
				new CalculationTypes[] {
				CalculationTypes.Height,
				CalculationTypes.RightMargin,
				},
				playerButtonsLayout);
		
		// text title linearlayout setup
		View textHolder = mainPlayerView.findViewById(R.id.text_layout);

		// setup size and position of text display
		RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)textHolder.getLayoutParams();
		// The text holder gets the same scaled player height as player_controls_layout, so the two
		// stay aligned.
		llp.height = (int)uiCalculations.scaledHeightDimen(R.dimen.p_new_player_height);
		
		// Horizontal padding reuses the station-logo top margin dimen, and vertical padding comes
		// from the current-text padding dimen.
		int hpadding = (int)uiCalculations.scaledHeightDimen(
				R.dimen.p_new_player_station_logo_top_margin);
		int vpadding = (int)uiCalculations.scaledHeightDimen(
				R.dimen.p_new_current_text_padding);
		textHolder.setPadding(hpadding, vpadding, hpadding, vpadding);
		
		// The layout params are assigned back after the height change so the view requests a new
		// layout with it.
		textHolder.setLayoutParams(llp);
		
		// setup title block width
		isSupportAudioRecording();
		// The right block is sized for exactly one button.
		final int rightbuttoncnt = 1;
		
		int rightMargin = (int)uiCalculations.scaledWidthDimen(
				R.dimen.p_new_player_controls_right_margin);
		// Width equals the button width times the count, plus two margins; for example, a 48 px
		// button with an 8 px margin gives 48 × 1 + 8 × 2 = 64 px.
		int buttonsWidth = (int)uiCalculations.scaledWidthDimen(
				R.dimen.p_new_player_control_button_size) * rightbuttoncnt;
		
		// right block consists of number of buttons with some margin
		UiCalculations.forRelativeLayoutSet(
				playerButtonsLayout,
				buttonsWidth + rightMargin*2,
				CalculationTypes.Width);
	}

	/**
	 * Not implemented now
	 */
	private void hidePodcastAppControls() {
	}

	/**
	 * Not implemented now
	 */
	private void preloadStationLogo() {}

	/**
	 * Load background of buttons
	 * 
	 * @param isWeatherVisible
	 * @param isTrafficVisible
	 */
	private void loadImages(boolean isWeatherVisible, boolean isTrafficVisible) {
		
		// Button images are read from default shared preferences; a missing key gives "", and when
		// the parser returns null the button's background is left unchanged.
		SharedPreferences sharedPreferences = 
				PreferenceManager.getDefaultSharedPreferences(activity);
		
		ButtonDrawableData.Parser parser = new ButtonDrawableData.Parser();
		
		// weather button image
		if(isWeatherVisible) {
			
			// Each state uses a stored file when its path is non-empty and falls back to the
			// bundled weather drawable otherwise, so the pressed and normal states can come from
			// different sources.
			ButtonDrawableData button = parser.parse(sharedPreferences
					.getString("SHARED_WEATHER_BUTTON_DATA", ""));
			
			if(button != null) {

				StateListDrawable stateListDrawable = new StateListDrawable();
				
				Resources res = activity.getResources();
				
				if(button.getPressed() != null 
						&& !TextUtils.isEmpty(button.getPressed().getFilePath())) {
					
					// BitmapDrawable with a path decodes the image file at that path, scaled using
					// the resources' display metrics.
					BitmapDrawable bitmapDrawableUnimportant = 
							new BitmapDrawable(res, button.getPressed().getFilePath());
					stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, 
							bitmapDrawableUnimportant);
				}
				else {

					stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, 
							res.getDrawable(R.drawable.main_top_bar_weather_pressed));
				}
				
				if(button.getEnabled() != null 
						&& !TextUtils.isEmpty(button.getEnabled().getFilePath())) {
					
					BitmapDrawable bitmapDrawableUnimportant = 
							new BitmapDrawable(res, button.getEnabled().getFilePath());
					// StateListDrawable picks the first state that matches, and WILD_CARD matches
					// every state, so it has to be added after the pressed state or the pressed
					// image would never show.
					stateListDrawable.addState(StateSet.WILD_CARD, bitmapDrawableUnimportant);
				}
				else {

					stateListDrawable.addState(StateSet.WILD_CARD, 
							res.getDrawable(R.drawable.main_top_bar_weather_alert));
				}
				
				NewRadioWeatherButton weatherButton = 
						(NewRadioWeatherButton) this.getControl(Controls.WEATHER);
				
				// The drawable is applied to the control registered under WEATHER, using the
				// result of a cast on getControl.
				weatherButton.setBackground(stateListDrawable);
			}
		}
		
		// traffic button image
		if(isTrafficVisible) {
			
			// Mirrors the weather branch with its own preference key and bundled traffic
			// fallbacks, and the same rule of adding the pressed state before WILD_CARD.
			ButtonDrawableData button = parser.parse(sharedPreferences
					.getString("SHARED_TRAFFIC_BUTTON_DATA", ""));
			
			if(button != null) {
				StateListDrawable stateListDrawable = new StateListDrawable();
				
				Resources res = activity.getResources();
				
				if(button.getPressed() != null 
						&& !TextUtils.isEmpty(button.getPressed().getFilePath())) {
					
					BitmapDrawable bitmapDrawableUnimportant = 
							new BitmapDrawable(res, button.getPressed().getFilePath());
					stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, 
							bitmapDrawableUnimportant);
				}
				else {
					stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, 
							res.getDrawable(R.drawable.main_top_bar_traffic_pressed));
				}
				
				if(button.getEnabled() != null 
						&& !TextUtils.isEmpty(button.getEnabled().getFilePath())) {
					
					BitmapDrawable bitmapDrawableUnimportant = 
							new BitmapDrawable(res, button.getEnabled().getFilePath());
					stateListDrawable.addState(StateSet.WILD_CARD, bitmapDrawableUnimportant);
				}
				else {
					stateListDrawable.addState(StateSet.WILD_CARD, 
							res.getDrawable(R.drawable.main_top_bar_traffic_alert));
				}
				
				NewRadioTrafficButton trafficButton = 
						(NewRadioTrafficButton)this.getControl(Controls.TRAFFIC);
				
				trafficButton.setBackground(stateListDrawable);
			}
		}
		
		// Requests a garbage collection after the bitmaps are decoded; the VM may ignore the
		// request.
		System.gc();
	}
	
	// ================================================
	// Methods
	// ================================================
	
	public CurrentPlayingManager getCurrentPlayingManager() {
		return currentPlayingManager;
	}

	public void setCurrentPlayingManager(
			CurrentPlayingManager currentPlayingManager) {
		this.currentPlayingManager = currentPlayingManager;
	}
	
	public BaseActivity getActivity() {
		return activity;
	}
	
	@Override
	public View createView(View createdLayout) {
		
		// main_player is looked up inside mainLayout of the activity's current content, so that
		// layout must already be inflated.
		mainPlayerView = (RelativeLayout) ((ViewGroup) activity.findViewById(R.id.mainLayout))
				.findViewById(R.id.main_player);
		
		// swallow clicks on the player layout
		mainPlayerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// do nothing
			}
		});
		
		// The top bar is taken from the activity's layout in the same way as the main player.
		topBarView = (RelativeLayout) ((ViewGroup) activity.findViewById(R.id.top_bar_layout))
				.findViewById(R.id.top_bar_root);
		
		// Returns null because the views come from the activity's layout instead of being created
		// here.
		return null;
	}
	
	/**
	 * Check if an episode is playing currently
	 * @return
	 */
	public boolean whetherAnCurrentEpisodeToPlayer() {
		// True only when the raw audio service context is the podcast-app context.
		return audioController.getRawAudioServiceContext() == AudioServiceController.CONTEXT_PODCAST_APP;
	}

	/**
	 * Search in podcast master for the slider with sliderSourceId,
	 * falling back to the first slider if it is not an audio one
	 * 
	 * @param master
	 * @param sliderSourceId
	 * @return null if no suitable slider is found
	 */
	public static SliderMasterItem getSliderItemByIdOrFirst(SliderMaster master, 
			String sliderSourceId) {
		
		// Starts as null; it stays null when master is null, when the item list is empty, or when
		// the fallback below is rejected.
		SliderMasterItem theslider = null;
		
		if(master != null) {
			
			if(!TextUtils.isEmpty(sliderSourceId)) {
				
				// The incoming id is converted first and then compared case-insensitively with
				// each item's slider cell id; the first match wins.
				String scid = AudioServiceController.podcastSliderIdToSliderId(sliderSourceId);
				
				for(SliderMasterItem item : master.getSliderMasterItems()) {
					
					if(scid.equalsIgnoreCase(item.getSliderCellId())) {
						theslider = item;
						break;
					}
				}
			}
			
			// The fallback is the first item, unless its atn type is "audio", ignoring case. For
			// example, with items [A with type audio, B] and no matching id, the result is null,
			// not B. A matched item is returned whatever its type.
			if(theslider == null) {
				if(master.getSliderMasterItems().size() > 0) {
					theslider = master.getSliderMasterItems().get(0);
					// only for the slider without atn param or other value then audio
					if("audio".equalsIgnoreCase(theslider.getCellAtnType())) {
						theslider = null;
					}
				}
			}
		}
		
		return theslider;
	}
	
	@Override
	public int handleBackPressed(Activity fromactivity) {

		// Only back presses from this player's own activity are considered; a visible recorder is
		// cancelled and the press is consumed, and in every other case the press is passed on.
		if (fromactivity == getActivity()) {

			UiControl ctrl = getControl(Controls.RECORD_AUDIO);

			if (ctrl != null) {

				if(ctrl instanceof AudioRecorderControl) {
					
					AudioRecorderControl ph = (AudioRecorderControl) ctrl;
					if(ph.isRecorderVisible()) {
						ph.cancelRecordAudio();
						return BACK_HANDLED;
					}
				}
				// This check is a separate if, not an else, so each recorder type is tested in
				// turn.
				if(ctrl instanceof NewRecordAudioControl) {
					
					NewRecordAudioControl ph = (NewRecordAudioControl) ctrl;
					if(ph.isRecorderVisible()) {
						ph.cancelRecordAudio();
						return BACK_HANDLED;
					}
				}
			}
		}

		return BACK_NOT_HANDLED;
	}
	
	 /**
	  * Forwards a media result to the RECORD_AUDIO control according to its concrete type; with no
	  * control, or another type, the result is ignored.
	  */
	 public void handleMedia(int typeId, Intent data) {
		UiControl ctrl = controls.get(Controls.RECORD_AUDIO);
	     if(ctrl!=null) {

			if(ctrl instanceof AudioRecorderControl) {
				AudioRecorderControl ph = (AudioRecorderControl)(ctrl);
				ph.handleMedia(typeId, data);
			}
			else if(ctrl instanceof NewRecordAudioControl) {
				NewRecordAudioControl ph = (NewRecordAudioControl)(ctrl);
				ph.handleMedia(typeId, data);
			}
	     }
	}
	
	/**
	 * Forwards the cancellation the same way as handleMedia, with the same silent no-op when no
	 * matching control exists.
	 */
	public void cancelHandleMedia(int typeId) {
	    UiControl ctrl = controls.get(Controls.RECORD_AUDIO);
	    if(ctrl!=null) {
			if(ctrl instanceof AudioRecorderControl) {
				AudioRecorderControl ph = (AudioRecorderControl)(ctrl);
				ph.cancelHandleMedia(typeId);
			}
			else if(ctrl instanceof NewRecordAudioControl) {
				NewRecordAudioControl ph = (NewRecordAudioControl)(ctrl);
				ph.cancelHandleMedia(typeId);
			}
	     }
	}
	
	public MirabexHttpUtils getMirabexHttpUtils() {
		return mirabexHttpUtils;
	}

	@Override
	public boolean isMyContext(int ctx) {
		// Accepts three named audio contexts plus the raw value 4.
		return ctx == AudioServiceController.CONTEXT_RADIO
				|| ctx == AudioServiceController.CONTEXT_PODCAST_APP
				|| ctx == AudioServiceController.CONTEXT_RADIO_PREROLL
				|| ctx == 4;
	}
}
