/*
 * Toggles the player's volume between zero and the level it had before muting, so a second click
 * can restore it. setupView seeds the mute flag and saved level from the current volume, wires one
 * listener to both the image and its layout, and sizes them. Category-0 messages 301 and 300 start
 * and stop a one-second timer that polls the volume on the player's handler, so changes made
 * elsewhere update the flag, the saved level and the icon. Shared state changes happen under the
 * instance lock.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PodcastPlayerMuteButton extends UiControl {
    private RelativeLayout layout;
    private ImageView button;
    private Timer audioUpdateTimer;
    /**
     * The click listener and the handler-posted runnable both write this level, which is why it is
     * volatile and guarded by synchronized blocks.
     */
    private volatile int beforeMuteSoundLevel;
    boolean isMute;

    public PodcastPlayerMuteButton(UiController player, int id) {
        super(player, id);
    }

    @Override
    public void setupView(UiCalculations uiCalculations, View controlView) {
        super.setupView(uiCalculations, controlView);

        layout = (RelativeLayout) controlView.findViewById(R.id.player_mute_layout);
        button = (ImageView) controlView.findViewById(R.id.player_mute_image_view);
        isMute = player.getAudioController().getVolume() == 0;
        beforeMuteSoundLevel = player.getAudioController().getVolume();

        View.OnClickListener muteOnClickLister = new View.OnClickListener() {
            public void onClick(View v) {
                synchronized (PodcastPlayerMuteButton.this) {
                    // For example, at volume 7 a click saves 7, sets the volume to 0 and marks
                    // muted; the next click restores 7 and clears the flag.
                    if (isMute == false && player.getAudioController().getVolume() > 0) {
                        // set volume to 0
                        beforeMuteSoundLevel = player.getAudioController().getVolume();
                        player.getAudioController().setVolume(0);

                        isMute = true;
                    } else {
                        // If the saved level is 0, the restore sets 0 again and isMute stays true.
                        player.getAudioController().setVolume(beforeMuteSoundLevel);
                        if (beforeMuteSoundLevel > 0) {
                            isMute = false;
                        }
                    }
                }

                // The icon is refreshed outside the lock from the actual volume, not from isMute.
                checkMute();
            }
        };

        button.setOnClickListener(muteOnClickLister);
        layout.setOnClickListener(muteOnClickLister);
        layout.setVisibility(View.VISIBLE);

        uiCalculations.setup(R.id.ui_main_player_button_size_little_bit_larger, button);
        uiCalculations.setup(R.id.ui_main_player_button_right_margin, layout);
        uiCalculations.setup(R.id.ui_main_player_button_layout_width_little_bit_larger, layout);

        checkMute();
    }

    @Override
    public void onMessage(int category, int what, Bundle args) {
        super.onMessage(category, what, args);

        if (category == 0) {
            switch (what) {
                case 300:
                    cancelVolumeUpdateTimer();
                    break;

                case 301:
                    startVolumeUpdateTimer();
                    break;
            }
        }
    }

    private void startVolumeUpdateTimer() {
        // Cancelling first leaves the field null, so a repeated 301 replaces the timer instead of
        // adding a second one.
        cancelVolumeUpdateTimer();

        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // The TimerTask runs on the Timer's own thread; posting to the player's
                    // handler moves the volume read and icon change onto that handler's thread.
                    player.getHandler().post(new Runnable() {
                        public void run() {
                            synchronized (PodcastPlayerMuteButton.this) {
                                if (player.getAudioController().getVolume() == 0) {
                                    if (isMute == false) {
                                        // When a volume of 0 appears while not muted, the saved
                                        // level becomes 0, so a click restores nothing until the
                                        // volume is raised elsewhere.
                                        beforeMuteSoundLevel = 0;
                                        isMute = true;
                                    }
                                } else {
                                    if (isMute) {
                                        isMute = false;
                                    }
                                    // Any nonzero volume seen by the poll becomes the new restore
                                    // level.
                                    beforeMuteSoundLevel = player.getAudioController().getVolume();
                                }
                            }
                            checkMute();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    // this method cancels the audio update timer.
    private void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    private void checkMute() {
        // The icon follows the live volume rather than the mute flag.
        if (player.getAudioController().getVolume() == 0) {
            button.setImageResource(R.drawable.mute_button_selector);
        } else {
            button.setImageResource(R.drawable.speaker_button_selector);
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> viewRoles = new HashMap<String, View>();
        viewRoles.put("layout", layout);
        viewRoles.put("button", button);

        return viewRoles;
    }

    @Override
    public String getName() {
        return "Volume controller";
    }
}
