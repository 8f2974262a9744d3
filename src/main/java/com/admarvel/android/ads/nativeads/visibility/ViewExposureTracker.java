/*
 * Polls a view's on-screen exposure on a single background thread and tells a listener once when
 * it first reaches half visibility. setView drives the sequence: it stops any earlier poll, stores
 * the view weakly, registers an attach-state listener, then schedules an ExposureChecker every 500
 * ms. The checker reads the tracker's attached and windowCheck flags on each pass and calls
 * stopTracking itself after reporting, so each setView yields at most one positive callback.
 */
package com.admarvel.android.ads.nativeads.visibility;

import android.content.Context;
import android.view.View;

import com.admarvel.android.ads.internal.Version;
import com.admarvel.android.ads.internal.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ViewExposureTracker {
    /**
     * Written on the UI thread by the attach-state listener and read on the executor thread by
     * each checker pass; it starts true, so a view is treated as attached until a detach event
     * arrives.
     */
    private boolean attached = true;
    private boolean windowCheck = true;
    private android.view.View.OnAttachStateChangeListener attachListener;
    private WeakReference<ExposureListener> listenerRef;
    private WeakReference<Context> contextRef;
    private WeakReference<View> viewRef;
    private ExposureChecker checker;
    private ScheduledThreadPoolExecutor executor;

    /**
     * Holds the listener and view strongly but the context weakly, so a collected context ends
     * each later pass without any work.
     */
    private static class ExposureChecker implements Runnable {
        private WeakReference<Context> contextRef;
        private View view;
        private ExposureListener listener;
        private ViewExposureTracker tracker;

        public ExposureChecker(ExposureListener listener, Context context, View view, ViewExposureTracker tracker) {
            this.listener = listener;
            this.contextRef = new WeakReference<Context>(context);
            this.view = view;
            this.tracker = tracker;
        }

        @Override
        public void run() {
            if (listener == null) {
                return;
            }

            if (tracker == null) {
                return;
            }

            Context context = null;
            if (contextRef != null) {
                context = contextRef.get();
            }

            if (context == null) {
                return;
            }

            // Checked before and after the exposure query so that a pass interrupted by shutdown
            // does not report.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            
            Map<String, Object> visibilityMap = ViewUtils.getExposureData(this.view, context, tracker.attached, tracker.windowCheck, false);         
            float exposurePct = 0.0f;
            // A null map or a missing key leaves the percentage at 0, which counts as not exposed,
            // so polling continues.
            if (visibilityMap != null && visibilityMap.get("exposurePercentage")!=null) {
                exposurePct = (Float) visibilityMap.get("exposurePercentage");                
            } 
            
            // For example, 49.9 keeps polling, while 50.0 notifies the listener with true and then
            // stops tracking.
            boolean exposureReached = exposurePct >= 50.0f;
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (exposureReached) {
                if (listener != null) {
                    listener.onExposureChanged(true);
                }

                if (tracker != null) {
                    tracker.stopTracking();
                }
            } 
        }
    }

    /**
     * The isTest flag becomes windowCheck, which every exposure query receives; the view comes
     * later through setView.
     */
    public ViewExposureTracker(ExposureListener listener, Context context, boolean isTest) {
        this.listenerRef = new WeakReference<>(listener);
        this.contextRef = new WeakReference<>(context);
        windowCheck = isTest;
    }

    /**
     * Returns without scheduling when either the context or the view has been collected.
     */
    private void startTracking() {
        stopTracking();

        Context context = null;

        if (contextRef != null) {
            context = contextRef.get();
        }

        if (context == null) {
            return;
        }

        View view = null;

        if (viewRef != null) {
            view = viewRef.get();
        }

        if (view == null) {
            return;
        }

        this.checker = null;
        this.executor = null;
        this.checker = new ExposureChecker(listenerRef.get(), context, view, this);
        this.executor = new ScheduledThreadPoolExecutor(1);
        // Initial delay 0 runs the first check at once; fixed delay means the next run starts 500
        // ms after the previous one finishes.
        this.executor.scheduleWithFixedDelay(this.checker, 0, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing unless a checker and executor exist, so repeated calls are harmless once a
     * checker has been cleared.
     */
    public void stopTracking() {
        if (this.checker == null || this.executor == null) {
            return;
        }

        View view = viewRef.get();

        // OnAttachStateChangeListener requires API level 12, matching the guard in
        // registerAttachListener.
        if (Version.getAndroidSDKVersion() >= 12 && view != null) {
            if (this.attachListener != null) {
                view.removeOnAttachStateChangeListener(this.attachListener);
            }
        }
        // Dropping the view reference means a later setView is needed to resume tracking.
        viewRef = null;
        this.executor.remove(this.checker);
        this.executor.remove(this.checker);
        this.executor.shutdown();
        this.executor.purge();

        this.checker = null;
    }

    private void registerAttachListener() {
        if (Version.getAndroidSDKVersion() < 12) {
            return;
        }

        if (viewRef == null || viewRef.get() == null) {
            return;
        }

        attachListener = new android.view.View.OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
            }
        };

        viewRef.get().addOnAttachStateChangeListener(attachListener);
    }

    public interface ExposureListener {
        public void onExposureChanged(boolean exposed);
    }

    public View getView() {
        if (viewRef != null) {
            return viewRef.get();
        }
        return null;
    }

    /**
     * stopTracking must run first because it clears viewRef; assigning the new view afterwards
     * keeps it for the listener and the new poll.
     */
    public void setView(View view) {
        stopTracking();
        viewRef = new WeakReference<>(view);
        registerAttachListener();
        startTracking();
    }

}
