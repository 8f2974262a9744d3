/*
 * Holds one ad block's polled model and load state, shared with AdBlockController through each
 * line's data. A PollingController fetches AdCellMaster models through the model adapter, which
 * loads them over HTTP on the factory handler. Each successful load moves the block to state 2 and
 * posts a pass that marks every column of every line AD_REFRESH and rebinds those lines, so
 * updateUi requests fresh ads. startPolling, resetAdPooling, resume and pause start or stop
 * polling according to the state field.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.ModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;

import roboguice.RoboGuice;

public class AdBlockData extends VereticalUiBlockData {

    /**
     * Extra argument passed to start by resetAdPooling and resume; startPolling does not pass it.
     */
    public static final int POOL_STEP = 500;
    /**
     * Per-column request states kept in each line's int[] tag; AdBlockController.updateUi switches
     * on them.
     */
    public static final int AD_LOADING = 0;
    public static final int AD_LOAD_SUCCESS = 1;
    public static final int AD_LOAD_FAIL = 2;
    public static final int AD_NOT_REQUESTED = 3;
    public static final int AD_REFRESH = 4;

    /**
     * Backing store for the metadata getter and setters of the MetadataDrivenModelAdapter below.
     */
    protected String metadata = "";
    protected boolean hasMetadata = false;

    public AdBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        pollingController = new PollingController<AdCellMaster>();
        pollingController.setLogName("AdBlockPolling");
        // The polling controller's members are injected from the context before the adapters are
        // created and polling starts.
        RoboGuice.injectMembers(controller.getFactory().getContext(), pollingController);
        uiAdapter = createUiAdapter();
        modelAdapter = createModelAdapter();
        // block states: 0 - not started, 1 - polling started, 2 - model loaded
        state = 0;
    }

    /**
     * Runs on the factory handler. It flips every column to AD_REFRESH only in state 2 with a
     * model present. The rebind then covers lines.size() positions starting at the first line's
     * position, so the lines must be adjacent. The rebind is skipped when the first line has no
     * holder.
     */
    private void markAllAsNotLoaded() {
        controller.getFactory().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ((AdBlockController) controller).getLogger().i("Refresh ad cells");
                if (state == 2) {
                    if (pollingController.getModel() != null) {
                        synchronized (this) {
                            for (VerticalUiLine line : lines) {
                                int[] stateData = (int[]) line.tag;
                                if (stateData != null) {
                                    for (int i = 0; i < stateData.length; i++) {
                                        stateData[i] = AD_REFRESH;
                                    }
                                }
                            }
                        }
                    }
                }
                if (lines.size() > 0) {
                    if (lines.get(0).getViewHolder() != null) {
                        controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                    }
                }
            }
        });
    }

    private ModelAdapter<AdCellMaster> createModelAdapter() {
        return new MetadataDrivenModelAdapter<AdCellMaster>() {

            @Override
            public int getPollingTime(AdCellMaster model) {
                ((AdBlockController) controller).getLogger().i("ad poll time2 = " + pageItem.getLayoutPoll() * 1000);
                // A poll_time in the data of the ad type named mrec overrides the page item's poll
                // interval; the log line above always reports the page value.
                AdMaster.AdType type = controller.getFactory().getRequestController().getAdManager().getAdMaster().byName("mrec");
                Integer pollTime = null;
                if (type != null) {
                    if (type.getData() != null && type.getData().has("poll_time")) {
                        pollTime = type.getData().optInt("poll_time");
                    }
                }
                pollTime = (pollTime == null) ? pageItem.getLayoutPoll() : pollTime;
                // The chosen value is multiplied by 1000, so a poll_time of 30 gives 30000.
                return pollTime * 1000;
            }

            @Override
            public String getPollingUrl(AdCellMaster model) {
                return pageItem.getLayoutPollUrl();
            }

            @Override
            public void loadAdditionalContent(AdCellMaster model, int startingFrom, Runnable callback) {
                ((AdBlockController) controller).getLogger().i("Load additionl content");
                // Moves the state from 0 straight to 2; a block already in state 1 or 2 keeps its
                // state.
                if (0 == state) {
                    state = 2;
                }
                callback.run();
            }

            @Override
            public void setMetadata(String metadata) {
                AdBlockData.this.metadata = metadata;
            }

            @Override
            public boolean hasMetadata() {
                return AdBlockData.this.hasMetadata;
            }

            @Override
            public void setHasMetadata(boolean hasMetadata) {
                AdBlockData.this.hasMetadata = hasMetadata;
            }

            @Override
            public String getMetadata() {
                return AdBlockData.this.metadata;
            }

            @Override
            public void load(String url, int what, final DataCallback<AdCellMaster> callback) {
                ((AdBlockController) controller).getLogger().i("load ad model from : " + url);
                controller.getFactory().getMirabexHttpUtils().getAdItemsCells(url, controller.getFactory().getHandler(),
                        new DataCallback<AdCellMaster>() {
                            @Override
                            public void onTimeout(SocketTimeoutException e) {
                                callback.onTimeout(e);
                            }

                            @Override
                            public void onReady(AdCellMaster model) {
                                ((AdBlockController) controller).getLogger().i("load ad success");
                                // markAllAsNotLoaded only posts its work; the state 2 it checks
                                // for is set on the next line.
                                markAllAsNotLoaded();
                                setState(2);
                                callback.onReady(model);
                            }

                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }
                        });
            }

            @Override
            public boolean isUpdated(AdCellMaster oldModel, AdCellMaster newModel) {
                // Reports every new model as changed, whatever its content.
                return true;
            }

        };
    }

    private UIAdapter<AdCellMaster> createUiAdapter() {
        return new UIAdapter<AdCellMaster>() {
            @Override
            public void updateUI(AdCellMaster model, final Runnable task) {
                // Applies the update on the handler, marking the model as loaded before running
                // the polling controller's task.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        state = 2;
                        task.run();
                    }
                });
            }

        };
    }

    /**
     * Called from preloadData. It moves state 0 to 1 and leaves any later state unchanged.
     */
    public void startPolling() {
        pollingController.start(modelAdapter, uiAdapter, true,
                controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        if (state == 0) {
            state = 1;
        }
    }

    /**
     * Acts only once a model has loaded, restarting with the false flag and POOL_STEP instead of
     * the arguments used by startPolling.
     */
    public void resetAdPooling() {
        if (state == 2) {
            LogFactory.get().i("Reset pooling");
            pollingController.finish();
            pollingController.start(modelAdapter, uiAdapter, false, POOL_STEP,
                    controller.getFactory().getMainActivity().getBroadcastGroupAdapter());
        }
    }




    @Override
    public void resume() {
        // Restarts only after a model has loaded; pause mirrors this by finishing polling only in
        // state 2.
        if (state == 2) {
            pollingController.start(
                    modelAdapter,
                    uiAdapter,
                    true,
                    POOL_STEP,
                    controller.getFactory().getMainActivity().getBroadcastGroupAdapter()
            );
        }
    }

    @Override
    public void pause() {
        if (state == 2) {
            pollingController.finish();
        }
    }




}
