/*
 * Records a voice message from the microphone into an AAC file in the external cache directory,
 * plays it back with a seek bar, and starts an upload after the user confirms a user-info dialog.
 * Recording and playback share one file name, one Timer and one seek bar. The record button
 * toggles startRecording and stopRecord, and the play button toggles startPlayRecordedAudio and
 * stopPlaying. Each of these paths replaces the Timer task that redraws the bar every 100 ms. The
 * flags isRecording and haveRecordToPlay decide which buttons are enabled, and the file is deleted
 * on creation, before each new recording and when the activity finishes.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.RoundedFrameLayout;
import com.mirabex.tunekast3.views.UserInfoDialogController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class AudioRecorderActivity extends BaseAdActivity {

    /**
     * Name of the recording file inside getExternalCacheDir(); onCreate, startRecording,
     * startPlayRecordedAudio and onPause each build the full path from it.
     */
    public static final String RECORD_FILE_NAME = "record_for_upload.aac";
    public static final String WAV_FILE_NAME = "record_for_upload.wav";
    public static final String BASE64_ENCODED_FILE_NAME = "record_for_upload.aac_base_64";
    /**
     * Cap in milliseconds (30 s), used when the launching intent carries no
     * SHARED_MAX_RECORD_DURATION extra; the seek bar shows it in whole seconds.
     */
    public static final int DEFAULT_MAX_RECORD_DURATION = 30000;

    /**
     * Intent extra key; onCreate reads its value as a long and narrows it to int.
     */
    public static final String SHARED_MAX_RECORD_DURATION = "SHARED_MAX_RECORD_DURATION";
    /**
     * Set by displayStartRecording and cleared by stopRecord, releaseByError and onPause; it
     * decides whether the record button stops or starts.
     */
    private boolean isRecording = false;
    /**
     * Becomes true only when stopRecord's stop() call succeeds; it gates the play button and,
     * through checkPlayAndUploadButtonStates, enables play and upload.
     */
    private boolean haveRecordToPlay = false;
    /**
     * Length in ms of the last take, measured by wall clock in stopRecord and capped at
     * maxRecordingDuration; it sizes the seek bar and labels.
     */
    private int nearlyRecordLength = 0;

    private int maxRecordingDuration = DEFAULT_MAX_RECORD_DURATION;
    /**
     * True while the user drags the seek bar, so playProgressRunnable does not move the thumb
     * under the finger.
     */
    private boolean dragProgressBar = false;
    @InjectView(R.id.microphone_animated_background)
    private View animatedBackground;
    @InjectView(R.id.recorder_recording_texview)
    private View recordingLabel;
    @InjectView(R.id.recording_play_button)
    private ImageView buttonPlay;
    @InjectView(R.id.recording_record_button)
    private ImageView buttonRecord;
    @InjectView(R.id.microphone_image)
    private View microphoneView;
    @InjectView(R.id.recording_upload_button)
    private ImageView buttonUpload;
    @InjectView(R.id.recorder_start_time_textview)
    private TextView startTimeTextView;
    @InjectView(R.id.recorder_end_time_textview)
    private TextView endTimeTextView;
    @InjectView(R.id.recorder_seekbar)
    private SeekBar recordingBar;
    @Inject
    private DataManager dataManager;
    @Inject
    private UiCalculations uiCalculations;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;
    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;

    private Animation recordAnimation;
    /**
     * Wall-clock millis when the recording ticker started; both the per-tick update and stopRecord
     * subtract it to get elapsed time.
     */
    private long startRecordingTime;

    private MediaPlayer mediaPlayer = null;
    private MediaRecorder mediaRecorder = null;

    /**
     * One timer is shared by recording and playback; each start method cancels the previous one
     * first, so only one ticker task is scheduled at a time.
     */
    private Timer progressTimer;
    private UserInfo userInfo;
    private UserInfoDialogController userInfoDialogController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_recorder_layout);
        overridePendingTransition(R.anim.slide_in, R.anim.empty_anim);

        RoundedFrameLayout rootFrameLayut = (RoundedFrameLayout) findViewById(R.id.root_frame_layut);
        // The corner radius is three times the image radius dimension, and only the first two
        // corner flags are enabled.
        rootFrameLayut.setRadius(uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius) * 3);
        rootFrameLayut.setCornersEnabled(true, true, false, false);

        Intent intent = getIntent();
        // The extra is read as a long and cast to int; for example, 60000 gives a 60 s cap and a
        // seek bar max of 60.
        maxRecordingDuration = (int) intent.getLongExtra(SHARED_MAX_RECORD_DURATION,
                (long) DEFAULT_MAX_RECORD_DURATION);

        initializeUi();
        initializeUiSizes();

        // No take exists yet, so play and upload start disabled and stay so until a recording
        // stops with data.
        haveRecordToPlay = false;
        checkPlayAndUploadButtonStates();

        // Without an external cache dir nothing can be recorded, so a message box is shown and
        // dismissing it finishes the activity. Otherwise a file left from an earlier session is
        // removed so it cannot be played or uploaded.
        File f = getExternalCacheDir();
        if (f == null) {
            notifyNoSdCard(true, R.string.audio_recorder_sd_card_problem);
        } else {
            f = new File(f, RECORD_FILE_NAME);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    private void initializeUi() {
        // The dialog controller edits this same object, and its confirm callback backs it up
        // before uploading.
        userInfo = storageDAO.restoreData(UserInfo.class);

        // The first Runnable runs when the dialog is confirmed: it shows the busy indicator,
        // persists the user info, and starts the upload with three callbacks (success, failure,
        // network error), each of which hides the indicator and shows a message. The second
        // Runnable is empty.
        userInfoDialogController = new UserInfoDialogController(this,
                (ViewGroup) findViewById(R.id.user_info_dialog),
                new Runnable() {
                    @Override
                    public void run() {
                        indicatorImageLayout.setVisibility(View.VISIBLE);
                        showIndicator(indicatorImageView);
                        storageDAO.backupData(UserInfo.class, userInfo);
                        mirabexHttpUtils.uploadRecordedAudio(handlerWrapper, userInfo,
                                "http://radioadmin.example/ws/setAudioMessageMaster.php",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideIndicator(indicatorImageView);
                                        indicatorImageLayout.setVisibility(View.GONE);
                                        String msg = getString(R.string.audio_recorder_result_success);
                                        // The success string is a format pattern, and the
                                        // station's display name fills its placeholder.
                                        String stationName = dataManager.getStationProfile().getDisplayStationName();
                                        DialogUtils.showMessageBox(AudioRecorderActivity.this,
                                                String.format(msg, stationName));
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideIndicator(indicatorImageView);
                                        indicatorImageLayout.setVisibility(View.GONE);
                                        DialogUtils.showMessageBox(AudioRecorderActivity.this,
                                                getString(R.string.audio_recorder_result_fail));
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideIndicator(indicatorImageView);
                                        indicatorImageLayout.setVisibility(View.GONE);
                                        DialogUtils.showMessageBox(AudioRecorderActivity.this,
                                                getString(R.string.audio_recorder_network_error));
                                    }
                                });
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                    }
                },
                getString(R.string.auth_button_label),
                userInfo);


        // Closing uses the slide-out animation, which mirrors the slide-in set in onCreate.
        findViewById(R.id.recorder_header_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.empty_anim, R.anim.slide_out);

            }
        });

        userInfoDialogController.initialize();

        // Fades the recording background from transparent to opaque and back, 5 s each way, with
        // no end; displayStartRecording starts it and displayStopRecording clears it.
        recordAnimation = new AlphaAnimation(0.0f, 1.0f);
        recordAnimation.setRepeatMode(Animation.REVERSE);
        recordAnimation.setDuration(5000);
        recordAnimation.setRepeatCount(Animation.INFINITE);

        buttonRecord.setBackgroundResource(R.drawable.audio_record_record_enabled);

        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a start, the labels and bar are reset to the full cap; for example, 30000
                // ms shows "0s"/"30s" with a bar max of 30.
                if (isRecording) {
                    stopRecord();
                } else {
                    updateTimeLabels(0, maxRecordingDuration);
                    recordingBar.setMax(maxRecordingDuration / 1000);
                    recordingBar.setProgress(0);
                    startRecording();
                }
            }
        });

        // Tapping the microphone only stops a running recording; it never starts one.
        microphoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    stopRecord();
                }
            }
        });

        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play does nothing until a take exists. Otherwise it toggles: a playing player is
                // stopped with its ticker cancelled, and in any other state a fresh player is
                // built.
                if (!haveRecordToPlay) {
                    return;
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    cancelProgressTimer();
                    stopPlaying();
                } else {
                    startPlayRecordedAudio();
                }
            }
        });

        // The bar counts whole seconds and stays disabled until playback is prepared, so it cannot
        // be dragged while recording.
        recordingBar.setMax(maxRecordingDuration / 1000);
        recordingBar.setEnabled(false);
        recordingBar.setProgress(0);

        updateTimeLabels(0, maxRecordingDuration);
        recordingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragProgressBar = true;
            }

            // Seeking happens on release and only while playing; the progress in seconds is
            // converted to ms, so a thumb at 12 seeks to 12000. Clearing the flag afterwards lets
            // the ticker move the thumb again.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(seekBar.getProgress() * 1000);
                }
                dragProgressBar = false;
            }
        });

        // The upload itself starts from the dialog's confirm callback, not here.
        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAuthUserDialog();
            }
        });
    }

    private void initializeUiSizes() {
        // All three buttons are sized from the same id so they match.
        uiCalculations.setup(R.id.recording_button_size_id, buttonPlay);
        uiCalculations.setup(R.id.recording_button_size_id, buttonRecord);
        uiCalculations.setup(R.id.recording_button_size_id, buttonUpload);
    }

    /**
     * Nulling the field after cancel() makes repeated calls harmless and lets both start methods
     * call this first.
     */
    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * The start time is stored before scheduling. The first tick runs at once and then every 100
     * ms; TimerTask runs on a background thread, so UI work is posted through runOnUiThread.
     */
    private void startProgressTimerForRecording() {
        cancelProgressTimer();
        Calendar c = Calendar.getInstance();
        startRecordingTime = c.getTimeInMillis();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(recordingTimeUpdateRunable);
            }
        }, 0, 100);
    }

    /**
     * Same 100 ms cadence as recording, but the position comes from the player instead of a clock.
     */
    public void startProgressTimerForPlaying() {
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(playProgressRunnable);
            }
        }, 0, 100);
    }

    /**
     * Any previous player is released before a new one is built. A missing cache dir or a missing
     * file shows a message without finishing the activity.
     */
    private void startPlayRecordedAudio() {
        dragProgressBar = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        File f = getExternalCacheDir();
        if (f == null) {
            notifyNoSdCard(false, R.string.audio_recorder_sd_card_problem);
        } else {
            f = new File(f, RECORD_FILE_NAME);
            if (!f.exists()) {
                notifyNoSdCard(false, R.string.audio_recorder_audio_file_not_found);
            } else {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // When playback ends normally, the ticker is stopped and the idle UI is restored
                // through stopPlaying.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        cancelProgressTimer();
                        stopPlaying();
                    }
                });
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        stopPlaying();
                        DialogUtils.showMessageBox(AudioRecorderActivity.this,
                                getString(R.string.audio_recorder_media_player_error));
                        LogFactory.get().e(AudioRecorderActivity.class, "Play recorded audio error, what =" + what + ", extra = " + extra);
                        return true;
                    }
                });
                // The UI update is posted, and the null check skips it if the player was released
                // before it ran. The bar max becomes the clip length in whole seconds (7400 ms
                // gives 7), and record and upload are disabled while playing.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer == null) {
                                    return;
                                }
                                buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_stop_selector));
                                recordingBar.setEnabled(true);
                                buttonRecord.setBackgroundResource(R.drawable.audio_record_record_disabled);
                                buttonRecord.setEnabled(false);
                                buttonUpload.setEnabled(false);
                                buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_upload_disabled));

                                recordingBar.setMax(mediaPlayer.getDuration() / 1000);
                                recordingBar.setProgress(0);
                            }
                        });
                        startProgressTimerForPlaying();
                    }
                });
                // prepare() is synchronous, so start() can follow directly; any failure in these
                // steps releases the player through stopPlaying and reports an error.
                try {
                    mediaPlayer.setDataSource(f.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Throwable throwable) {
                    stopPlaying();
                    DialogUtils.showMessageBox(this, getString(R.string.audio_recorder_media_player_error));
                    LogFactory.get().e(AudioRecorderActivity.class, "can`t play recorded audio alarm" + throwable);
                }
            }
        }
    }

    /**
     * The check, stop, release and null sequence is done under the activity's lock because
     * completion, error, button and onPause paths all reach it. The UI reset is posted even when
     * there was no player.
     */
    private void stopPlaying() {
        synchronized (this) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        runOnUiThread(stopPlayingRunnable);
    }

    private void startRecording() {
        // Any episode or radio playback through the audio service is paused before the microphone
        // is opened.
        if (audioServiceController.isEpisodePlaying()) {
            audioServiceController.pauseEpisode();
        }
        if (audioServiceController.isRadioPlaying()) {
            audioServiceController.pauseRadio();
        }

        File f = getExternalCacheDir();
        // The flag is cleared before any file work, so a start that fails leaves play and upload
        // disabled.
        haveRecordToPlay = false;
        if (f == null) {
            notifyNoSdCard(false, R.string.audio_recorder_sd_card_problem);
        } else {
            f = new File(f, RECORD_FILE_NAME);
            if (f.exists()) {
                f.delete();
            }
            // Releasing a leftover recorder is best-effort; a failure is logged and setup
            // continues.
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.release();
                } catch (Throwable e) {
                    LogFactory.get().w(AudioRecorderActivity.class, "Release not null Recorder problem. Continue", e);
                }
            }
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: audio source, then output format, then output
            // file and encoder, all before prepare().
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(f.getAbsolutePath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The recorder enforces the cap itself and reports
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which the info listener below turns into
            // stopRecord.
            mediaRecorder.setMaxDuration(maxRecordingDuration);
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    LogFactory.get().e(AudioRecorderActivity.class, "Reeive Recorder error : " + "what=" + what + ", extra = " + extra);
                    releaseByError();
                }
            });
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecord();
                    }
                }
            });
            // The UI switches to the recording state only after start() returns; any throwable
            // from prepare or start goes to releaseByError.
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                displayStartRecording();
            } catch (Throwable throwable) {
                LogFactory.get().e(AudioRecorderActivity.class, "Recorder problem", throwable);
                releaseByError();
            }

        }
    }

    /**
     * MediaRecorder.stop() throws a RuntimeException when no valid data was captured, so that take
     * is marked unplayable. haveRecordToPlay is set before displayStopRecording so that the button
     * check sees the new value.
     */
    private void stopRecord() {
        cancelProgressTimer();
        boolean recorded = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            LogFactory.get().w(AudioRecorderActivity.class, "Recorder stopped without data", e);
            recorded = false;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        haveRecordToPlay = recorded;

        Calendar c = Calendar.getInstance();
        // The length is measured by wall clock and capped; for example, 31250 ms with a 30000 cap
        // gives 30000.
        int realRecordingDuration = (int) (c.getTimeInMillis() - startRecordingTime);
        nearlyRecordLength = realRecordingDuration > maxRecordingDuration ? maxRecordingDuration : realRecordingDuration;

        displayStopRecording();
        isRecording = false;
    }

    private void releaseByError() {
        // Drops the failed recorder, disables play and upload through displayStopRecording, and
        // shows the recorder error.
        mediaRecorder.release();
        mediaRecorder = null;
        haveRecordToPlay = false;
        displayStopRecording();
        isRecording = false;
        DialogUtils.showMessageBox(this, getString(R.string.audio_recorder_media_recorder_error));
    }

    private void displayStartRecording() {
        // The background is swapped for an animation resource and cast to AnimationDrawable so it
        // can be started. The button check that follows sees haveRecordToPlay false, which
        // disables play and upload.
        buttonRecord.setBackgroundResource(R.drawable.recorder_stop_animation);
        ((AnimationDrawable) buttonRecord.getBackground()).start();
        checkPlayAndUploadButtonStates();
        animatedBackground.setVisibility(View.VISIBLE);
        recordingLabel.setVisibility(View.VISIBLE);
        animatedBackground.startAnimation(recordAnimation);
        recordingBar.setProgress(0);
        recordingBar.setEnabled(false);
        startProgressTimerForRecording();
        isRecording = true;
    }

    /**
     * Restores the record selector and removes the recording effects; the button states follow
     * whatever haveRecordToPlay the caller has already set.
     */
    protected void displayStopRecording() {
        buttonRecord.setBackgroundResource(R.drawable.record_record_selector);
        animatedBackground.setVisibility(View.GONE);
        recordingLabel.setVisibility(View.INVISIBLE);
        animatedBackground.clearAnimation();
        checkPlayAndUploadButtonStates();
    }

    /**
     * The left label shows elapsed seconds and the right shows remaining seconds, both truncated;
     * for example, (12500, 30000) gives "12s" and "17s".
     */
    private void updateTimeLabels(int startTime, int endTime) {
        int startSeconds = startTime / 1000;
        long endSecond = (endTime - startTime) / 1000;
        startTimeTextView.setText(String.format("%ds", startSeconds));
        endTimeTextView.setText(String.format("%ds", endSecond));
    }

    private void checkPlayAndUploadButtonStates() {
        // With a take, the bar and labels are sized to its measured length; for example,
        // nearlyRecordLength 9800 gives max 9 and labels "0s"/"9s".
        if (haveRecordToPlay) {
            buttonPlay.setEnabled(true);
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_play_selector));
            buttonUpload.setEnabled(true);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.record_upload_selector));
            updateTimeLabels(0, nearlyRecordLength);
            recordingBar.setMax(nearlyRecordLength / 1000);
            recordingBar.setProgress(0);

        } else {
            buttonPlay.setEnabled(false);
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_play_disabled));
            buttonUpload.setEnabled(false);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.audio_record_upload_disabled));
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread; needFinish decides whether
     * dismissing the box closes the activity.
     */
    private void notifyNoSdCard(final boolean needFinish, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showMessageBox(AudioRecorderActivity.this, getString(messageId), new Runnable() {
                    @Override
                    public void run() {
                        if (needFinish) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Restores the idle-with-take UI after playback. The labels are rebuilt from the bar max, so a
     * max of 9 shows "0s"/"9s", and record and upload are re-enabled without checking
     * haveRecordToPlay.
     */
    private Runnable stopPlayingRunnable = new Runnable() {
        @Override
        public void run() {
            dragProgressBar = false;
            buttonPlay.setImageDrawable(getResources().getDrawable(R.drawable.record_play_selector));
            recordingBar.setEnabled(false);
            buttonRecord.setBackgroundResource(R.drawable.record_record_selector);
            buttonRecord.setEnabled(true);
            buttonUpload.setImageDrawable(getResources().getDrawable(R.drawable.record_upload_selector));
            buttonUpload.setEnabled(true);
            recordingBar.setProgress(0);
            updateTimeLabels(0, recordingBar.getMax() * 1000);
        }
    };

    private Runnable recordingTimeUpdateRunable = new Runnable() {
        @Override
        public void run() {
            // Elapsed time is clamped to the cap so the labels never go past the limit before the
            // max-duration event arrives; for example, 4300 ms with a 30000 cap shows "4s"/"25s"
            // and a bar at 4.
            Calendar c = Calendar.getInstance();
            int realRecordingDuration = (int) (c.getTimeInMillis() - startRecordingTime);
            if (realRecordingDuration > maxRecordingDuration) {
                realRecordingDuration = maxRecordingDuration;
            }
            updateTimeLabels(realRecordingDuration, maxRecordingDuration);
            int progress = realRecordingDuration / 1000;
            recordingBar.setProgress(progress);
        }
    };

    private Runnable playProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns once the player has been released, and skips the update while the user is
            // dragging.
            if (mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying() && !dragProgressBar) {
                int progress = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                updateTimeLabels(progress, duration);
                recordingBar.setProgress(progress / 1000);
            }
        }
    };

    private void showAuthUserDialog() {
        userInfoDialogController.showDialog();
    }

    /**
     * Shows the permissions panel with bottom padding of a tenth of the screen height (1920 px
     * gives 192) and wires the caller's two click handlers; hidePermission only hides the panel
     * again.
     */
    private void showPermission(int backgroundId, View.OnClickListener ok, View.OnClickListener later) {
        int bottom = uiCalculations.getScreenHeight() / 10;

        View permissions = findViewById(R.id.permissions);
        permissions.setPadding(0, 0, 0, bottom);
        permissions.setBackground(getResources().getDrawable(backgroundId));
        permissions.setVisibility(View.VISIBLE);
        permissions.findViewById(R.id.permission_ok).setOnClickListener(ok);
        permissions.findViewById(R.id.permission_later).setOnClickListener(later);

    }

    private void hidePermission() {
        findViewById(R.id.permissions).setVisibility(View.GONE);
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void resume() {
        super.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleanup runs only when the activity is finishing, so an ordinary pause leaves recording
        // and playback running. The recorder is released without stop(), and the file is then
        // deleted.
        if (!isFinishing()) {
            return;
        }
        cancelProgressTimer();
        stopPlaying();
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
        }
        File f = getExternalCacheDir();
        haveRecordToPlay = false;
        if (f != null) {
            f = new File(f, RECORD_FILE_NAME);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The dialog gets the first chance at the back press; if it consumes the press the
        // activity stays, but the transition override runs either way.
        if (userInfoDialogController == null || !userInfoDialogController.processBackPressing()) {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.empty_anim, R.anim.slide_out);

    }
}
