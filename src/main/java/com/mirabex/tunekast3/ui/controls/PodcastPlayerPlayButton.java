/*
 * Drives the podcast player's single play/pause control, which swaps between three views (play,
 * pause, loading) inside one layout. setupView binds the views, attaches one shared click handler
 * and picks the first view from the audio service's current state; onMessage later switches views
 * as state messages arrive. A click either toggles playback of the episode the audio service
 * already holds or starts the episode through checkNeedPlayPreRollAudioVideoAndStartEpisode. That
 * method may first request a video interstitial, and playback then resumes from onAdStatusChanged
 * once the ad closes. The last times a video pre-roll and an instreamatic ad ran are kept in the
 * interstitial controller's prefs, and these times limit how often ads run.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InstreamaticService;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Shows the current play state of the podcast player. Handles
 * clicks and changes the existing state to the next one.
 * 
 * Switches the shown button on audio service state messages.
 */
public class PodcastPlayerPlayButton extends UiControl 
{
    /**
     * Image shown when the episode is not playing; showStopButton makes it visible.
     */
    private View playButtonView;
    /**
     * Pause image, which its touch listener draws with tk8_podcast_pause; showPlayButton makes it
     * visible while audio plays.
     */
    private View stopButtonView;
    /**
     * Loading image. showLoadButton casts its drawable to AnimationDrawable and starts it, so the
     * layout must give it that kind of drawable or the cast throws.
     */
    private View loadButtonView;
    private ViewGroup buttonLayout;
    /**
     * Ad place for the current video pre-roll. It is set before the first createInterstitial call,
     * and onAdStatusChanged reuses it when it retries.
     */
    private AdManager.AdInterstitialPlace prerollVideoPlace;
    
    /**
     * Forwards interstitial status callbacks to onAdStatusChanged and hands its return value
     * (Status.SHOW or Status.DEFAULT) back to the interstitial controller.
     */
    private AdStatusListener adStatusListener = new AdStatusListener() {
        @Override
        public int onStatusChanged(int status, Object... params) {
            return onAdStatusChanged(status, params);
        }
    };
    
