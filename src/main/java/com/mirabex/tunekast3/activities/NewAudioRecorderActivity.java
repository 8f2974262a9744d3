/*
 * Records a short voice message, lets the user play it back, then collects name, email and phone
 * and uploads the recording with those details. The int field recordState drives a four-stage
 * flow: start, recording, a stopped stage that offers send, restart and play, and playing. The
 * control button's click handler moves between stages; each changeStateTo method sets the state,
 * starts or stops the recorder helper, the progress timer and the visualizer redraw loop, and
 * swaps button images. Radio or episode playback paused when recording begins is resumed in exit.
 * On send, the form values are stored and the upload is posted to handlerWrapper, and its success
 * or failure callback shows an overlay.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.media.encoder.AudioRecorderHelper;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.views.AudioRecorderVisualizerView;
import com.mirabex.tunekast3.views.RoundedFrameLayout;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class NewAudioRecorderActivity extends BaseAdActivity {

  /**
   * Intent extra key for the upload URL, read in onCreate with getStringExtra; if the extra is
   * absent, uploadUrl stays null.
   */
  public static final String UPLOAD_MESSAGE_URL = "UPLOAD_MESSAGE_URL";
  /**
   * Read with getLongExtra and then cast to int milliseconds, so callers must put a long. With the
   * 30000 default, durationView shows "of 00:30s" (30000/1000/60 = 0 minutes, 30000/1000%60 = 30
   * seconds).
   */
  public static final String SHARED_MAX_RECORD_DURATION = "SHARED_MAX_RECORD_DURATION";
  public static final int DEFAULT_MAX_RECORD_DURATION = 30000;

  /**
   * Plain file names that onCreate resolves inside the external cache dir; the recorder helper
   * gets the wav and aac paths, and the uploader gets the base64 and wav paths.
   */
  public static final String RECORD_FILE_NAME = "record_for_upload.aac";
  public static final String BASE64_ENCODED_FILE_NAME = "record_for_upload.aac_base_64";
  public static final String WAV_FILE_NAME = "record_for_upload.wav";

  /**
   * Only every tenth sample of each buffer reaches the visualizer; a buffer with count 25 feeds
   * indices 0, 10 and 20.
   */
  public static final int SKIP_AMPLITUDE_RATE = 10;

  /**
   * Values stored in recordState; every click and touch handler branches on them.
   */
  public static final int RECORD_START_STATE = 0;
  public static final int RECORD_RECORDING_STATE = 1;
  public static final int RECORD_SEND_AND_RESTAT_STAGE = 2;
  public static final int RECORD_PLAYING_STATE = 3;

  @InjectView(R.id.audio_record_wave_view) private AudioRecorderVisualizerView visualizerView;
  @InjectView(R.id.audio_record_duration_view) private TextView durationView;

  @InjectView(R.id.audio_record_timer_view) private TextView timerView;

  @InjectView(R.id.audio_record_control_view) private ImageView controlView;
  @InjectView(R.id.audio_record_send_view) private ImageView sendView;
  @InjectView(R.id.audio_record_restart_view) private ImageView restartView;

  @InjectView(R.id.recorder_header_close_button) private ImageView headerCloseButton;
  @InjectView(R.id.recorder_header_back_button) private ImageView headerBackButton;

  @InjectView(R.id.recorder_send_button) private ImageView sendButton;
  @InjectView(R.id.recorder_lname_et) private EditText lnameEt;
  @InjectView(R.id.recorder_name_et) private EditText nameEt;
  @InjectView(R.id.recorder_email_et) private EditText emailEt;
  @InjectView(R.id.recorder_phone_et) private EditText phoneEt;

  @InjectView(R.id.recorder_send_layout) private RelativeLayout sendLayout;
  @InjectView(R.id.recorder_player_layout) private RelativeLayout playerLayout;
  @InjectView(R.id.indicator_image_layout) private View indicatorImageLayout;
  @InjectView(R.id.indicator_image_view) private ImageView indicatorImageView;

  @Inject protected FileUploader fileUploader;
  protected AudioRecorderHelper audioRecorderHelper;

  /**
   * Limit in milliseconds, used both to stop recording in the timer runnable and to clamp the
   * shown time.
   */
  private int maxRecordingDuration = DEFAULT_MAX_RECORD_DURATION;

  private int recordState = RECORD_START_STATE;

  /**
   * Non-null only while a timer is scheduled; cancelProgressTimer cancels it and nulls it.
   */
  private Timer progressTimer;
  /**
   * Wall-clock milliseconds captured when the recording timer starts; elapsed time is measured
   * from it.
   */
  private long startRecordingTime;

  /**
   * Milliseconds between visualizer redraws while a redraw loop is alive.
   */
  private static final int VISUALIZER_UPDATE_DELAY = 30;

  /**
   * Generation number for the redraw loop: each start or stop increments it, and a loop keeps
   * running only while this matches the value it captured.
   */
  private volatile int invalidateVisualizerCounter = 0;
  private String pathAac;
  private String pathWave;
  private String pathAacBase64;
  private String uploadUrl;
  private UserInfo userInfo;
  /**
   * These flags become true only after the helper reports a successful start;
   * changeStateToSendAndRestart reads them to decide what to stop, then clears them.
   */
  private boolean isPlaying = false;
  private boolean isRecording = false;

  private boolean isNameExist = false;
  private boolean isEmailExist = false;
  private boolean isPhoneExist = false;

  /**
   * Captured just before recording pauses other audio, so exit can resume whatever was playing.
   */
  private boolean isRadioPlaying = false;
  private boolean isEpisodePlaying = false;

  /**
   * The UserInfo parameter must be set with setParam before posting. The runnable shows the busy
   * indicator, then configures an uploader with the file paths, the cache dir, the URL, the remote
   * folder and both result callbacks.
   */
  private RunnableWithParams<UserInfo> startUploadAudioRunnable = new RunnableWithParams<UserInfo>() {
    @Override
    public void run() {
      showIndicator(indicatorImageView);
      indicatorImageLayout.setVisibility(View.VISIBLE);

      fileUploader.createUploader()
          .set(FileUploader.KEY_USER_INFO, getParam())
          .set(FileUploader.KEY_AAC_BASE64_PATH, pathAacBase64)
          .set(FileUploader.KEY_WAV_PATH, pathWave)
          .set(FileUploader.KEY_FILE_EXTENSION, ".m4a")//
          .set(FileUploader.KEY_CACHE_DIR, getExternalCacheDir().getAbsolutePath())//
          .set(FileUploader.KEY_UPLOAD_URL, uploadUrl)
          .set(FileUploader.KEY_REMOTE_DIR, "/media/audio/")//
          .set(FileUploader.KEY_ON_SUCCESS, onSuccessSend)
          .set(FileUploader.KEY_ON_FAIL, onFailSend)

          .uploadRecordedAudio(handlerWrapper, 10);
    }
  };

  /**
   * Hides the busy indicator and shows the overlay with the success image; its OK button leaves
   * the activity, and the form stays hidden behind it.
   */
  private Runnable onSuccessSend = new Runnable() {
    @Override
    public void run() {
      hideIndicator(indicatorImageView);
      indicatorImageLayout.setVisibility(View.GONE);

      showPermission(R.drawable.tk8_recorder_success_send_background, new OnClickListener() {
        @Override
        public void onClick(View v) {
          exit();
        }
      }, null);
      sendLayout.setVisibility(View.INVISIBLE);
    }
  };

  /**
   * Hides the busy indicator and shows the failure overlay; OK closes the overlay and shows the
   * form again, so the user can change the details and send again.
   */
  private Runnable onFailSend = new Runnable() {
    @Override
    public void run() {
      hideIndicator(indicatorImageView);
      indicatorImageLayout.setVisibility(View.GONE);

      showPermission(R.drawable.tk8_recorder_failed_send_background, new OnClickListener() {
        @Override
        public void onClick(View v) {
          hidePermission();
          sendLayout.setVisibility(View.VISIBLE);
        }
      }, null);
      sendLayout.setVisibility(View.INVISIBLE);
    }
  };

  /**
   * Passed to every AudioRecorderHelper built in changeStateToStart.
   */
  AudioRecorderHelper.StatusListener recorderStatusListener = new AudioRecorderHelper.StatusListener() {
    @Override
    public void onReceiveData(short[] data, int count) {
      // Since i stays below count, indices are in range as long as count does not exceed
      // data.length.
      for (int i = 0; i < count; i += SKIP_AMPLITUDE_RATE) {
        visualizerView.updateVisualizer(data[i]);
      }
    }

    @Override
    public void onStopRecord(boolean byLimit) {
      synchronized (this) {
        changeStateToSendAndRestart();
      }
    }

    @Override
    public void onEncoded(boolean encodedByOverflow) {
    }
  };

  /**
   * Runs on the UI thread every 100 ms. Once elapsed time passes the limit, it stops an active
   * recording and clamps the display; for example, with a limit of 30000 and 30050 ms elapsed, it
   * stops and shows 00:30.
   */
  private Runnable recordingTimeUpdateRunable = new Runnable() {
    @Override
    public void run() {
      // The int cast holds for any elapsed time below about 24 days.
      int elapsedTime = (int) (Calendar.getInstance().getTimeInMillis() - startRecordingTime);
      if (elapsedTime > maxRecordingDuration) {
        if (isRecording) {
          changeStateToSendAndRestart();
        }
        elapsedTime = maxRecordingDuration;
      }
      updateTimeLabels(elapsedTime, maxRecordingDuration);
    }
  };

  /**
   * Order matters here: setContentView comes before any use of the injected views, and the paths
   * are built before changeStateToStart, because it constructs the helper from them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_audio_recorder_layout);
    overridePendingTransition(R.anim.slide_in, R.anim.empty_anim);

    timerView.setTypeface(getUiManager().getCustomFont(1).getTypeface(), Typeface.BOLD);
    maxRecordingDuration = (int) getIntent().getLongExtra(SHARED_MAX_RECORD_DURATION, DEFAULT_MAX_RECORD_DURATION);
    uploadUrl = getIntent().getStringExtra(UPLOAD_MESSAGE_URL);
    LogFactory.get().i("NewAudioRecorderActivity", "uploadUrl = " + uploadUrl);

    // Falls back to an empty UserInfo, so the send handler's setters always have an object to
    // fill.
    userInfo = storageDAO.restoreData(UserInfo.class);
    if (userInfo == null) {
      userInfo = new UserInfo();
    }
    pathWave = new File(getExternalCacheDir(), WAV_FILE_NAME).getAbsolutePath();
    pathAac = new File(getExternalCacheDir(), RECORD_FILE_NAME).getAbsolutePath();
    pathAacBase64 = new File(getExternalCacheDir(), BASE64_ENCODED_FILE_NAME).getAbsolutePath();

    changeStateToStart();
    initializeUi();
  }

  /**
   * Back goes through exit, so an active session is stopped and paused audio resumed.
   */
  @Override
  public void onBackPressed() {
    exit();
  }

  void initializeUi() {

    // Rounds only the two top corners, with a radius three times the configured dimension.
    RoundedFrameLayout rootFl = (RoundedFrameLayout) findViewById(R.id.root_frame_layout);
    rootFl.setRadius(
        uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius) * 3.0f);
    rootFl.setCornersEnabled(true, true, false, false);
    headerCloseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        exit();
      }
    });
    // Returns from the form to the player view without changing recordState.
    headerBackButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        sendLayout.setVisibility(View.GONE);
        playerLayout.setVisibility(View.VISIBLE);
        headerBackButton.setVisibility(View.INVISIBLE);
      }
    });

    durationView.setText(String.format("of %02d:%02ds", maxRecordingDuration / 1000 / 60,
        maxRecordingDuration / 1000 % 60));
    // Reacts only in the stopped stage: it switches to the form and pre-fills it from the stored
    // user details.
    sendView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (recordState == RECORD_SEND_AND_RESTAT_STAGE) {
          sendLayout.setVisibility(View.VISIBLE);
          playerLayout.setVisibility(View.GONE);
          headerBackButton.setVisibility(View.VISIBLE);
          if (userInfo != null) {
            nameEt.setText(userInfo.getFirstName());
            lnameEt.setText(userInfo.getLastName());
            emailEt.setText(userInfo.getEmail());
            phoneEt.setText(userInfo.getTelephone());
          } else {
            nameEt.setText("");
            lnameEt.setText("");
            emailEt.setText("");
            phoneEt.setText("");
          }
        }
      }
    });
    // Any non-UP event shows the pressed image and UP restores the normal or disabled one;
    // returning false lets the click listener still fire.
    sendView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (recordState == RECORD_SEND_AND_RESTAT_STAGE) {
            sendView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send));
          } else {
            sendView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_disabled));
          }
        } else {
          if (recordState == RECORD_SEND_AND_RESTAT_STAGE) {
            sendView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_clicked));
          }
        }
        return false;
      }
    });
    // Cycles start → recording → stopped → playing → stopped; stopping a recording or a playback
    // both lead to the stopped stage.
    controlView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (recordState) {
          case RECORD_START_STATE:
            changeStateToRecordingState();
            break;
          case RECORD_RECORDING_STATE:
            changeStateToSendAndRestart();
            break;
          case RECORD_SEND_AND_RESTAT_STAGE:
            changeStateToPlaying();
            break;
          case RECORD_PLAYING_STATE:
            changeStateToSendAndRestart();
            break;
          default:
            break;
        }
      }
    });

    // The images follow the same stage order as the click handler: mic before recording, stop
    // while recording or playing, play when stopped.
    controlView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (recordState == RECORD_START_STATE) {
            controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_mic_button));
          } else if (recordState == RECORD_RECORDING_STATE) {
            controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_stop));
          } else if (recordState == RECORD_PLAYING_STATE) {
            controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_stop));
          } else if (recordState == RECORD_SEND_AND_RESTAT_STAGE) {
            controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_play));
          }

        } else {
          if (recordState == RECORD_START_STATE) {
            controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_mic_button_clicked));
          } else if (recordState == RECORD_RECORDING_STATE) {
            controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_stop_clicked));
          } else if (recordState == RECORD_PLAYING_STATE) {
            controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_stop_clicked));
          } else if (recordState == RECORD_SEND_AND_RESTAT_STAGE) {
            controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_play_clicked));
          }
        }
        return false;
      }
    });

    // Restart works only in the stopped stage; changeStateToStart replaces the helper, dropping
    // the reference to the previous recording.
    restartView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (recordState == RECORD_SEND_AND_RESTAT_STAGE) {
          changeStateToStart();
        }
      }
    });

    restartView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (recordState == RECORD_SEND_AND_RESTAT_STAGE) {
            restartView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_restart));
          } else {
            restartView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_restart_disabled));
          }
        } else {
          if (recordState == RECORD_SEND_AND_RESTAT_STAGE) {
            restartView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_restart_clicked));
          }
        }
        return false;
      }
    });

    // Only a valid form is acted on: the trimmed values are copied into userInfo, marked complete
    // and persisted before the upload is posted with that object as its parameter.
    sendButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isSendButtonEnabled()) {
          userInfo.setFirstName(nameEt.getText().toString().trim());
          userInfo.setLastName(lnameEt.getText().toString().trim());
          userInfo.setEmail(emailEt.getText().toString().trim());
          userInfo.setTelephone(phoneEt.getText().toString().trim());
          userInfo.setLoadComplete(true);
          storageDAO.backupData(UserInfo.class, userInfo);
          startUploadAudioRunnable.setParam(userInfo);
          handlerWrapper.post(startUploadAudioRunnable);
        }
      }
    });

    sendButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (isSendButtonEnabled()) {
            sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button));
          } else {
            sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button_disabled));
          }
        } else {
          if (isSendButtonEnabled()) {
            sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button_click));
          }
        }
        return false;
      }
    });

    nameEt.addTextChangedListener(textWatcher);
    lnameEt.addTextChangedListener(textWatcher);
    emailEt.addTextChangedListener(textWatcher);
    phoneEt.addTextChangedListener(textWatcher);
  }

  private boolean isSendButtonEnabled() {
    return !TextUtils.isEmpty(nameEt.getText().toString().trim()) && !TextUtils.isEmpty(lnameEt.getText().toString().trim()) && isValidEmail(emailEt.getText().toString().trim()) &&
        !TextUtils.isEmpty(phoneEt.getText().toString().trim());
  }

  /**
   * Null or empty input returns false before the pattern is tried.
   */
  public static boolean isValidEmail(CharSequence target) {
    if (TextUtils.isEmpty(target)) {
      return false;
    } else {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }

  /**
   * Re-evaluates the form on every change to any of the four fields, so the send button image
   * always reflects whether it can send.
   */
  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (isSendButtonEnabled()) {
        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button));
      } else {
        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button_disabled));
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  /**
   * Reached from onCreate, from restart and from releaseByError. It builds a fresh helper on the
   * same cache paths and resets the images, the timer text and the visualizer visibility.
   */
  void changeStateToStart() {
    recordState = RECORD_START_STATE;

    audioRecorderHelper = new AudioRecorderHelper(pathWave, pathAac, recorderStatusListener);
    System.gc();
    controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_mic_button));
    timerView.setText("00:00");
    sendView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_disabled));
    restartView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_restart_disabled));
    visualizerView.setVisibility(View.INVISIBLE);
  }

  /**
   * Playback state is read before anything is paused, so the flags record what was playing and not
   * the paused result.
   */
  void changeStateToRecordingState() {
    recordState = RECORD_RECORDING_STATE;

    isRadioPlaying = audioServiceController.isRadioPlaying();
    isEpisodePlaying = audioServiceController.isEpisodePlaying();

    if (isRadioPlaying) {
      audioServiceController.pauseRadio();
    }

    if (isEpisodePlaying) {
      audioServiceController.pauseEpisode();
    }

    // On failure, releaseByError shows a message and returns to the start stage; timers and the
    // redraw loop start only on success.
    if (audioRecorderHelper.startRecord()) {
      startProgressTimerForRecording();
      startInvalidateVisualizer();
      isRecording = true;
    } else {
      releaseByError();
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_stop));
        visualizerView.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Can be reached from the control button, the recorder's stop callback, the timer runnable and
   * exit. Each branch runs only when its flag is set, which makes repeated calls harmless.
   */
  void changeStateToSendAndRestart() {
    recordState = RECORD_SEND_AND_RESTAT_STAGE;

    // if recording
    if (isRecording) {
      audioRecorderHelper.stopRecordAudio();
      stopInvalidateVisualizer();
      cancelProgressTimer();
      isRecording = false;
    }
    // if play
    if (isPlaying) {
      audioRecorderHelper.stopPlayAudio();
      stopInvalidateVisualizer();
      cancelProgressTimer();
      isPlaying = false;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_play));
          timerView.setText("00:00");
        }
      });
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_play));
        sendView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send));
        restartView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_restart));
      }
    });
  }

  /**
   * Reuses the recording timer, which resets startRecordingTime, so the display counts playback
   * from 00:00. The restart image is disabled while playback runs.
   */
  void changeStateToPlaying() {
    recordState = RECORD_PLAYING_STATE;
    if (audioRecorderHelper.startPlay()) {
      startProgressTimerForRecording();
      startInvalidateVisualizer();
      isPlaying = true;

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          controlView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_stop));
          restartView.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_restart_disabled));
        }
      });
    } else {
      releaseByError();
    }
  }

  /**
   * The increment under the lock ends any older loop, and the new runnable captures the new value,
   * so only one loop stays alive.
   */
  private void startInvalidateVisualizer() {
    synchronized (this) {
      ++invalidateVisualizerCounter;
      handlerWrapper.post(new CustomInvalidateRunnable());
    }
  }

  /**
   * Only bumps the generation; the running loop notices on its next tick and clears the drawing.
   */
  private void stopInvalidateVisualizer() {
    synchronized (this) {
      ++invalidateVisualizerCounter;
    }
  }

  // Keeps redrawing the visualizer until the counter changes, then clears it
  private class CustomInvalidateRunnable implements Runnable {
    /**
     * Generation captured when this runnable is created.
     */
    private int counter;

    public CustomInvalidateRunnable() {
      synchronized (NewAudioRecorderActivity.this) {
        counter = invalidateVisualizerCounter;
      }
    }

    @Override
    public void run() {
      // Holding the same lock as start and stop makes the check and the reschedule atomic with
      // respect to counter changes; on a mismatch it stops rescheduling and posts one clear and
      // redraw.
      synchronized (NewAudioRecorderActivity.this) {
        if (invalidateVisualizerCounter == counter) {
          visualizerView.invalidate();
          handlerWrapper.postDelayed(this, VISUALIZER_UPDATE_DELAY);
        } else {
          handlerWrapper.getHandler().post(new Runnable() {
            @Override
            public void run() {
              visualizerView.clearAmplitudes();
              visualizerView.invalidate();
            }
          });
        }
      }
    }
  }

  /**
   * Shows the media error message and resets to the start stage with a new helper.
   */
  private void releaseByError() {
    DialogUtils.showMessageBox(this, getString(R.string.audio_recorder_media_recorder_error));
    changeStateToStart();
  }

  /**
   * Safe to call when no timer exists; nulling the field marks that none is scheduled.
   */
  private void cancelProgressTimer() {
    if (progressTimer != null) {
      progressTimer.cancel();
      progressTimer = null;
    }
  }

  /**
   * Cancels any previous timer so that only one runs. The first tick fires immediately and then
   * every 100 ms on the Timer thread, and runOnUiThread moves the view updates to the UI thread.
   */
  private void startProgressTimerForRecording() {
    cancelProgressTimer();
    startRecordingTime = Calendar.getInstance().getTimeInMillis();
    progressTimer = new Timer();
    progressTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        runOnUiThread(recordingTimeUpdateRunable);
      }
    }, 0, 100);
  }

  /**
   * Same schedule as the recording timer, but it leaves startRecordingTime unchanged, so elapsed
   * time keeps counting from the last recording start.
   */
  public void startProgressTimerForPlaying() {
    cancelProgressTimer();
    progressTimer = new Timer();
    progressTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        runOnUiThread(recordingTimeUpdateRunable);
      }
    }, 0, 100);
  }

  /**
   * Converts milliseconds to mm:ss by truncation; 75400 ms gives 75 s, shown as 01:15.
   */
  private void updateTimeLabels(int currentPosition, int totalDuration) {
    int mmss = currentPosition / 1000;
    int mm = mmss / 60;
    int ss = mmss % 60;
    timerView.setText(String.format("%02d:%02d", mm, ss));
  }

  /**
   * Stops any active session first. Radio is resumed in preference to an episode, so at most one
   * of them restarts, and then the activity finishes with the slide-out animation.
   */
  void exit() {
    if (isRecording || isPlaying) {
      changeStateToSendAndRestart();
    }
    if (isRadioPlaying) {
      audioServiceController.playRadio();
    } else if (isEpisodePlaying) {
      audioServiceController.playEpisode(false);
    }
    finish();
    overridePendingTransition(R.anim.empty_anim, R.anim.slide_out);
  }

  /**
   * Reuses the permissions overlay as a result screen: it sets the background drawable, hides the
   * later button, forces the overlay fully opaque and attaches the listeners, and a null
   * laterListener simply clears that button's listener.
   */
  public void showPermission(int id, OnClickListener okListener, OnClickListener laterListener) {
    View layout = findViewById(R.id.permissions);
    ImageView backgound = (ImageView) layout.findViewById(R.id.permission_background);
    ImageView later = (ImageView) layout.findViewById(R.id.permission_later);
    Button okBtn = (Button) layout.findViewById(R.id.permission_ok);
    later.setVisibility(View.INVISIBLE);
    backgound.setImageDrawable(getResources().getDrawable(id));
    layout.setVisibility(View.VISIBLE);
    layout.setAlpha(1.0f);
    okBtn.setOnClickListener(okListener);
    later.setOnClickListener(laterListener);
    RelativeLayout.LayoutParams parems = (RelativeLayout.LayoutParams) later.getLayoutParams();
  }

  /**
   * Hides the overlay without touching its listeners, which the next showPermission replaces.
   */
  public void hidePermission() {
    View layout = findViewById(R.id.permissions);
    layout.setVisibility(View.GONE);
  }
}
