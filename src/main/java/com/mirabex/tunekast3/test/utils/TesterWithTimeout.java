/*
 * Adds a restartable watchdog to SimpleTester: resetTimer replaces any running timer with one that
 * fires onTimeout after getTimeout milliseconds, and cancelTimer stops it.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;

import java.util.Timer;
import java.util.TimerTask;

public class TesterWithTimeout extends SimpleTester {

    protected Timer timer;

    public TesterWithTimeout(TestingHelper testingHelper) {
        super(testingHelper);
    }

    protected long getTimeout() {
        // 60000 ms, one minute; subclasses can override it.
        return 60 * 1000;
    }

    protected void onTimeout() {
        throw new RuntimeException("TesterWithTimeout : Timeout exception." +
                " timeout was = " + getTimeout());
    }

    protected synchronized void resetTimer() {
        if( timer != null ) {
            timer.cancel();
        }
        // A cancelled Timer accepts no new tasks, so each reset builds a fresh one.
        timer = new Timer("TimerFor_" + getName());
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, so the default exception is raised there rather
                // than in the caller.
                onTimeout();
            }
        }, getTimeout());
    }

    protected synchronized void cancelTimer() {
        if( timer != null ) {
            timer.cancel();
            timer = null;
        }
    }
}
