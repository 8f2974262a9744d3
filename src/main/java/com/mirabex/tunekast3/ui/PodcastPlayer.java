/*
 * Drives the full episode player screen. setupView sizes the layout from the screen, banner and
 * header measurements, then creates eight controls, stores each by id in the inherited control map
 * and registers the seek and play controls for event codes. The current DownloadItem and its
 * pre-roll settings live here for the controls to read, and changeEpisodeToPlayersEpisode hands
 * that item to the audio controller, preferring the downloaded file. Episode-change listeners are
 * kept in a set and notified through the episode activity's handler wrapper, so setEpisodeActivity
 * must be called before setupView or fireEpisodeChanged. The display methods forward download
 * state to the download and seek controls.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.ui.controls.PlayerDebugControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerDownloadControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlayButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlaylistControls;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerRewindControls;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerSeekControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerShareButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerTextControl;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.google.inject.Inject;

import java.io.File;
import java.util.HashSet;

public class PodcastPlayer
		extends UiController {
	@Inject private DataManager dataManager;
	@Inject private PodcastDownloader podcastDownloader;

	@Inject
	private AnalyticsHelper analyticsHelper;

	@Inject
	private InterstitialController interstitialController;

	private RelativeLayout playerView;

	/**
	 * Guarded by synchronizing on the set itself in register, unregister and fire. A listener
	 * added twice is stored once, and notification order is unspecified.
	 */
	private HashSet<EpisodeChangedListener> listeners = new HashSet<>();

	private DownloadItem downloadItem;

	private EpisodeActivity episodeActivity;
	private boolean disableNextPrevEpisodes;

	private int seekControlsMargin;
	private int textControlsMargin;
	private int seekControlsHeight;
	private int textControlsHeight;
	private boolean withBanner;

	/**
	 * Stays -1 until setPreRollAudioVideoState supplies a value.
	 */
	private int preRollAudioVideoState = -1;
	private AdInterstitialData preRollVideoParameters;
	private long preRollVideoInterval;
	private String prerollUrl;

	/**
	 * Bundles one listener with one episode pair, so each notification can be posted as a Runnable
	 * and run later.
	 */
	public static class EpisodeListenerHelper
			implements Runnable {
		public DownloadItem newEpisode;
		public DownloadItem currentEpisode;
		public EpisodeChangedListener listener;

		public EpisodeListenerHelper(DownloadItem current, DownloadItem newE,
									 EpisodeChangedListener l) {
			newEpisode = newE;
			currentEpisode = current;
			listener = l;
		}

		@Override
		public void run() {
			listener.onEpisodeChanged(currentEpisode, newEpisode);
		}
	}

	public static interface EpisodeChangedListener {
		public void onEpisodeChanged(DownloadItem currentEpisode,
									 DownloadItem newEpisode);
	}

	public void registerEpisodeChangedListener(EpisodeChangedListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void unregisterEpisodeChangedListener(EpisodeChangedListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public void fireEpisodeChanged(DownloadItem currentEpisode,
								   DownloadItem newEpisode) {
		synchronized (listeners) {
			// Each listener gets its own posted Runnable, so listeners run after the post rather
			// than inside this lock. The lock only stops the set from changing while the posts are
			// queued.
			for (EpisodeChangedListener l : listeners) {
				episodeActivity.getHandlerWrapper().post(
						new EpisodeListenerHelper(currentEpisode, newEpisode, l));
			}
		}
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	@Override
	public View getView() {
		return playerView;
	}

	@Override
	public void setView(View view) {
		playerView = (RelativeLayout) view;
	}

	public EpisodeActivity getEpisodeActivity() {
		return episodeActivity;
	}

	public PodcastDownloader getDownloader() {
		return podcastDownloader;
	}

	public void setEpisodeActivity(EpisodeActivity episodeActivity) {
		this.episodeActivity = episodeActivity;
	}
	public String getPrerollUrl() {
		return prerollUrl;
	}

	public boolean isDisableNextPrevEpisodes() {
		return disableNextPrevEpisodes;
	}
	public int getPreRollAudioVideoState() {
		return preRollAudioVideoState;
	}

	public void setPreRollAudioVideoState(int preRollAudioVideoState) {
		this.preRollAudioVideoState = preRollAudioVideoState;
	}

	public void setPreRollVideoInterval(long preRollVideoInterval) {
		this.preRollVideoInterval = preRollVideoInterval;
	}

	public long getPreRollVideoInterval() {
		return preRollVideoInterval;
	}

	public void setDisableNextPrevEpisodes(boolean b) {
		disableNextPrevEpisodes = b;
	}

	public void setPrerollUrl(String url) {
		prerollUrl = url;
	}

	public void setPodcast(DownloadItem item) {
		downloadItem = item;
	}

	public DownloadItem getDownloadItem() {
		return downloadItem;
	}

	/**
	 * There are three outcomes. A completed download whose file exists plays from the local path.
	 * A completed download with a missing file, or an unfinished one, falls back to the episode's
	 * remote audio url. A null item does nothing. Every call that plays passes the item id, the
	 * pre-roll url and the episode context, then makes the item the controller's current episode.
	 */
	public void changeEpisodeToPlayersEpisode() {
		if (downloadItem != null && downloadItem.isDownloadComplete()) {
			if (new File(downloadItem.getFilePath()).exists()) {
				audioController.changeEpisodeUrl(downloadItem.getId(),
						downloadItem.getFilePath(), prerollUrl,
						AudioServiceController.CONTEXT_EPISODE);
				audioController.setCurrentEpisode(downloadItem);
			} else {
				audioController.changeEpisodeUrl(downloadItem.getId(),
						downloadItem.getEpisode().getAudioUrl(), prerollUrl,
						AudioServiceController.CONTEXT_EPISODE);
				audioController.setCurrentEpisode(downloadItem);
			}
		} else if (downloadItem != null) {
			audioController.changeEpisodeUrl(downloadItem.getId(),
					downloadItem.getEpisode().getAudioUrl(), prerollUrl,
					AudioServiceController.CONTEXT_EPISODE);
			audioController.setCurrentEpisode(downloadItem);
		}
	}

	/**
	 * True only when an item is set, its id and the controller's episode audio url are both
	 * non-empty, and they match ignoring case. A null item gives false.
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

	@Override
	public void setupView() {
		super.setupView();

		// Runs before any control is created. It needs episodeActivity and playerView set, because
		// it reads the banner height and looks up the header and title views.
		setupPlayerSizes();

		// Every control follows the same steps: construct it with this player and its Controls id,
		// initialize it, lay it out into playerView, then store it by id so getControl can find
		// it.
		PodcastPlayerShareButton shareButton = new PodcastPlayerShareButton(
				this, Controls.SHARE_BUTTON);
		shareButton.initialize();
		shareButton.setupView(uiCalculations, playerView);
		controls.put(shareButton.getId(), shareButton);

		PodcastPlayerPlayButton playButton = new PodcastPlayerPlayButton(this,
				Controls.PLAY_BUTTON);
		playButton.initialize();
		playButton.setupView(uiCalculations, playerView);
		controls.put(playButton.getId(), playButton);

		PodcastPlayerSeekControl seekControl = new PodcastPlayerSeekControl(this,
				Controls.SEEK_CONTROLS);
		seekControl.initialize();
		seekControl.setupView(uiCalculations, playerView);
		controls.put(seekControl.getId(), seekControl);

		PodcastPlayerDownloadControl downloadButton = new PodcastPlayerDownloadControl(
				this, Controls.DOWNLOAD_CONTROL);
		downloadButton.initialize();
		downloadButton.setupView(uiCalculations, playerView);
		controls.put(downloadButton.getId(), downloadButton);

		PodcastPlayerPlaylistControls playlistButton = new PodcastPlayerPlaylistControls(
				this, Controls.PLAYLIST_CONTROL);
		playlistButton.initialize();
		playlistButton.setupView(uiCalculations, playerView);
		controls.put(playlistButton.getId(), playlistButton);

		PodcastPlayerTextControl textControl = new PodcastPlayerTextControl(
				this, Controls.TEXT_CONTROL);
		textControl.initialize();
		textControl.setupView(uiCalculations, playerView);
		controls.put(textControl.getId(), textControl);

		PlayerDebugControl test = new PlayerDebugControl(this, Controls.TEST);
		test.initialize();
		test.setupView(uiCalculations, playerView);
		controls.put(test.getId(), test);

		PodcastPlayerRewindControls rewindControls = new PodcastPlayerRewindControls(
				this, Controls.REWIND_CONTROLS);
		rewindControls.initialize();
		rewindControls.setupView(uiCalculations, playerView);
		controls.put(rewindControls.getId(), rewindControls);

		// The seek control is registered for every code the play button gets, plus three more of
		// its own.
		registerListener(10, seekControl);
		registerListener(10, playButton);
		registerListener(25, seekControl);
		registerListener(25, playButton);
		registerListener(50, playButton);
		registerListener(50, seekControl);
		registerListener(20, playButton);
		registerListener(20, seekControl);
		registerListener(30, playButton);
		registerListener(30, seekControl);
		registerListener(40, seekControl);
		registerListener(800, seekControl);
		registerListener(801, seekControl);
	}

	public void setupPlayerSizes() {
		int playerMargin = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_podcasts_player_margin);
		int playerPlayHeight = (int) uiCalculations
				.scaledHeightDimen(R.dimen.n_podcasts_player_play_height);
		uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_seek_height);
		uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_share_downloads_height);
		uiCalculations.scaledWidthDimen(R.dimen.n_podcasts_player_buttons_large_margin);
		uiCalculations.scaledWidthDimen(R.dimen.n_podcasts_player_buttons_small_margin);

		// Three quarters of the play area height including its margins above and below. For
		// example, margin 10 and play height 40 give (20 + 40) * 0.75 = 45.
		int offset = (int) ((2 * playerMargin + playerPlayHeight) * 0.75);
		int imageHeight = uiCalculations.get(R.id.episode_imageview,
				CalculationTypes.Height);
		int adContainerHeight = episodeActivity.getAdBannerHeight();
		withBanner = true;
		// zero and the negative size flags mean there is no banner taking real height
		if(adContainerHeight == 0 || adContainerHeight == -2 || adContainerHeight == -1) {
			withBanner = false;
			// Zeroing the height keeps a flag value from being subtracted from the bottom area
			// below.
			adContainerHeight = 0;
		}
		View header = episodeActivity.findViewById(R.id.episode_header_layout);
		// measure(0, 0) passes an unspecified spec of size 0, so the header reports its natural
		// height even before layout has run.
		header.measure(0, 0);
		int headerHeight = header.getMeasuredHeight();

		// Space left below the image. For example, screen 1000, no banner, image 400 and header
		// 100 leave 500.
		int bottomLayoutHeight = uiCalculations.getScreenHeight()
				- adContainerHeight - imageHeight - headerHeight;

		int textMargin = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_text_margin);
		textControlsHeight = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_text_controls_height);
		// The text block height includes its margin above and below, e.g. 30 + 2 * 8 = 46.
		textControlsHeight += 2*textMargin;
		seekControlsHeight = (int) uiCalculations.scaledHeightDimen(R.dimen.n_podcasts_player_seek_bar_height);
		// With a banner, both blocks are offset from the bottom and the text sits just above the
		// seek bar. Without one, the seek bar is centred in the space left after the offset and
		// text block, then pushed below the text block. With the numbers above and seek height 20:
		// (500 - 45 - 46) / 2 = 204 by integer division, minus 10, plus 8 + 46, gives 248.
		if(withBanner) {
			seekControlsMargin = offset;
			textControlsMargin = offset + seekControlsHeight;
		} else {
			textControlsMargin = textMargin;
			seekControlsMargin = (bottomLayoutHeight - offset - textControlsHeight)/2 - seekControlsHeight/2 + textControlsMargin + textControlsHeight;
		}

		View titleControls = playerView.findViewById(R.id.player_title_text_view);
		LayoutParams params = (LayoutParams) titleControls.getLayoutParams();
		titleControls.setLayoutParams(params);
		View subtitleControls = playerView.findViewById(R.id.player_subtitle_text_view);
		params = (LayoutParams) subtitleControls.getLayoutParams();
		subtitleControls.setLayoutParams(params);
	}

	/**
	 * Applies the margins and heights computed by setupPlayerSizes, so it must run after it. Fresh
	 * LayoutParams replace any rules the views had before.
	 */
	private void updatePlayerControlsSizesAndMargin() {
		View seekBarLayout = playerView.findViewById(R.id.player_progress_layout);
		LayoutParams seekBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if(withBanner){
			seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			seekBarParams.bottomMargin = seekControlsMargin;
		} else {
			seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			seekBarParams.topMargin = seekControlsMargin;
		}
		seekBarLayout.setLayoutParams(seekBarParams);

		View textControlsLayout = playerView.findViewById(R.id.player_text_layout);
		LayoutParams textControlsParams = new LayoutParams(LayoutParams.MATCH_PARENT, textControlsHeight);
		if(withBanner) {
			textControlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textControlsParams.bottomMargin = textControlsMargin;
		} else {
			// Without a banner, the text block is pinned to the top and no margin is set on it.
			textControlsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		textControlsLayout.setLayoutParams(textControlsParams);
	}

	/**
	 * Every layout here takes the full parent height. The play button gets the small margin on
	 * both sides, the previous and next buttons share one width, and download and share share
	 * another.
	 */
	private void setupButtonSizes(int width, int sideButtonWidth,
								  int downloadShareWidth, int smallMargin, int largeMargin) {
		View playLayout = playerView
				.findViewById(R.id.player_play_button_layout);
		LayoutParams playParams = (LayoutParams) playLayout.getLayoutParams();
		playParams.height = LayoutParams.MATCH_PARENT;
		playParams.width = width;
		playParams.leftMargin = smallMargin;
		playParams.rightMargin = smallMargin;
		playLayout.setLayoutParams(playParams);
		View previousLayout = playerView
				.findViewById(R.id.player_previous_button_layout);
		LayoutParams previousParams = (LayoutParams) previousLayout
				.getLayoutParams();
		previousParams.width = sideButtonWidth;
		previousParams.height = LayoutParams.MATCH_PARENT;
		previousLayout.setLayoutParams(previousParams);

		View nextLayout = playerView
				.findViewById(R.id.player_next_button_layout);
		LayoutParams nextParams = (LayoutParams) nextLayout.getLayoutParams();
		nextParams.width = sideButtonWidth;
		nextParams.height = LayoutParams.MATCH_PARENT;
		nextLayout.setLayoutParams(nextParams);

		View downloadImage = playerView.findViewById(R.id.player_download_layout);
		LayoutParams downloadParams = (LayoutParams) downloadImage
				.getLayoutParams();
		downloadParams.height = LayoutParams.MATCH_PARENT;
		downloadParams.width = downloadShareWidth;
		downloadParams.rightMargin = smallMargin;
		downloadImage.setLayoutParams(downloadParams);
		// The download layout is sized and then set to GONE, so it takes no room in the layout.
		downloadImage.setVisibility(View.GONE);

		View downloadImageSize = playerView
				.findViewById(R.id.player_downloads_progress_view);
		LayoutParams downloadImageSizeParams = (LayoutParams) downloadImageSize
				.getLayoutParams();
		// The progress view is made square, with both sides equal to the download and share width.
		downloadImageSizeParams.height = downloadShareWidth;
		downloadImageSizeParams.width = downloadShareWidth;
		downloadImageSize.setLayoutParams(downloadImageSizeParams);

		View shareImage = playerView.findViewById(R.id.player_share_layout);
		LayoutParams shareParams = (LayoutParams) shareImage.getLayoutParams();
		shareParams.height = LayoutParams.MATCH_PARENT;
		shareParams.width = downloadShareWidth;
		shareParams.leftMargin = smallMargin;
		shareImage.setLayoutParams(shareParams);
	}

	/**
	 * Keeps the view's existing params object and only changes its height, so the view must
	 * already have layout params.
	 */
	private void setHeightForView(View v, int height) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.height = height;
		v.setLayoutParams(params);
	}

	/**
	 * Casts the looked-up controls without a null check, so it must only be called after setupView
	 * has stored them.
	 */
	public void displayPodcastDownloaded() {
		((PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL))
				.showDownloadComplete();
		((PodcastPlayerSeekControl) getControl(Controls.SEEK_CONTROLS))
				.hideLoadingProgress();
	}

	public void displayPodcastNotDownloaded() {
		// Unlike the other display methods, this one checks for the control first, so a call
		// before setupView does nothing.
		if (getControl(Controls.DOWNLOAD_CONTROL) != null)
			((PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL))
					.showDownloadNotStarted();
	}

	/**
	 * Needs setupView to have run, since the download control is cast without a check.
	 */
	public void displayPodcastInLoad(float progress) {
		((PodcastPlayerDownloadControl) getControl(Controls.DOWNLOAD_CONTROL))
				.showDownloadInProgress(progress);
	}

	public PodcastDownloader getPodcastDownloader() {
		return podcastDownloader;
	}

	public InterstitialController getInterstitialController() {
		return interstitialController;
	}

	public AdInterstitialData getPreRollVideoParameters() {
		return preRollVideoParameters;
	}

	public void setPreRollVideoParameters(AdInterstitialData preRollVideoParameters) {
		this.preRollVideoParameters = preRollVideoParameters;
	}

	/**
	 * Always reports the back press as unhandled, leaving it to the caller.
	 */
	@Override
	public int handleBackPressed(Activity activity) {
		return BACK_NOT_HANDLED;
	}
	/**
	 * Serve both as the ids passed to each control's constructor and as the keys for getControl,
	 * so each value must stay distinct.
	 */
	public static class Controls {
		public static final int SHARE_BUTTON = 2000;
		public static final int PLAY_BUTTON = 2001;
		public static final int SEEK_CONTROLS = 2010;
		public static final int DOWNLOAD_CONTROL = 2002;
		public static final int PLAYLIST_CONTROL = 2003;
		public static final int TEXT_CONTROL = 2005;
		public static final int TEST = 2100;
		public static final int REWIND_CONTROLS = 2012;

	}

	public AnalyticsHelper getAnalyticsHelper() {
		return analyticsHelper;
	}

	@Override
	public int getCategory() {
		return UiManager.CATEGORY_EPISODE;
	}

	@Override
	public boolean isMyContext(int iContext) {
		// Only the episode audio context belongs to this player, matching the episode category
		// above.
		return (iContext == AudioServiceController.CONTEXT_EPISODE);
	}
}
