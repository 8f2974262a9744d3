/*
 * Runs a polling controller for current-master data, keeps the latest value and hands each new one
 * to registered listeners on the host's handler. WorkAdapter lets either the main activity or the
 * Android Auto service act as host, supplying context, handler, broadcast group adapter and
 * starting model. Construct first (this injects the model adapter and polling controller), then
 * call start. Each polled value passes through uiAdapter, and stop or dispose ends polling;
 * dispose also drops all listeners.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.polling.CurrentMasterModelAdapter;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.HashSet;

import roboguice.RoboGuice;

public class CurrentPlayingManager {
	/**
	 * Seeded with the starting model in start and replaced by each polled value; null before start
	 * unless set otherwise.
	 */
	private CurrentMaster lastLoaded;
    private WorkAdapter workAdapter;
    @Inject private CurrentMasterModelAdapter modelAdapter;
    @Inject private CurrentPlayingPollingController pollingController;


    public interface WorkAdapter {
        Context context();
        HandlerWrapper handler();
        BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter();
        CurrentMaster getStartCurrentMaster();
    }

    public static class MainActivityAdapter implements WorkAdapter {
        private MainActivity mainActivity;
        public MainActivityAdapter(MainActivity activity) {
            this.mainActivity = activity;
        }

        @Override
        public HandlerWrapper handler() {
            return mainActivity.getHandlerWrapper();
        }

        @Override
        public Context context() {
            return mainActivity;
        }

        @Override
        public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
            return mainActivity.getBroadcastGroupAdapter();
        }

        @Override
        public CurrentMaster getStartCurrentMaster() {
            return mainActivity.getStartCurrentMaster();
        }
    }

    /**
     * The starting model is fixed at construction, and context() returns the service's application
     * context.
     */
    public static class AndroidAutoCurrentPlayingUiAdapter implements WorkAdapter {
        private CurrentMaster currentMaster;
        private AndroidAutoService service;

        public AndroidAutoCurrentPlayingUiAdapter(AndroidAutoService service, CurrentMaster currentMaster) {
            this.service = service;
            this.currentMaster = currentMaster;
        }

        @Override
        public HandlerWrapper handler() {
            return service.getHandler();
        }

        @Override
        public Context context() {
            return service.getApplicationContext();
        }

        @Override
        public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
            return service.getBroadcastGroupAdapter();
        }

        @Override
        public CurrentMaster getStartCurrentMaster() {
            return currentMaster;
        }
    }

    private UIAdapter<CurrentMaster> uiAdapter = new UIAdapter<CurrentMaster>() {
        @Override
        public void updateUI(CurrentMaster value, Runnable complete) {
            // Completion runs right after the listeners are posted, not after they have executed.
            lastLoaded = value;
            fireListeners(value);
            complete.run();
        }
    };

    public CurrentPlayingManager(WorkAdapter adapter) {
        this.workAdapter = adapter;
        // Injection needs the adapter's context, so the adapter must supply it at construction.
        RoboGuice.injectMembers(adapter.context(), this);
    }

    public void requestRefresh() {
        pollingController.refresh();
    }

    public void start () {
        pollingController.setModel(workAdapter.getStartCurrentMaster());
        lastLoaded = workAdapter.getStartCurrentMaster();
        pollingController.start(modelAdapter, uiAdapter, true, workAdapter.getBroadcastGroupAdapter());
    }

    public void stop () {
        pollingController.finish();
    }

    public void dispose () {
        pollingController.finish();
        // Listeners are guarded by this object's lock, like register, unregister and fire.
        synchronized (this) {
            listeners.clear();
        }
    }

    private void fireListeners(CurrentMaster value) {
        synchronized (this) {
            for (RunnableWithParams<CurrentMaster> l : listeners) {
                // The value is set on the shared runnable before posting, so each listener reads
                // whatever value was last set when the handler runs it.
                l.setParam(value);
                workAdapter.handler().post(l);
            }
        }
    }

    /**
     * Being a set, registering the same listener twice keeps one entry, and removing an absent one
     * changes nothing.
     */
    private HashSet<RunnableWithParams<CurrentMaster>> listeners = new HashSet<RunnableWithParams<CurrentMaster>>();

    public void registerListener(RunnableWithParams<CurrentMaster> listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(RunnableWithParams<CurrentMaster> listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

	public CurrentMaster getLastLoaded() {
		return lastLoaded;
	}


}
