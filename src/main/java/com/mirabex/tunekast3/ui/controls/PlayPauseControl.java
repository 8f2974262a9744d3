/*
 * Base for play/pause buttons. Subclasses attach clickListener to their views and supply how to
 * pause and how to play, while onClick picks the action from the audio service. When the service
 * holds an episode, the episode screen opens. Audio in this player's context toggles between pause
 * and play, and audio from another context is stopped before this player plays.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.view.View;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public abstract class PlayPauseControl extends UiControl {
    @Inject
    private ParserFactory parserFactory;

    /**
     * Shared by subclasses so every button view routes to the one onClick.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayPauseControl.this.onClick();
        }
    };

    public PlayPauseControl(UiController player, int viewId) {
        super(player, viewId);
    }


    protected void onClick() {
        AudioServiceController audioServiceController = player.getAudioController();
        int context = audioServiceController.getRawAudioServiceContext();
        if (audioServiceController.isEpisode()) {
            Intent data = new Intent();
            data.setClass(player.getAppContext(), EpisodeActivity.class);
            data.setPackage(player.getAppContext().getPackageName());
            data.putExtra("EXTRA_USE_DOWNLOADS", true);
            // The episode is serialized to JSON and passed under the key DownloadItem, with
            // need_pause set to true.
            DownloadItemParser downloadItemParser = RoboGuice.getInjector(player.getAppContext()).getInstance(DownloadItemParser.class);

            String episodeJson = downloadItemParser.serialize(audioServiceController.getCurrentEpisode(), null).toString();
            data.putExtra(DownloadItem.class.getSimpleName(), episodeJson);
            data.putExtra("need_pause", true);

            // A NewRadioPlayer starts the screen from its activity. Otherwise the app context is
            // used, and starting an activity from outside an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (player instanceof NewRadioPlayer) {
                MirabexAppUtils.openActivity(((NewRadioPlayer) player).getActivity(), EpisodeActivity.class, data);

            } else {
                data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MirabexAppUtils.openActivity(player.getAppContext(), EpisodeActivity.class, data);
            }


        } else if (player.isMyContext(context)) {
            if (audioServiceController.isPlayingOrBuffering()) {
                pauseOrStopAudio();
            } else {
                playOrResumeAudio();
            }
        } else {
            // Audio from another context may still be playing, so it is stopped first and the two
            // sources do not overlap.
            if (audioServiceController.isPlayingOrBuffering()) {
                audioServiceController.stopAnyAudio();
            }
            playOrResumeAudio();
        }
    }

    protected abstract void pauseOrStopAudio();

    protected abstract void playOrResumeAudio();
}
