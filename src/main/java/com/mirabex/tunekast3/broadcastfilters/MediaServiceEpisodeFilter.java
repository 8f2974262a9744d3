package com.mirabex.tunekast3.broadcastfilters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.axhive.logging.LogFactory;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {

    private Context context;

    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
        context = audioServiceController.getAppContext();
    }

    @Override
    public boolean onBufferingNative() {
        if (!audioServiceController.isPlayingNotRadio()) {
            updateUi(20, 50);
            return true;
        }
        return false;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");
        updateUi(20, 10);

        //start sending analytics reports
        GoogleAnalytics.startPingTimer(context);
        return true;
    }

    // preroll request 4: preroll is playing
    private boolean isPrerolPlay() {
        return audioServiceController.getEpisodeInfo().getPrerollRequest() == 4;
    }

    @Override
    public boolean onStopNative(int stopContext, final int lastPosition) {
        //stop sending analytics reports
        GoogleAnalytics.cancelPingTimer();

        updateUi(20, 30);
        audioServiceController.log("Stop episode");
        switch (stopContext) {
            case 0: {
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                } else {
                    //if main episode was played next
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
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
            case 2:
            case 4:
            case 5: {
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                } else {
                    audioServiceController.log("Stop episode: stop context = " + stopContext);
                    String currentEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
                    String previousEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();

                    if (!TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(previousEpisodeId)) {
                        if (currentEpisodeId.equalsIgnoreCase(previousEpisodeId)) {
                            audioServiceController.log("Stop episode: episode was interupted stop context = " + stopContext);
                            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                                audioServiceController.saveLastEpisodePosition(lastPosition);
                            }
                            break;
                        } else {
                            audioServiceController.log("Stop episode: episode was changed stop context = " + stopContext);
                            if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
                                audioServiceController.saveLastEpisodePosition(lastPosition);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 1:
            case 3: {
                if (isPrerolPlay()) {
                    audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                    audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");

                    audioServiceController.saveLastEpisodePosition(lastPosition);

                    updateUi(20, 30);

                    updateUi(20, 801);

                    audioServiceController.callEpisodePlay();

                } else {
                    audioServiceController.saveLastEpisodePosition(0);
                    //if main episode was played next
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 || audioServiceController.getEpisodeInfo().getPrerollRequest() == 0) {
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
        switch (audioServiceController.getEpisodeInfo().getPrerollRequest()) {
            case 4: {
                audioServiceController.getEpisodeInfo().setPrerollRequest(0);
                break;
            }
            case 5: {
                audioServiceController.saveLastEpisodePosition(lastPosition);
                break;
            }
        }

        audioServiceController.log("Paused episode");
        updateUi(20, 20);
        return true;
    }


    @Override
    public boolean onResumeNative() {

        audioServiceController.log("Resume: episode");
        //start sending analytics reports
        GoogleAnalytics.startPingTimer(context);
        updateUi(20, 25);
        return true;

    }

    @Override
    public boolean onBufferingPercentNative(int percent) {
        if (audioServiceController.isEpisodePlaying()) {
            Bundle bundle = new Bundle();
            bundle.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
            updateUi(20, 40, bundle);
            return true;
        }
        return false;
    }

    @Override
    public int getFilterContext() {
        return 1;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }
}