    private BroadcastReceiver intreamaticBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (intent != null) {
                
                // Reads the event code; an intent without the extra yields -1.
                int instreamaticEvent = intent.getIntExtra(InstreamaticService.INSTREAMATIC_EVENT, -1);
                
                // ADMAN_STARTED shows the pause image while the ad plays. Completed, failed and
                // none all count as the ad ending: the handler stores now as the last instreamatic
                // play time, shows the pause image, starts the episode through the pre-roll check,
                // and unregisters this receiver from the episode activity so it handles one ad
                // only.
                if (instreamaticEvent == InstreamaticService.ADMAN_STARTED) {
                    
                    showStopButton();
                }
                else if (instreamaticEvent == InstreamaticService.ADMAN_COMPLETED || instreamaticEvent == InstreamaticService.ADMAN_FAILED || instreamaticEvent == InstreamaticService.ADMAN_NONE) {
                    
                    ((PodcastPlayer) player).getInterstitialController().prefs()
                            .episodeInstreamaticLastPlayTime().set(Calendar.getInstance().getTimeInMillis());
                    showPlayButton();
                    checkNeedPlayPreRollAudioVideoAndStartEpisode();
                    ((PodcastPlayer) player).getEpisodeActivity().unregisterReceiver(this);
                }
            }
        }
    };
    
    public PodcastPlayerPlayButton(UiController player, int id) {
        super(player, id);        
    }

    /**
     * root must contain player_play_button_layout, because the three views are looked up inside
     * it. After binding, the method wires the touch and click handlers and chooses the first
     * visible view.
     */
    @Override
    public void setupView(UiCalculations uiCalculations, View root) {
        super.setupView(uiCalculations, root);

        this.buttonLayout = (ViewGroup) root.findViewById(R.id.player_play_button_layout);
        this.playButtonView = buttonLayout.findViewById(R.id.player_play_image_view);
        this.stopButtonView = buttonLayout.findViewById(R.id.player_stop_image_view);
        this.loadButtonView = buttonLayout.findViewById(R.id.player_load_image_view);
        
        View.OnClickListener controlClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The episode counts as already loaded only when the audio service's context
                // belongs to this player and the player reports a current episode; otherwise the
                // click starts it fresh.
                boolean weAlreadyHaveThisEpisodeInState = player.isMyContext(
                                    player.getAudioController().getRawAudioServiceContext()) &&
                                    ((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer();
                
                if (weAlreadyHaveThisEpisodeInState) {

                    int audioServiceState = player.getAudioController().getRawAudioServiceState();
                    // Toggles by service state. Stopped or paused resumes playback and logs a
                    // Podcast_Play analytics event, playing pauses, and buffering stops the load;
                    // any other state does nothing here.
                    switch (audioServiceState) {
                    case MediaPlayerService.STATE_STOPPED:
                        ((PodcastPlayer) player).getAnalyticsHelper().event("Podcast_Play");
                        player.getAudioController().playEpisode(false);
                        break;
                    case MediaPlayerService.STATE_PLAYING:
                        player.getAudioController().pauseEpisode();
                        break;
                    case MediaPlayerService.STATE_BUFFERING:
                        player.getAudioController().stopEpisode();
                        break;
                    case MediaPlayerService.STATE_PAUSED:
                        ((PodcastPlayer) player).getAnalyticsHelper().event("Podcast_Play");
                        player.getAudioController().playEpisode(false);
                        break;
                    default:
                        break;
                    }
                }
                else {

                	// Not yet loaded: starts from scratch, which may run a video or audio pre-roll
                	// first.
                	checkNeedPlayPreRollAudioVideoAndStartEpisode();
                }

                // Runs after both branches. It points the notification player at this item's id,
                // its title plus description text and its podcast image; without an item it sets
                // the id and text to empty strings and the image arguments to null.
                DownloadItem item = ((PodcastPlayer) player).getDownloadItem();
                if(item != null) {
                	NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(), item.getId());
                	String text = NewRadioCurrentPlayingControl.concatTitleAndSubtitle(item.getEpisode().getEpisodeTitle(), item.getEpisode().getEpisodeDescription());
                	NotificationPlayer.updateNotificationText(player.getAppContext(), text, item.getId(), NotificationPlayer.TYPE_EPISODE);
                	NotificationPlayer.updateNotificationImage(player.getAppContext(), item.getPodcastImgUrl(), item.getPodcastImgMd5(), item.getId(), NotificationPlayer.TYPE_EPISODE);
                } else {
                	NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(), "");
                	NotificationPlayer.updateNotificationText(player.getAppContext(), "", "", NotificationPlayer.TYPE_EPISODE);
                	NotificationPlayer.updateNotificationImage(player.getAppContext(), null, null, "", NotificationPlayer.TYPE_EPISODE);
                }
            }
        };
        
        // Swaps in the pressed drawable for every action except ACTION_UP and restores the normal
        // one on ACTION_UP. Returning false leaves the event unconsumed, so the click listener
        // still fires.
        playButtonView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                
                if( ev.getAction() == android.view.MotionEvent.ACTION_UP ) {
                    ((ImageView)playButtonView).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_podcast_play));
                } else {
                    ((ImageView)playButtonView).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_podcast_play_clicked));
                }

                return false;
            }
        });

        // Same pressed-state swap, for the pause image.
        stopButtonView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                if( ev.getAction() == android.view.MotionEvent.ACTION_UP ) {
                    ((ImageView)stopButtonView).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_podcast_pause));
                } else {
                    ((ImageView)stopButtonView).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_podcast_pause_clicked));
                }

                return false;
            }
        });        
        
        // All three views share one click handler, so tapping the loading image also acts on the
        // current service state, for example stopping while buffering.
        playButtonView.setOnClickListener(controlClickListener);
        stopButtonView.setOnClickListener(controlClickListener);
        loadButtonView.setOnClickListener(controlClickListener);
        
        // The same ownership test as the click handler picks the initial view. Playing shows the
        // pause image and buffering shows loading; every other state, or an episode this player
        // does not hold, shows the play image.
        boolean weAlreadyHaveThisEpisodeInState = 
                            player.isMyContext(
                                player.getAudioController().getRawAudioServiceContext()) &&
                            ((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer();
        
        
        if (weAlreadyHaveThisEpisodeInState) {
            
            int audioServiceState = player.getAudioController().getRawAudioServiceState();
            
            if (audioServiceState == MediaPlayerService.STATE_PLAYING)
                showPlayButton();
            else if (audioServiceState == MediaPlayerService.STATE_BUFFERING)
                showLoadButton();
            else 
                showStopButton();
        }
        else {
            
            showStopButton();
        }
    }
    
    /**
     * Returns true when no video pre-roll time is stored (0 or less), when the stored time lies
     * ahead of the clock, or when at least the player's pre-roll interval has passed. The interval
     * is in seconds and becomes milliseconds through a long multiply. For example, with 600 s and
     * a last play 300000 ms ago, 300000 < 600000 gives false; a gap of 600000 ms or more gives
     * true.
     */
    private boolean isItTimeToPlayPreRollVideoAudioBeforeEpisode() {
        
        boolean isTimeTo = false;
        
        PodcastPlayer player = ((PodcastPlayer) this.player);
        
        long currentTime = Calendar.getInstance().getTimeInMillis();
        
        long lastPlayTime = player.getInterstitialController().
                                            prefs().episodePreRollVideoLastPlayTime().get();
        long preRollVideoInterval = player.getPreRollVideoInterval() * 1000L;
        
        if (lastPlayTime > 0) {
            
            // A stored time later than now, for example after the device clock moved back, is
            // treated as due.
            if (currentTime >= lastPlayTime) {
                
                long timeDelta = currentTime - lastPlayTime;
                
                if (timeDelta < preRollVideoInterval)
                    isTimeTo = false;
                else if (timeDelta == preRollVideoInterval)
                    isTimeTo = true;
                else
                    isTimeTo = true;
            }           
            else {
                
                isTimeTo = true;
            }
        }
        else {
            
            isTimeTo = true;
        }
        
        return isTimeTo;
    }

    /**
     * Applies the same rule as the video check, but against the last instreamatic play time and
     * the audio controller's podcast pre-roll timeout in seconds. It returns true when no time is
     * stored, when the stored time is ahead of now, or when the gap is at least the timeout.
     */
    private boolean isItTimeToPlayInstreamaticBeforeEpisode() {
    
        boolean isTimeTo = false;
        
        PodcastPlayer player = ((PodcastPlayer) this.player);
        
        long currentTime = Calendar.getInstance().getTimeInMillis();
        
        long lastPlayTime = player.getInterstitialController().
                                            prefs().episodeInstreamaticLastPlayTime().get();
        long instreamaticTimeout = this.player.getAudioController().getPodcastPreRollTimeout() * 1000;
        
        if (lastPlayTime > 0) {
            
            if (currentTime >= lastPlayTime) {
                
                long timeDelta = currentTime - lastPlayTime;
                
                if (timeDelta < instreamaticTimeout)
                    isTimeTo = false;
                else if (timeDelta == instreamaticTimeout)
                    isTimeTo = true;
                else
                    isTimeTo = true;
            }           
            else {
                
                isTimeTo = true;
            }
        }
        else {
            
            isTimeTo = true;
        }
        
        return isTimeTo;    
    }
    
    /**
     * Stops any audio, then picks how to start the current download item. Pre-roll states 0 and 1
     * enable pre-rolls, and any other state goes to defaultPlayNoStates. With video parameters and
     * the interval elapsed, the method shows loading and requests an interstitial whose callbacks
     * finish the start. Without video parameters, an elapsed interval plays with the player's
     * preroll URL, and an interval not yet elapsed plays with none.
     */
    public void checkNeedPlayPreRollAudioVideoAndStartEpisode() {
        
        PodcastPlayer player = ((PodcastPlayer) this.player);
        
        player.getAudioController().stopAnyAudio();        
        
        boolean videoAudioEnabled = player.getPreRollAudioVideoState() == 0 ||
                                    player.getPreRollAudioVideoState() == 1;
        
        if (videoAudioEnabled) {
            
            if (player.getPreRollVideoParameters() != null) {

                if (this.isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {
                    
                    // The loading image stays until an ad status in onAdStatusChanged leads to
                    // playback.
                    this.showLoadButton();
                    
                    prerollVideoPlace = 
                            player.getInterstitialController().createAdInterstitialPlace("episode", "video", player.getEpisodeActivity());
                    player.getInterstitialController().createInterstitial(prerollVideoPlace, adStatusListener);
                    
                } else {
                    
                    LogFactory.get().i(PodcastPlayer.class, 
                            "PreRollVideo. " +
                            "State is : <" + PodcastEpisode.stateName(player.getPreRollAudioVideoState()) + ">, " + 
                            "but it is not time for pre roll video or audio - " +
                            "play without of pre rolls.");
                    
                    playEpisodeWithoutPreRollAudio();
                }
            }
            else {
        
                if (this.isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {
                    
                    LogFactory.get().i(PodcastPlayer.class, 
                            "PreRollVideo. " +
                            "State is : <" + PodcastEpisode.stateName(player.getPreRollAudioVideoState()) + ">. " + 
                            "No parameters for pre roll video - try to play pre roll audio.");
                    
                    playEpisodeWithPreRollAudio();
                }
                else {                            
                    
                    LogFactory.get().i(PodcastPlayer.class, 
                            "PreRollVideo. " +
                            "State is : <" + PodcastEpisode.stateName(player.getPreRollAudioVideoState()) + ">, " + 
                            "and there is no Video Parameters and is not time for pre roll audio - " +
                            "use play without of pre rolls");
                    
                    playEpisodeWithoutPreRollAudio();
                }
            }
        }
        else {

            LogFactory.get().i(PodcastPlayer.class, 
                    "PreRollVideo. " +
                    "State is : <" + PodcastEpisode.stateName(player.getPreRollAudioVideoState()) + ">, " + 
                    "state is not ONE or BOTH - use default play without of states");
            
            defaultPlayNoStates();
        }
    }

    /**
     * Plays the current download item in the episode context with the player's preroll URL. It
     * makes the same call as playEpisodeWithPreRollAudio and is reached for pre-roll states other
     * than 0 and 1.
     */
    private void defaultPlayNoStates() {
        
        PodcastPlayer player = ((PodcastPlayer) this.player);
        
            player.getAudioController().playDownloadItem(
            		player.getDownloadItem(), 
            		player.getPrerollUrl(), 
                    AudioServiceController.CONTEXT_EPISODE, 
                    false);            
    }
    
    private void playEpisodeWithPreRollAudio() {
        
        PodcastPlayer player = ((PodcastPlayer) this.player);
            
            player.getAudioController().playDownloadItem(
            		player.getDownloadItem(), 
            		player.getPrerollUrl(), 
                    AudioServiceController.CONTEXT_EPISODE, 
                    false);            
    }
    
    /**
     * Passes null as the preroll URL, so the episode starts without pre-roll audio.
     */
    private void playEpisodeWithoutPreRollAudio() {

        PodcastPlayer player = ((PodcastPlayer) this.player);
            
            player.getAudioController().playDownloadItem(
            		player.getDownloadItem(), 
                    null, 
                    AudioServiceController.CONTEXT_EPISODE, 
                    false);
    }
    
    /**
     * Handles interstitial callbacks for the video pre-roll. Only RECEIVED returns Status.SHOW,
     * which asks the controller to display the ad; every other case returns Status.DEFAULT.
     */
    private int onAdStatusChanged(int status, Object... params) {

        String statusString = Status.print(status);
        
        PodcastPlayer player = ((PodcastPlayer) this.player);
        
        switch (status) {
        case Status.RECEIVED:
            LogFactory.get().i(PodcastPlayer.class, statusString + 
                    ": Video Interstitial (PodcastPlayer) received, display");

            return Status.SHOW;
        // A failed load or show requests a new interstitial on the same place and listener, so
        // playback waits until a later status such as CLOSED or NO_MORE_PROVIDERS starts it.
        case Status.FAIL_TO_RECEIVE:

            LogFactory.get().i(PodcastPlayer.class, 
                    "Fail to receive Video Interstitial (PodcastPlayer)");

            player.getInterstitialController().createInterstitial(prerollVideoPlace, adStatusListener);
            break;
        case Status.FAIL_TO_SHOW:
            
            LogFactory.get().i(PodcastPlayer.class, statusString + 
                                        ": Fail to show Video Interstitial for (PodcastPlayer)");

            player.getInterstitialController().createInterstitial(prerollVideoPlace, adStatusListener);
            break;
        // The time is recorded on display rather than on request, so only ads that were actually
        // shown restart the pre-roll interval.
        case Status.DISPLAYED:

            LogFactory.get().i(PodcastPlayer.class, statusString + 
                    ": Video Interstitial displayed for : (PodcastPlayer)");
            
            player.getInterstitialController().prefs().episodePreRollVideoLastPlayTime().set(
                    Calendar.getInstance().getTimeInMillis());
            
            break;
        // After the video closes, state 0 goes on to pre-roll audio, state 1 starts the episode
        // without it, and other states use the default start.
        case Status.CLOSED:
            
            LogFactory.get().i(PodcastPlayer.class, 
                    "Video Interstitial closed for (PodcastPlayer)");

            if (player.getPreRollAudioVideoState() == 0) {

                LogFactory.get().i(PodcastPlayer.class, 
                        "PreRollVideo. " +
                        "State is : <" + PodcastEpisode.stateName(player.getPreRollAudioVideoState()) + ">, " + 
                        "and ad video complete - try to start Pre Roll audio");
                
                playEpisodeWithPreRollAudio();
            }
            else if (player.getPreRollAudioVideoState() == 1)  {

                LogFactory.get().i(PodcastPlayer.class, 
                        "PreRollVideo. " +
                        "State is : <" + PodcastEpisode.stateName(player.getPreRollAudioVideoState()) + ">, " + 
                        "and ad video complete - start episode without Pre Roll audio");

                playEpisodeWithoutPreRollAudio();
            }
            else {

                LogFactory.get().i(PodcastPlayer.class, 
                        "PreRollVideo. " +
                        "State is : <" + PodcastEpisode.stateName(player.getPreRollAudioVideoState()) + ">, " + 
                        "not BOTH or ONE - use default play audio");

                defaultPlayNoStates();
            }

            break;
        // With no ad source left, stops the episode if the audio controller reports an episode or
        // podcast app. It then plays the item with the preroll URL whatever the pre-roll state.
        case Status.NO_MORE_PROVIDERS:
            
            LogFactory.get().i(PodcastPlayer.class, 
                    statusString + ": No more ad providers : (PodcastPlayer)");
            
            if (player.getAudioController().isEpisodeOrPodcastApp()) {
                
                player.getAudioController().stopEpisode();
            }
            
            player.getAudioController().playDownloadItem(
            		player.getDownloadItem(), 
            		player.getPrerollUrl(), 
                    AudioServiceController.CONTEXT_EPISODE, 
                    false);
            
            break;
            
        default:
            LogFactory.get().i(PodcastPlayer.class, statusString + 
                    ": Video Interstitial (PodcastPlayer), status does not processed");
            break;
        }

        return Status.DEFAULT;
    }
    
    /**
     * Used while audio plays: shows the pause image and hides the play and loading images.
     */
    public void showPlayButton() {
        
        stopLoadingAnimation();
        stopButtonView.setVisibility(View.VISIBLE);
        playButtonView.setVisibility(View.GONE);
        loadButtonView.setVisibility(View.GONE);
        fadeOutInView(playButtonView);
    }

    /**
     * Used when stopped, paused or not yet loaded: shows the play image and hides the pause and
     * loading images.
     */
    public void showStopButton() {
        
        stopLoadingAnimation();
        playButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);
        fadeOutInView(stopButtonView);
    }
    
    /**
     * Shows only the loading image and starts its frame animation. The playlist controls call this
     * before switching episodes.
     */
    public void showLoadButton() {
        
        playButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);
        loadButtonView.setVisibility(View.VISIBLE);
        startLoadingAnimation();
        fadeOutInView(loadButtonView);
    }
    
    /**
     * Switches the view on audio service messages, reading only the message code. Codes 10 and 25
     * show the pause image, 20 the play image and 50 loading, each only when the player holds a
     * current episode. Code 30 shows the play image in every case, and other codes are ignored.
     */
    @Override
    public void onMessage(int type, int message, Bundle addParams) {        

        PodcastPlayer player = ((PodcastPlayer) this.player);
        
        switch (message) {
        case 10:
            
            if (player.whetherAnCurrentEpisodeToPlayer())
                showPlayButton();
            
            break;
        case 20:
                        
            if (player.whetherAnCurrentEpisodeToPlayer())
                showStopButton();
            
            break;
        case 25:
            
            if (player.whetherAnCurrentEpisodeToPlayer())
                showPlayButton();
            
            break;
        case 30:
            
            showStopButton();
            
            break;
        case 50:
            
            if (player.whetherAnCurrentEpisodeToPlayer())
                showLoadButton();
            
            break;
            
        default:            
            break;
        }
    }    
	
	/**
	 * Maps a label to each of the four views this control uses.
	 */
	@Override
	public HashMap<String, View> listUsedViews() {
		
		HashMap<String, View> map = new HashMap<>();
		
		map.put("Root layout", buttonLayout);
		map.put("Play button", playButtonView);
        map.put("Load button", loadButtonView);
        map.put("Stop button", stopButtonView);             
        
		return map;
	}    

    @Override
    public String getName() {
     
        return "Play-Pause control";
    }
	
    /**
     * The null check covers only the view itself; the cast still needs an ImageView holding an
     * AnimationDrawable.
     */
    private void startLoadingAnimation() {
        
        if (loadButtonView != null) 
            ((AnimationDrawable)((ImageView)loadButtonView).getDrawable()).start();
    }
    
    private void stopLoadingAnimation() {
        
        if (loadButtonView.getAnimation() != null)                        
            loadButtonView.clearAnimation();
    }
    
    private Animation getRotationAnimation(int duration) {
        
        Animation animation = new RotateAnimation(360, 0, 
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);                        

        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        
        return animation;
    }
    
    private void fadeOutInView(View view) {
        
    }
}
