/*
 * Closes an activity after a period with no recorded user action, polling from a background Timer
 * thread. startTimer stores the current time as the last action, optionally rereads the delay,
 * period and enabled flag from default shared preferences, and then schedules a task that runs
 * check every updatePeriod milliseconds and calls close once the delay has passed. Callers use
 * reset to record an action and cancelTimer to stop polling. close posts finish onto the UI
 * thread.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.BaseActivity;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class AutoCloseController {

    /**
     * 1000 * 60 * 3 = 180000 ms, which is three minutes of inactivity.
     */
    public static final long DEFAULT_CLOSE_DELAY =  1000*60*3;

    /**
     * 1000 * 2 = 2000 ms between checks.
     */
    public static final long DEFAULT_UPDATE_PERIOD =  1000*2;

    private Timer timer;

    private long autoCloseDelay;

    private long updatePeriod;

    private boolean enabled;

    /**
     * While true, each startTimer reloads all three values from preferences and overwrites
     * anything set through the setters.
     */
    private boolean useSettings = true;

    private Activity activity;

    /**
     * Atomic because the timer thread reads it while UI code writes it through reset and
     * startTimer.
     */
    private AtomicLong lastActionTime;

    /**
     * Key in shared preferences that used for checking is auto close functionality is enabled
     */
    public static final String SHARED_AUTO_CLOSE_ENABLED =  "AutoClose.SHARED_AUTO_CLOSE_ENABLED";

    /**
     * Key in shared preferences that used for writing time before close
     */
    public static final String SHARED_CLOSE_DELAY =  "AutoClose.SHARED_CLOSE_DELAY";

    /**
     * Key in shared preferences that used for writing update period for timer
     */
    public static final String SHARED_UPDATE_PERIOD =  "AutoClose.SHARED_UPDATE_PERIOD";

    public AutoCloseController(Activity activity){
        this.activity = activity;
        fromSettings();
        lastActionTime = new AtomicLong();
    }

    /**
     * A missing key falls back to the defaults above, and auto close is enabled unless a
     * preference turns it off.
     */
    private void fromSettings(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        autoCloseDelay = sharedPreferences.getLong(SHARED_CLOSE_DELAY, DEFAULT_CLOSE_DELAY);
        updatePeriod = sharedPreferences.getLong(SHARED_UPDATE_PERIOD, DEFAULT_UPDATE_PERIOD);
        enabled = sharedPreferences.getBoolean(SHARED_AUTO_CLOSE_ENABLED, true);
    }

    /**
     * Used by check immediately, but replaced on the next startTimer while useSettings is true.
     */
    public void setAutoCloseDelay(long autoCloseDelay) {
        this.autoCloseDelay = autoCloseDelay;
    }

    public void setUpdatePeriod(long updatePeriod) {
        this.updatePeriod = updatePeriod;
    }

    public void setUseSettings(boolean useSettings) {
        this.useSettings = useSettings;
    }

    /**
     * With the defaults, the first check runs 2000 ms after start and then every 2000 ms, and the
     * first tick at least 180000 ms after the last reset calls close.
     */
    public void startTimer(){
        long curr = Calendar.getInstance().getTimeInMillis();
        lastActionTime.set(curr);
        synchronized (this){
            // Any earlier timer is cancelled first, so repeated calls never leave two polling
            // threads.
            if(timer != null)
                timer.cancel();
            timer = null;
            if(useSettings)
                fromSettings();
            // When disabled, timer stays null and no polling runs.
            if(enabled) {
                timer = new Timer("AutoCloseTimer");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (check())
                            close();
                    }
                }, updatePeriod, updatePeriod);
            }
        }
    }



    public void cancelTimer(){
        synchronized (this) {
            if(timer != null)
                timer.cancel();
        }
    }

    /**
     * Example: with the last action at 10000 and now at 190000, the difference is 180000, which is
     * at least the default delay, so the result is true.
     */
    public boolean check(){
        long curr = Calendar.getInstance().getTimeInMillis();
        return curr - lastActionTime.get() >= autoCloseDelay;
    }

    public void reset(){
        long curr = Calendar.getInstance().getTimeInMillis();
        lastActionTime.set(curr);
    }

    /**
     * finish must run on the UI thread, so a BaseActivity uses its own handler wrapper and any
     * other activity uses runOnUiThread.
     */
    public void close(){
        if(enabled) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).getHandlerWrapper()
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
            }else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }
    }
}
