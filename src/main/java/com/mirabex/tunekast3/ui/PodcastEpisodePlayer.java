/*
 * Manages the one play button for an episode entry. It builds or refreshes the button, stores it
 * in the inherited control map and registers it for event codes. It also holds the selected
 * DownloadItem and that item's pre-roll audio and video settings, which the button reads back
 * through the getters. setPlayerParams fills that state from one item, and setupView must run
 * before checkNeedPlayPreRollAudioVideoAndStartEpisode.
 */
package com.mirabex.tunekast3.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.controls.PodcastEpisodePlayButton;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class PodcastEpisodePlayer extends UiController {
	@Inject
	private InterstitialController interstitialController;
	
	private RelativeLayout playerView;
	private PodcastEpisodePlayButton playButton;
	private DownloadItem downloadItem;
	
	public View.OnClickListener onEmptyButtonClickListener;
	
	/**
	 * Stays -1 until setPlayerParams or setPreRollAudioVideoState supplies the item's value.
	 */
	private int preRollAudioVideoState = -1;
	private AdInterstitialData preRollVideoParameters;
	private long preRollVideoInterval;
	private String prerollUrl;

	private BaseActivity activity;

	public static class Controls {
		
		public static final int PLAY_BUTTON = 9001;
		
	}

	@Override
	public void setView(View view) {
		playerView = (RelativeLayout) view;
	}


	@Override
	public View getView() {
		return playerView;
	}
	
	public DownloadItem getDownloadItem() {
		return downloadItem;
	}

	public void setDownloadItem(DownloadItem downloadItem) {
		this.downloadItem = downloadItem;
	}

	@Override
	public void setupView() {
		super.setupView();
		// A repeat call reuses the button and first drops the registrations from the previous
		// call, because registerListeners adds them again at the end. It then resets the button to
		// its stop state and reattaches the empty-button listener if one is set.
		if(playButton != null) {
			unregisterListeners();
			playButton.showStopButton();
			if(null != onEmptyButtonClickListener){
				playButton.setButtonListeners(onEmptyButtonClickListener);
			}
		} else {
			// First call only: the button is created with this player as owner and the fixed id,
			// then initialized before layout.
			playButton = new PodcastEpisodePlayButton(this, Controls.PLAY_BUTTON);
			playButton.initialize();
		}
		playButton.setupView(uiCalculations, playerView);
		
		controls.put(playButton.getId(), playButton);
		LogFactory.get().i("PodcastEpisodePlayer", "buttonid = " + playButton.getId());
		registerListeners();
	}

	/**
	 * Delegates to the play button, which is null until setupView has run.
	 */
	public void checkNeedPlayPreRollAudioVideoAndStartEpisode() {
		playButton.checkNeedPlayPreRollAudioVideoAndStartEpisode();
	}

	/**
	 * unregisterListeners mirrors these same five codes, so a code added here must be added there
	 * too.
	 */
	public void registerListeners(){		
		registerListener(10, playButton);		
		registerListener(25, playButton);
		registerListener(50, playButton);
		registerListener(20, playButton);		
		registerListener(30, playButton);		
	}
	
	public void unregisterListeners(){		
		unregisterListener(10, playButton);		
		unregisterListener(25, playButton);
		unregisterListener(50, playButton);
		unregisterListener(20, playButton);		
		unregisterListener(30, playButton);		
	}

	/**
	 * item must be non-null. Its pre-roll url, state, period and interstitial data are copied into
	 * this player's fields.
	 */
	public void setPlayerParams(DownloadItem item) {
		setDownloadItem(item);
		setPrerollUrl(item.getPodcastPreRollAudioUrl());
		setPreRollAudioVideoState(item.getPodcastPreRollAudioVideoState());
		setPreRollVideoInterval(item.getPodcastPreRollVideoPeriod());
		setPreRollVideoParameters(item.getAdInterstitialData());
	}

	/**
	 * True only when an item is set, both its id and the controller's episode audio url are
	 * non-empty, and the two match ignoring case. For example, "Ab1" and "aB1" match, while a null
	 * item gives false.
	 */
	public boolean whetherAnCurrentEpisodeToPlayer() {
		if(downloadItem != null) {
			String selectedEpisodeId = downloadItem.getId();
			String playedEpisodeId = audioController.getEpisodeAudioUrl();
			if (!TextUtils.isEmpty(selectedEpisodeId) && !TextUtils.isEmpty(playedEpisodeId) && selectedEpisodeId.equalsIgnoreCase(playedEpisodeId))
				return true;
			else
				return false;
		}
		return false;
	}

	public int getPreRollAudioVideoState() {
		return preRollAudioVideoState;
	}

	public void setPreRollAudioVideoState(int preRollAudioVideoState) {
		this.preRollAudioVideoState = preRollAudioVideoState;
	}

	public AdInterstitialData getPreRollVideoParameters() {
		return preRollVideoParameters;
	}

	public void setPreRollVideoParameters(AdInterstitialData preRollVideoParameters) {
		this.preRollVideoParameters = preRollVideoParameters;
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public void setPreRollVideoInterval(long preRollVideoInterval) {
		this.preRollVideoInterval = preRollVideoInterval;
	}

	public long getPreRollVideoInterval() {
		return preRollVideoInterval;
	}
	
	public String getPrerollUrl() {
		return prerollUrl;
	}

	public void setPrerollUrl(String prerollUrl) {
		this.prerollUrl = prerollUrl;
	}

	public BaseActivity getActivity() {
		return activity;
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCategory() {
		return UiManager.CATEGORY_EPISODE;
	}

	@Override
	public boolean isMyContext(int iContext) {
		return (iContext == AudioServiceController.CONTEXT_EPISODE);
	}
}
