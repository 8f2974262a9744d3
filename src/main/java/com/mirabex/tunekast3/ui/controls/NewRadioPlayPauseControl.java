/*
 * Drives the radio player's play/pause button from audio service state and player messages.
 * setupView binds the three button views to the shared click handler, sizes them and calls
 * updateCurrent, which reads the service state once. After that, onMessage codes switch the image
 * between play, pause and an animated loading frame. While an ad runs, isLockForAd makes every
 * show method and updateCurrent return early, so the button keeps the image set when the ad began
 * until the ad-finished code clears the flag. Pressing always starts the radio, while pausing
 * picks radio or episode by stream type.
 */
package com.mirabex.tunekast3.ui.controls;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

public class NewRadioPlayPauseControl extends PlayPauseControl {
    private ViewGroup buttonLayout;
    private View playButtonView;
    private View stopButtonView;
    private View loadButtonView;
    /**
     * Set by the ad-started message and cleared by the ad-finished message or by setupView; while
     * it is true the button image is frozen.
     */
    private boolean isLockForAd = false;

    public NewRadioPlayPauseControl(UiController player, int viewId) {
        super(player, viewId);
    }

    @Override
    protected void pauseOrStopAudio() {
        // A stream pauses the radio; anything else is treated as an episode.
        if (((NewRadioPlayer) player).isStream()) {
            player.getAudioController().pauseRadio();
        } else {
            player.getAudioController().pauseEpisode();
        }
    }

    @Override
    protected void playOrResumeAudio() {
        player.getAudioController().playRadio();
    }

    @Override
    public void setupView(UiCalculations calculations, View view) {
        super.setupView(calculations, view);
        // Cleared here so a rebuilt view does not stay frozen by an ad lock left from the previous
        // view.
        isLockForAd = false;
        buttonLayout = (ViewGroup) view.findViewById(R.id.play_pause_button_layout);

        playButtonView = buttonLayout.findViewById(R.id.play_button_play);
        stopButtonView = buttonLayout.findViewById(R.id.play_button_pause);
        loadButtonView = buttonLayout.findViewById(R.id.play_button_connect);

        playButtonView.setOnClickListener(clickListener);
        stopButtonView.setOnClickListener(clickListener);
        loadButtonView.setOnClickListener(clickListener);

        // The same calculation sizes the layout and the play and stop views; the connect view is
        // not passed to it.
        UiCalculation playPauseButtonCalculation = calculations.getCalculation(R.id.play_pause_button_layout);
        playPauseButtonCalculation.setupView(buttonLayout, calculations);
        playPauseButtonCalculation.setupView(playButtonView, calculations);
        playPauseButtonCalculation.setupView(stopButtonView, calculations);
        updateCurrent();
    }

    /**
     * Buttons are disabled while preroll audio plays. The play image is shown whenever the service
     * is working for a context other than this player's.
     */
    private synchronized void updateCurrent() {
        if (!isLockForAd) {
            lockPlayer(isPlayerLocked());
            if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())) {
                int state = player.getAudioController().getRawAudioServiceState();
                if (state == MediaPlayerService.STATE_PLAYING) {
                    showStopButton();
                } else if (state == MediaPlayerService.STATE_BUFFERING) {
                    showLoadButton();
                } else {
                    showPlayButton();
                }
            } else {
                showPlayButton();
            }
        }
    }

    private boolean isPlayerLocked() {
        return player.getAudioController().isPrerollAudio();
    }

    /**
     * Enables or disables all three views together, so taps reach onClick only when they are
     * unlocked.
     */
    private void lockPlayer(boolean isLocked) {
        stopButtonView.setEnabled(!isLocked);
        playButtonView.setEnabled(!isLocked);
        loadButtonView.setEnabled(!isLocked);
    }

    private void fadeOutInView(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(player.getAppContext(), R.anim.fade_in));
    }

    public void showPlayButton() {
        if (!isLockForAd) {
            stopLoadingAnimation();
            ImageView button = (ImageView) playButtonView;
            if (!button.getDrawable().equals(player.getAppContext().getResources().getDrawable(R.drawable.tk8_play))) {
                ((ImageView) playButtonView).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_play));
                fadeOutInView(playButtonView);
            }
        }
    }

    public void showStopButton() {
        if (!isLockForAd) {
            // Showing the pause image also re-enables the buttons, even if they were disabled for
            // preroll just before.
            lockPlayer(false);
            stopLoadingAnimation();
            ImageView button = (ImageView) playButtonView;
            if (!button.getDrawable().equals(player.getAppContext().getResources().getDrawable(R.drawable.tk8_pause))) {
                ((ImageView) playButtonView).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.tk8_pause));
                fadeOutInView(playButtonView);
            }
        }
    }

    public void showLoadButton() {
        if (!isLockForAd) {
            ((ImageView) playButtonView).setImageDrawable(player.getAppContext().getResources().getDrawable(R.drawable.connection_amination));
            fadeOutInView(playButtonView);
            startLoadingAnimation();
        }
    }

    @Override
    public void onMessage(int category, int what, Bundle data) {
        // Only what is read; category is ignored and unknown codes leave the button unchanged.
        // Codes 10 and 25 show pause, 20 and 30 show play, and 50 shows loading.
        switch (what) {
            case 10:
            case 25: {
                showStopButton();
                break;
            }
            case 20:
            case 30: {
                showPlayButton();
                break;
            }
            case 50: {
                showLoadButton();
                break;
            }
            // ad started
            case 802: {
                // The image is set before isLockForAd becomes true, because the show methods
                // return early once it is set. With auto-start the loading frame is shown,
                // otherwise the play image.
                lockPlayer(true);
                if (player.getAudioController().isAutoStartAudio()) {
                    showLoadButton();
                } else {
                    showPlayButton();
                }
                isLockForAd = true;
                break;
            }
            // ad finished
            case 803: {
                // The lock is cleared first so the following updates take effect. With auto-start
                // the button resyncs from the service; otherwise it is re-enabled and shows play.
                isLockForAd = false;
                if (player.getAudioController().isAutoStartAudio()) {
                    updateCurrent();
                } else {
                    lockPlayer(false);
                    showPlayButton();
                }
                break;
            }
            case 301:
                if (!isLockForAd) {
                    if (player.isMyContext(player.getAudioController().getRawAudioServiceContext())) {
                        int state = player.getAudioController().getRawAudioServiceState();
                        lockPlayer(isPlayerLocked());
                        if (state == MediaPlayerService.STATE_PLAYING) {
                            showStopButton();
                        } else if (state == MediaPlayerService.STATE_BUFFERING) {
                            showLoadButton();
                        } else {
                            showPlayButton();
                        }
                    } else {
                        showPlayButton();
                    }
                }
                break;
        }
    }

    private void startLoadingAnimation() {
        if (playButtonView != null) {
            // Starts the frame animation of whatever drawable the play view holds; it is called
            // only from showLoadButton, after the animation drawable is set.
            AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) playButtonView).getDrawable();
            frameAnimation.start();
        }
    }

    private void stopLoadingAnimation() {
        // Clears only a view animation on the connect view; the play view's frame animation is not
        // touched here.
        if (loadButtonView.getAnimation() != null) {
            loadButtonView.clearAnimation();
        }
    }

    private Animation getRotationAnimation(int duration) {
        // Turns from 360 to 0 degrees around the view's centre, one turn per duration, repeating
        // without end.
        Animation anim = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }
}
