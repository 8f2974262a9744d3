/*
 * Drives a play button for a podcast episode that swaps between three image views (play, stop,
 * loading) and shows one at a time, with one click listener shared by all three. setupView picks
 * the first visible view from the raw audio service's context and state, and onMessage later swaps
 * views in response to numeric message codes. A click toggles pause, play or stop through the
 * audio controller when this player owns the current audio context and has a current episode.
 * Otherwise it stops all audio and starts the episode afresh, playing a preroll only when enough
 * time has passed since the stored last play time. After either path, the click refreshes the
 * notification text and image from the player's download item.
 */
package com.mirabex.tunekast3.ui.controls;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.PodcastEpisodePlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.Calendar;

public class PodcastEpisodePlayButton extends UiControl {
    /**
     * The three child views are looked up in setupView, so they stay null until it has run;
     * setButtonListeners and the show methods depend on that order.
     */
    private View playButtonView;
    private View stopButtonView;
    private View loadButtonView;
    private ViewGroup buttonLayout;

    public PodcastEpisodePlayButton(UiController player, int id) {
        super(player, id);
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View controlView) {
        super.setupView(uiCalculations, controlView);

        // The control view itself must be a ViewGroup, or this cast throws ClassCastException.
        buttonLayout = (ViewGroup) controlView;

        playButtonView = buttonLayout.findViewById(R.id.player_play_image_view);
        stopButtonView = buttonLayout.findViewById(R.id.player_stop_image_view);
        loadButtonView = buttonLayout.findViewById(R.id.player_load_image_view);

        setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This value is only logged; the check below queries the context again rather than
                // reusing it.
                int myContext = player.getAudioController().getRawAudioServiceContext();
                LogFactory.get().i("PodcastEpisodePlayer", "mycontext = " + myContext);

                // Both conditions must hold before toggling, because under another audio context
                // or with no current episode the service state does not describe this episode.
                if (player.isMyContext(player.getAudioController().getRawAudioServiceContext()) &&
                        ((PodcastEpisodePlayer) player).whetherAnCurrentEpisodeToPlayer()) {
                    // its my context and has current episode

                    // raw audio service state
                    int curState = player.getAudioController().getRawAudioServiceState();
                    // Playing pauses, buffering stops, and stopped or paused resumes with
                    // playEpisode(false); any other state matches no case, so the click changes
                    // nothing here.
                    switch (curState) {
                        case MediaPlayerService.STATE_PLAYING:
                            player.getAudioController().pauseEpisode();
                            break;
                        case MediaPlayerService.STATE_BUFFERING:
                            player.getAudioController().stopEpisode();
                            break;
                        case MediaPlayerService.STATE_STOPPED:
                            player.getAudioController().playEpisode(false);
                            break;
                        case MediaPlayerService.STATE_PAUSED:
                            player.getAudioController().playEpisode(false);
                            break;
                    }

                } else {
                    // its not my audio context, or has no current episode
                    checkNeedPlayPreRollAudioVideoAndStartEpisode();
                }

                // This runs after either branch, so the notification is refreshed on every click,
                // even when playback was only paused.
                DownloadItem item = ((PodcastEpisodePlayer) player).getDownloadItem();
                if (item != null) {

                    // show notification for name and logo
                    NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(),item.getId());
                    // The notification text joins the episode title and description through the
                    // radio control's helper.
                    String desc = NewRadioCurrentPlayingControl
                            .concatTitleAndSubtitle(item.getEpisode().getEpisodeTitle(), item.getEpisode().getEpisodeDescription());
                    NotificationPlayer.updateNotificationText(player.getAppContext(), desc,item.getId(),NotificationPlayer.TYPE_EPISODE);
                    NotificationPlayer.updateNotificationImage(player.getAppContext(),item.getPodcastImgUrl(), item.getPodcastImgMd5(),item.getId(),NotificationPlayer.TYPE_EPISODE);
                }
                else
                {
                    // Without a download item the notification is reset to an empty id, empty text
                    // and no image.
                    NotificationPlayer.setCurrentPodcastIdForNotificationPlayer(player.getAppContext(),"");
                    NotificationPlayer.updateNotificationText(player.getAppContext(), "","",NotificationPlayer.TYPE_EPISODE);
                    NotificationPlayer.updateNotificationImage(player.getAppContext(),null, null,"",NotificationPlayer.TYPE_EPISODE);
                }
            }
        });

        // The initial view follows the same test as the click handler, so the service state
        // decides the view only when this player owns the context and has an episode.
        if (player.isMyContext(player.getAudioController().getRawAudioServiceContext()) &&
                ((PodcastEpisodePlayer) player).whetherAnCurrentEpisodeToPlayer()) {
            // its our audio context and has current episode
            int curState = player.getAudioController().getRawAudioServiceState();

            // Playing shows the stop view through showPlayButton, buffering shows the loading
            // animation, and every other state shows the play view.
            switch (curState) {
                case MediaPlayerService.STATE_PLAYING:
                    showPlayButton();
                    break;

                case MediaPlayerService.STATE_BUFFERING:
                    showLoadButton();
                    break;

                default:
                    showStopButton();
                    break;
            }

        } else {
            // its not our audio context, or has no current episode
            // show stop button only
            showStopButton();
        }
    }

    /**
     * change listener to the all child view in this control
     */
    public void setButtonListeners(View.OnClickListener onClickListener) {
        // All three views share one listener, so a click behaves the same whichever view is
        // visible.
        playButtonView.setOnClickListener(onClickListener);
        stopButtonView.setOnClickListener(onClickListener);
        loadButtonView.setOnClickListener(onClickListener);
    }

    /**
     * consider prerollvideointerval and last play time to determine whether user watched ad video before listening to this podcast episode
     * @return true - user should play preroll video audio before episode
     *          false - user already watched the ad recently
     */
    private boolean isItTimeToPlayPreRollVideoAudioBeforeEpisode() {
        PodcastEpisodePlayer podcastEpisodePlayer = (PodcastEpisodePlayer) player;
        long currentMilli = Calendar.getInstance().getTimeInMillis();
        long lastPlayTime = podcastEpisodePlayer.getInterstitialController().prefs().episodePreRollVideoLastPlayTime().get();
        // Multiplying by a long literal makes the product a long, so an interval of 300 seconds
        // becomes 300000 ms.
        long preRollIntervalMilli = podcastEpisodePlayer.getPreRollVideoInterval() * 1000l;

        // A non-positive stored time means no preroll has been recorded, so one is due; a current
        // time earlier than the stored time also counts as due.
        if (lastPlayTime <= 0) {
            // no ad played ever
            return true;
        } else if (currentMilli < lastPlayTime) {
            // current time < last play time ?
            return true;
        } else {
            // current time - the last play time < the preroll interval time ?
            if (currentMilli - lastPlayTime < preRollIntervalMilli)
            {
                // For example, last play at 1000000 ms, now 1200000 ms and an interval of 300000
                // ms give a difference of 200000, which is under the interval, so no preroll
                // plays.
                return false;
            }
            else
            {
                // A difference equal to or above the interval makes the preroll due again, e.g.
                // now at 1300000 ms gives exactly 300000.
                return true;
            }
        }
    }

    /**
     * start the episode, with preroll audio if it is time for it
     */
    public void checkNeedPlayPreRollAudioVideoAndStartEpisode() {
        // stopAnyAudio is called before the preroll decision so the service is halted before the
        // episode starts.
        PodcastEpisodePlayer podcastEpisodePlayer = (PodcastEpisodePlayer) player;

        // stop any audio playing
        podcastEpisodePlayer.getAudioController().stopAnyAudio();

        // check whether need to play preroll
        if (isItTimeToPlayPreRollVideoAudioBeforeEpisode()) {
            // The preroll path passes the player's preroll URL to the audio controller along with
            // the download item.
            playEpisodeWithPreRollAudio();
        } else {
            // Passing a null preroll URL starts the episode directly.
            playEpisodeWithoutPreRollAudio();
        }
    }

    /**
     * This makes the stop view visible and hides the other two; it is used while audio is playing.
     */
    public void showPlayButton() {
        stopLoadingAnimation();
        stopButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);
        playButtonView.setVisibility(View.GONE);
    }

    /**
     * This is the reverse of showPlayButton: the play view appears, and it is used for stopped,
     * paused or not-owned states.
     */
    public void showStopButton() {
        stopLoadingAnimation();
        playButtonView.setVisibility(View.VISIBLE);
        loadButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);
    }

    /**
     * The loading view is made visible before its frame animation is started.
     */
    public void showLoadButton() {
        playButtonView.setVisibility(View.GONE);
        stopButtonView.setVisibility(View.GONE);
        loadButtonView.setVisibility(View.VISIBLE);
        startLoadingAnimation();
    }

    /**
     * The load view must be an ImageView whose drawable is an AnimationDrawable, or the casts
     * throw.
     */
    private void startLoadingAnimation() {
        if(loadButtonView != null){
            ((AnimationDrawable)((ImageView)loadButtonView).getDrawable()).start();
        }
    }

    /**
     * Only a view animation attached to the load view is cleared; when none is set nothing
     * happens.
     */
    private void stopLoadingAnimation() {
        if (loadButtonView.getAnimation() != null) {
            loadButtonView.clearAnimation();
        }
    }

    /**
     * start the current episode in direct play mode with no any states checked
     */
    private void defaultPlayNoStates() {
        PodcastEpisodePlayer podcastEpisodePlayer = (PodcastEpisodePlayer) player;
        podcastEpisodePlayer.getAudioController().playDownloadItem(
                podcastEpisodePlayer.getDownloadItem(), podcastEpisodePlayer.getPrerollUrl(), AudioServiceController.CONTEXT_EPISODE,false);
    }

    /**
     * start the current episode with preroll audio
     */
    private void playEpisodeWithPreRollAudio() {
        PodcastEpisodePlayer podcastEpisodePlayer = (PodcastEpisodePlayer) player;

        podcastEpisodePlayer.getAudioController().playDownloadItem(
                podcastEpisodePlayer.getDownloadItem(), podcastEpisodePlayer.getPrerollUrl(), AudioServiceController.CONTEXT_EPISODE , false);
    }

    /**
     * start the current episode without preroll audio
     */
    private void playEpisodeWithoutPreRollAudio() {
        PodcastEpisodePlayer podcastEpisodePlayer = (PodcastEpisodePlayer) player;

        podcastEpisodePlayer.getAudioController().playDownloadItem(
                podcastEpisodePlayer.getDownloadItem(), null, AudioServiceController.CONTEXT_EPISODE,false);
    }

    @Override
    public void onMessage(int category, int what, Bundle args) {
        // Only the what code is examined and category is ignored: 10 and 25 show the stop view, 20
        // and 30 the play view, 50 the loading view, and other codes leave the views unchanged.
        switch (what) {
            case 10:
                showPlayButton();
                break;

            case 20:
                showStopButton();
                break;

            case 25:
                showPlayButton();
                break;

            case 30:
                showStopButton();
                break;

            case 50:
                showLoadButton();
                break;
        }
    }
}
