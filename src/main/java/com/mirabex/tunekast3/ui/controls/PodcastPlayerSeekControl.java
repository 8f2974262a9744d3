/*
 * Keeps a seek bar and two time labels (elapsed and remaining) in step with the audio controller's
 * episode position and duration for the podcast player. setupView binds the views, attaches the
 * seek listener and enables or disables the bar from the current service state. onMessage then
 * reacts to numeric messages by enabling or disabling the bar and by starting or stopping a
 * once-per-second position timer. A second, counting timer started by handleRewindForward steps a
 * pending position while a button is held and seeks to it on release. Both timers post their work
 * to the player's handler, and stopAutoRefreshSeekBar, guarded by the instance lock, stops the
 * position timer from moving the bar while counting.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PodcastPlayerSeekControl extends UiControl {
  public final static int TIMER_PERIOD = 1000; //ms
  
  /**
   * Each tick adds currentDelta once, so the rewind or forward speed is currentDelta milliseconds
   * per second.
   */
  private final static int COUNTING_TIMER_PERIOD = 1000;
  
  private TextView startTimeTextView;
  private TextView endTimeTextView;
  private SeekBar seekBar;
  private Timer positionTimer;
  private RelativeLayout startTimeLayout;
  private RelativeLayout endTimeLayout;
  /**
   * Set by messages 800 and 801; while true, messages 25, 20 and 10 do not call
   * changeSeekEnabled(true), so the lock is not undone.
   */
  private boolean isLockedForAd = false;
  private Timer countingTimer;
  /**
   * Pending target in milliseconds while rewind or forward is held; handler-thread ticks change
   * it, and it is sent to tryToSeekOn on release.
   */
  private int currentDelta;
  private int currentPosition;
  /**
   * Read on the handler thread in updatePosition and written in handleRewindForward, always under
   * this instance's lock.
   */
  private boolean stopAutoRefreshSeekBar = false;

  public PodcastPlayerSeekControl(UiController uiController, int controlId) {
    super(uiController, controlId);
    
  }

  @Override
  public void initialize() {
  }

  @Override
  public String getName() {
    return "podcast play control";
  }

  @Override
  public void setupView(UiCalculations calculations, View layout) {
    super.setupView(calculations, layout);

    // Assumes the hosting player is a PodcastPlayer; any other type throws ClassCastException
    // here.
    PodcastPlayer podcastPlayer = (PodcastPlayer) player;
    
    startTimeLayout = (RelativeLayout)layout.findViewById(R.id.player_left_seek_layout);
    startTimeTextView = (TextView)layout.findViewById(R.id.player_left_timer_text_view);
    endTimeLayout = (RelativeLayout)layout.findViewById(R.id.player_right_seek_layout);
    endTimeTextView = (TextView)layout.findViewById(R.id.player_right_timer_text_view);
    seekBar = (SeekBar) layout.findViewById(R.id.player_progress_bar);
    
    // The listener is attached before the initial state is applied, so later setProgress calls
    // also refresh the labels through onProgressChanged.
    setListeners();
    boolean anEpisodeLoaded = podcastPlayer.whetherAnCurrentEpisodeToPlayer();
    if (anEpisodeLoaded) {
      int audioServiceContext = player.getAudioController().getRawAudioServiceContext();
      boolean isMyContext = player.isMyContext(audioServiceContext);
      if (isMyContext) {
        int serviceState = player.getAudioController().getRawAudioServiceState();
        // Playing or paused both enable seeking, but only playing starts the periodic refresh,
        // since a paused position does not move.
        if (serviceState == MediaPlayerService.STATE_PLAYING || serviceState == MediaPlayerService.STATE_PAUSED) {
          changeSeekEnabled(true);
          if (serviceState == MediaPlayerService.STATE_PLAYING) {
            startPositionTimer();
          }
        }else{
          changeSeekEnabled(false);
        }
      } else {
        changeSeekEnabled(false);
      }
    }else{
      changeSeekEnabled(false);
    }
  }
  
  private void setListeners() {
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek is sent only when the finger lifts, with the bar's progress in milliseconds,
        // because the bar's max is the episode duration in milliseconds.
        if (player.getAudioController().isEpisodePlayOrPaused()) {
          player.getAudioController().seekPlayingPosition(seekBar.getProgress());
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for both user drags and programmatic setProgress calls, so the labels follow every
        // position-timer tick.
        setPositionForText(seekBar.getProgress(), seekBar.getMax());
      }
    });
  }

  /**
   * Does nothing except log unless the controller reports an episode or podcast app and the raw
   * service state is playing or paused.
   */
  public void tryToSeekOn(int offsetToSeek) {
    LogFactory.get().i(PodcastPlayerSeekControl.class, "Trying to seek to "+offsetToSeek);
    if (player.getAudioController().isEpisodeOrPodcastApp()) {
      int serviceState = player.getAudioController().getRawAudioServiceState();
      if (serviceState == MediaPlayerService.STATE_PLAYING ||
          serviceState == MediaPlayerService.STATE_PAUSED) {
        player.getAudioController().seekPlayingPosition(offsetToSeek);
      }
    }
  }
  
  private void setPositionForText(int startPosition,
      int duration) {
    // For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05".
    int minute = startPosition / 1000 /60;
    int second = startPosition / 1000 % 60;
    String startTimeString = String.format("%d:%02d", minute, second);
    
    // Remaining minutes come from the millisecond difference and seconds from the whole-second
    // difference: duration 300500 and start 125000 give 175500 ms, so 2 minutes, and (300 - 125) %
    // 60 = 55 seconds, shown as "2:55".
    int leftDuration = duration - startPosition;
    int leftSeconds = leftDuration / 1000;
    int endMinute = leftSeconds / 60;
    int allDuration = duration / 1000;
    int endSecond = (allDuration - startPosition / 1000) % 60;
    String endTimeString = String.format("%d:%02d", endMinute, endSecond);
    LogFactory.get().i("SeekTest","start = "+startTimeString+" and end = "+endTimeString);
    startTimeTextView.setText(startTimeString);
    endTimeTextView.setText(endTimeString);
  }
    
    /**
     * Acts only while an episode is playing. Press freezes auto refresh, records the delta and
     * starting position, and starts counting. Release stops counting, seeks to the accumulated
     * position and resumes refresh. Cancel does the same but without seeking. Returns true only
     * for these three actions, so other events stay unconsumed.
     */
    private boolean handleRewindForward(MotionEvent ev, int delta) {
      boolean returnVal = false;
      
      if (player.getAudioController().isEpisodePlaying()) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
          synchronized (PodcastPlayerSeekControl.this){
            stopAutoRefreshSeekBar = true;
          }
          currentDelta = delta;
          currentPosition = player.getAudioController().getEpisodePosition();
          startCountingTimer();
          returnVal = true;
        }else if (ev.getAction() == MotionEvent.ACTION_UP) {
          stopCountingTimer();
          tryToSeekOn(currentPosition);
          synchronized (PodcastPlayerSeekControl.this){
            stopAutoRefreshSeekBar = false;
          }
          returnVal = true;
        }else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
          stopCountingTimer();
          synchronized (PodcastPlayerSeekControl.this){
            stopAutoRefreshSeekBar = false;
          }
          returnVal = true;
        }
      }
      
      return returnVal;
    }
    
    /**
     * The new max is set before the new progress so the progress is not clamped to the old max.
     * Disabling zeroes max, progress and secondary progress.
     */
    private void changeSeekEnabled(final boolean enabled) {
      int progress, secondaryProgress, maxValue;
      
      if (enabled) {
        progress = player.getAudioController().getEpisodePosition();
        maxValue = player.getAudioController().getEpisodeDuration();
        secondaryProgress = 0;
        setPositionForText(progress, maxValue);
        seekBar.setEnabled(true);
      } else {
        progress = 0;
        secondaryProgress = 0;
        maxValue = 0;
        seekBar.setEnabled(false);
      }
    
      seekBar.setMax(maxValue);
      seekBar.setProgress(progress);
      seekBar.setSecondaryProgress(secondaryProgress);
    }
  
  /**
   * The position is read on every tick, but the bar, and through its listener the labels, changes
   * only when counting is not in progress.
   */
  private void updatePosition() {
    int position = player.getAudioController().getEpisodePosition();
    boolean localStopAutoRefreshSeekBar = false;
    
    synchronized (PodcastPlayerSeekControl.this){
      localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
    }
    
    if (!localStopAutoRefreshSeekBar)    
      seekBar.setProgress(position);
    
  }
  
  /**
   * Any running timer is cancelled first, so repeated messages 25 and 10 never stack timer
   * threads. A delay of 0 makes the first refresh immediate, and each tick is posted to the
   * player's handler instead of touching views on the timer thread.
   */
  private synchronized void startPositionTimer() {
    if (positionTimer != null) {
      stopPositionTimer();
    }
    positionTimer = new Timer("UpdateProgressUpdateTimer");
    
    positionTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        player.getHandler().post(new Runnable() {
          @Override
          public void run() {
            updatePosition();
          }
        });
      }
      
    }, 0, TIMER_PERIOD);
  }
  
  private synchronized void stopPositionTimer() {
    if (positionTimer != null) {
      // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and the
      // next start creates a new one.
      positionTimer.cancel();
      positionTimer = null;
    }
  }

  protected synchronized void startCountingTimer() {
    if (countingTimer != null) {
      stopCountingTimer();
    }
    countingTimer = new Timer("SetProgressUpdateTimer");
    
    countingTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        player.getHandler().post(new Runnable() {
          @Override
          public void run() {
            // Because the first tick fires at once, the first step applies as soon as the button
            // is pressed. For example, 10000 with a delta of -15000 gives -5000, which is clamped
            // to 0.
            currentPosition += currentDelta;
            if (currentPosition < 0) {
              currentPosition = 0;
            }
            int duration = player.getAudioController().getEpisodeDuration();
            // Keeps the target at least one second before the end: with duration 300000, a target
            // of 310000 becomes 299000.
            if (currentPosition > duration - 1000) {
              currentPosition = duration - 1000;
            }
            // Only the labels show the pending target; the bar stays where it was until the seek
            // is sent on release.
            setPositionForText(currentPosition, duration);
          }
        });
      }
      
    }, 0, COUNTING_TIMER_PERIOD);
  }
  
  private synchronized void stopCountingTimer() {
    if (countingTimer != null) {
      countingTimer.cancel();
      countingTimer = null;
    }
  }
  
  /**
   * Toggles only the enabled state; progress and max are left as they are, unlike
   * changeSeekEnabled.
   */
  private void lockSeekBar(boolean lock) {
    if (isLockedForAd != lock) {
      isLockedForAd = lock;
    }
    if (isLockedForAd) {
      seekBar.setEnabled(false);
    } else {
      seekBar.setEnabled(true);
    }
  }
  
  @Override
  public void onMessage(int category, int message, Bundle data) {
    PodcastPlayer podcastPlayer = (PodcastPlayer) player;
    switch (message) {
    // Each message is matched by its number alone; the category and data arguments are not read.
    case 50:
      if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
        changeSeekEnabled(false);
      }
      break;
      
    case 25:
      if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
        if (!isLockedForAd)
          changeSeekEnabled(true);
        startPositionTimer();
        updatePosition();
      }
      break;
      
    // Enables seeking but stops the periodic refresh, so the bar holds its last position.
    case 20:
      if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
        if (!isLockedForAd)
          changeSeekEnabled(true);
        stopPositionTimer();
      }
      break;
        
    case 10:
      if (podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
        int duration = player.getAudioController().getEpisodeDuration();
        // Max is set even while locked, so later updatePosition calls use the right scale.
        seekBar.setSecondaryProgress(0);
        seekBar.setMax(duration);
        if (!isLockedForAd)
          changeSeekEnabled(true);
        startPositionTimer();
        updatePosition();
      }
      break;

    // Unlike the other cases, this runs without checking for a current episode.
    case 30:
      changeSeekEnabled(false);
      stopPositionTimer();
      break;
      
    case 800:
      lockSeekBar(true);
      break;
    case 801:
      lockSeekBar(false);
      break;
    }
  }
  
  /**
   * Cancels the position timer's thread when the control is finalized.
   */
  @Override
  public void finalize(){
    super.finalize();
    this.stopPositionTimer();
  }

  @Override
  public HashMap<String, View> listUsedViews() {
    HashMap<String, View> views = new HashMap<String, View>();
    views.put("seek bar", seekBar);
    views.put("start time text", startTimeTextView);
    views.put("end time text", endTimeTextView);
    views.put("start time layout", startTimeLayout);
    views.put("end time layout", endTimeLayout);
    return views;
  }

  /**
   * Fills the secondary progress to the full max.
   */
  public void hideLoadingProgress() {
    seekBar.setSecondaryProgress(seekBar.getMax());
  }

}
