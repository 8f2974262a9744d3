/*
 * Handles media player service callbacks for episode playback. Each one becomes a UI update in the
 * episode category, starts or cancels the analytics ping timer, and moves the preroll state kept
 * in the controller's episode info. A preroll that completes or errors is marked done and starts
 * the main episode through callEpisodePlay. A user stop or a pause during the preroll resets the
 * state to none instead. Saved positions depend on that state and on whether the stopped episode
 * id matches the previous one.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.UiManager;
import com.axhive.logging.LogFactory;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {

    /**
     * Application context taken from the controller at construction; the start and resume handlers
     * pass it to the analytics ping timer.
     */
    private Context context;

    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
        context = audioServiceController.getAppContext();
    }

    @Override
    public boolean onBufferingNative() {
        // Buffering is shown only when the controller does not report non-radio playback;
        // otherwise the method returns false and leaves the event unconsumed.
        if (!audioServiceController.isPlayingNotRadio()) {
            updateUi(UiManager.CATEGORY_EPISODE, 50);
            return true;
        }
        return false;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");
        updateUi(UiManager.CATEGORY_EPISODE, 10);

        //start sending analytics reports
        GoogleAnalytics.startPingTimer(context);
        return true;
    }

    /**
     * True only while the preroll request is in the PLAYING state; stop handling uses it to tell a
     * preroll stop from a main-episode stop.
     */
    private boolean isPrerolPlay() {
        return audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_PLAYING;
    }

    @Override
    public boolean onStopNative(int stopContext, final int lastPosition) {
        //stop sending analytics reports
        GoogleAnalytics.cancelPingTimer();

        updateUi(UiManager.CATEGORY_EPISODE, 30);
        audioServiceController.log("Stop episode");
        switch (stopContext) {
            case MediaPlayerService.STOP_BY_USER: {
                // A user stop during the preroll only resets the state to NONE; no position is
                // saved and no next play is triggered.
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(AudioServiceController.PREROLL_NONE);
                } else {
                    //if main episode was played next
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_DONE || audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_NONE) {
                        audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
                        if (audioServiceController.isStreamInterrupt()) {
                            audioServiceController.log("Stop episode: and call next play");
                            audioServiceController.runNextPlay();
                            LogFactory.get().i("MediaServiceEpisodeFilter", "1st runnextPlay");
                        } else {
                            audioServiceController.log("Stop episode: and call next play");
                        }
                    }
                    audioServiceController.log("Stop episode: no, wait user action.");
                }
                break;
            }
            case MediaPlayerService.STOP_REPLACED:
            // The literal 4 shares this branch with the replaced and destroyed stop contexts.
            case 4:
            case MediaPlayerService.STOP_DESTROYED: {
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(AudioServiceController.PREROLL_NONE);
                } else {
                    audioServiceController.log("Stop episode: stop context = " + stopContext);
                    String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
                    String previousEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();

                    // Both ids must be non-empty, otherwise nothing is saved. Example: current
                    // "ep7" and previous "EP7" compare equal, so the path counts as an
                    // interruption and saves only if the current preroll state is DONE. "ep7"
                    // against "ep8" counts as a change and checks the previous info's preroll
                    // state instead.
                    if (!TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(previousEpisodeId)) {
                        if (currentEpisodeId.equalsIgnoreCase(previousEpisodeId)) {
                            audioServiceController.log("Stop episode: episode was interupted stop context = " + stopContext);
                            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_DONE) {
                                audioServiceController.saveLastEpisodePosition(lastPosition);
                            }
                            // This inner break and the one below leave the switch exactly as the
                            // break after the block would.
                            break;
                        } else {
                            audioServiceController.log("Stop episode: episode was changed stop context = " + stopContext);
                            if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_DONE) {
                                audioServiceController.saveLastEpisodePosition(lastPosition);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case MediaPlayerService.STOP_COMPLETED:
            case MediaPlayerService.STOP_ERROR: {
                // The state is set to DONE before callEpisodePlay, so the stop events of the
                // following main episode take the non-preroll paths. The UI receives code 30 and
                // then 801 before the episode is requested.
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(AudioServiceController.PREROLL_DONE);
                    audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");

                    audioServiceController.saveLastEpisodePosition(lastPosition);

                    updateUi(UiManager.CATEGORY_EPISODE, 30);

                    updateUi(UiManager.CATEGORY_EPISODE, 801);

                    audioServiceController.callEpisodePlay();

                } else {
                    // A finished or failed main episode resets the saved position to 0, so the
                    // next play starts from the beginning.
                    audioServiceController.saveLastEpisodePosition(0);
                    //if main episode was played next
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_DONE || audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_NONE) {
                        audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");
                        if (audioServiceController.isStreamInterrupt()) {
                            audioServiceController.log("Stop episode: and call next play");
                            audioServiceController.runNextPlay();
                            LogFactory.get().i("MediaServiceEpisodeFilter", "2nd runnextPlay");
                        } else {
                            audioServiceController.log("Stop episode: and call next play");
                        }
                    }
                    audioServiceController.log("Stop episode: no, wait user action.");
                }
                break;
            }
        }
        return true;
    }


    @Override
    public boolean onPauseNative(int lastPosition) {
        //stop sending analytics reports
        GoogleAnalytics.cancelPingTimer();
        // A pause during the preroll drops it to NONE, and a pause during the main episode (DONE)
        // saves the position. Any other state saves nothing.
        switch (audioServiceController.getEpisodeInfo().getPrerollRequest()) {
            case AudioServiceController.PREROLL_PLAYING: {
                audioServiceController.getEpisodeInfo().setPrerollRequest(AudioServiceController.PREROLL_NONE);
                break;
            }
            case AudioServiceController.PREROLL_DONE: {
                audioServiceController.saveLastEpisodePosition(lastPosition);
                break;
            }
        }

        audioServiceController.log("Paused episode");
        updateUi(UiManager.CATEGORY_EPISODE, 20);
        return true;
    }


    @Override
    public boolean onResumeNative() {

        audioServiceController.log("Resume: episode");
        //start sending analytics reports
        GoogleAnalytics.startPingTimer(context);
        updateUi(UiManager.CATEGORY_EPISODE, 25);
        return true;

    }

    @Override
    public boolean onBufferingPercentNative(int percent) {
        // The percentage is forwarded in a Bundle under BUFFER_PERCENT only while an episode is
        // playing; otherwise false is returned.
        if (audioServiceController.isEpisodePlaying()) {
            Bundle bundle = new Bundle();
            bundle.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
            updateUi(UiManager.CATEGORY_EPISODE, 40, bundle);
            return true;
        }
        return false;
    }

    @Override
    public int getFilterContext() {
        // Identifies this filter as the episode context handler.
        return AudioServiceController.CONTEXT_EPISODE;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }
}
