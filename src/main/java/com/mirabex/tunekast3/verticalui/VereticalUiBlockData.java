/*
 * Holds one feed block's rows and polls its content. A subclass constructor calls setupPolling
 * with its model class, which builds a PollingController plus a model adapter (URL, interval, HTTP
 * load) and a UI adapter; startPolling then runs them. Each successful load reaches onModelLoaded,
 * which sets state 2 and refreshes the block's rows. A failure before any model exists goes to
 * onLoadFailed, which hides the block. pause stops polling and resume restarts it. clear drops the
 * polling objects, so startPolling and resume do nothing until setupPolling runs again.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * State of one block of the feed: its page item, its lines, and the polling of its content.
 * States: 0 - not started, 1 - polling started, 2 - model loaded.
 */
public class VereticalUiBlockData {

    protected BlockItemController controller;
    protected PageMasterItem pageItem;
    /**
     * The feed rows that show this block; notifyLinesChanged refreshes them as one range starting
     * at the first row's position.
     */
    protected List<VerticalUiLine> lines = new ArrayList<VerticalUiLine>();
    protected PollingController pollingController;
    protected ModelAdapter modelAdapter;
    protected UIAdapter uiAdapter;
    protected int state = 0;

    private int id;
    /**
     * Set by the first failed load while no model exists; while it is set, hasLinesToShow returns
     * false, and the next loaded model clears it.
     */
    private boolean loadFailed = false;

    public VereticalUiBlockData(BlockItemController controller, PageMasterItem pageItem) {
        this.controller = controller;
        this.pageItem = pageItem;
    }

    /**
     * Polls the page item's poll URL for a document of the model class; each new model is handed to the block's lines.
     */
    protected <T> void setupPolling(final Class<T> modelClass) {
        PollingController<T> polling = new PollingController<T>();
        // The log name comes from the model class, so polling for RssChannel logs as
        // "RssChannelBlockPolling".
        polling.setLogName(modelClass.getSimpleName() + "BlockPolling");
        // The polling controller's injected members are filled from the factory's context before
        // it is ever started.
        RoboGuice.injectMembers(controller.getFactory().getContext(), polling);
        pollingController = polling;
        modelAdapter = new ModelAdapter<T>() {
            @Override
            public int getPollingTime(T model) {
                // The page item's poll value is multiplied by 1000, so 30 gives 30000; the model
                // argument is not used, so the interval and URL stay the same on every poll.
                return pageItem.getLayoutPoll() * 1000;
            }

            @Override
            public String getPollingUrl(T model) {
                return pageItem.getLayoutPollUrl();
            }

            @Override
            public void load(String url, int priority, final DataCallback<T> callback) {
                // Parses the response into the model class and delivers the result through the
                // factory's handler. On error or timeout, the block is marked failed before the
                // polling callback is told.
                controller.getFactory().getMirabexHttpUtils().getData(url, modelClass, controller.getFactory().getHandler(),
                        new DataCallback<T>() {
                            @Override
                            public void onReady(T data) {
                                callback.onReady(data);
                            }

                            @Override
                            public void onError(Exception ex) {
                                onLoadFailed();
                                callback.onError(ex);
                            }

                            @Override
                            public void onTimeout(SocketTimeoutException ex) {
                                onLoadFailed();
                                callback.onTimeout(ex);
                            }
                        });
            }

            @Override
            public boolean isUpdated(T oldModel, T newModel) {
                // Every loaded model counts as changed, so updateUI runs after each poll even when
                // the content is the same.
                return true;
            }

            @Override
            public void loadAdditionalContent(T model, int priority, Runnable notifier) {
                // Blocks have no extra content to load, so the notifier runs at once.
                notifier.run();
            }
        };
        uiAdapter = new UIAdapter<T>() {
            @Override
            public void updateUI(T model, Runnable complete) {
                // The block's state and rows are updated before the poller is told the update is
                // complete.
                onModelLoaded();
                complete.run();
            }
        };
    }

    /**
     * A model came: the block's lines show it (the block's lines come back into the feed if a load had failed).
     */
    protected void onModelLoaded() {
        if (controller == null) {
            return;
        }
        state = 2;
        // After a failure the block's rows were hidden, so the row count changes and the whole
        // adapter must refresh. Otherwise only this block's range needs to be redrawn.
        if (loadFailed) {
            loadFailed = false;
            controller.getFactory().notifyAdapterDataChanged();
        } else {
            notifyLinesChanged();
        }
    }

    /**
     * The content could not be loaded: a block with nothing loaded yet shows no lines.
     */
    protected void onLoadFailed() {
        // Only the first failure counts, and only while no model exists: a block that already has
        // content keeps it, and repeated failures do not refresh the adapter again.
        if (controller == null || getModel() != null || loadFailed) {
            return;
        }
        LogFactory.get().w(VereticalUiBlockData.class, "no content for block " + pageItem.getLayoutContent() + " from " + pageItem.getLayoutPollUrl());
        loadFailed = true;
        controller.getFactory().notifyAdapterDataChanged();
    }

    protected void notifyLinesChanged() {
        // A range refresh needs the first row to be bound to a view holder with a real position.
        // Example: the first row is at 5 and there are 3 rows, so rows 5 to 7 are refreshed.
        // Otherwise the whole adapter refreshes.
        if (lines.size() > 0 && lines.get(0).getViewHolder() != null && lines.get(0).getPosition() >= 0) {
            controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
        } else {
            controller.getFactory().notifyAdapterDataChanged();
        }
    }

    public boolean hasLinesToShow() {
        return !loadFailed && lines.size() > 0;
    }

    public void startPolling() {
        if (pollingController != null && modelAdapter != null) {
            // The third argument is true here and false in resume.
            pollingController.start(modelAdapter, uiAdapter, true,
                    controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
            // Moves 0 to 1 only, so a block that already has a model stays at 2.
            if (state == 0) {
                state = 1;
            }
        }
    }

    public void pause() {
        if (pollingController != null) {
            pollingController.finish();
        }
    }

    public void resume() {
        // Restarts only a block whose polling was started before (state not 0) and that is not
        // running now.
        if (state != 0 && pollingController != null && modelAdapter != null && !pollingController.isStarted()) {
            pollingController.start(modelAdapter, uiAdapter, false,
                    controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }

    public void clear() {
        // Polling is finished first, then its objects are dropped.
        pause();
        state = 0;
        lines.clear();
        pollingController = null;
        modelAdapter = null;
        uiAdapter = null;
    }

    public Object getModel() {
        // Null before the first model arrives and after clear.
        return pollingController == null ? null : pollingController.getModel();
    }

    public List<VerticalUiLine> getLines() {
        return lines;
    }

    public PageMasterItem getPageItem() {
        return pageItem;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
