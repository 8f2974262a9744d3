/*
 * A vertical UI block whose content follows what is currently playing. prepare() runs once per
 * cycle: it moves state from 0 to 2, reads the station type and subscribes to a change source.
 * Type 0 listens to the current-playing manager. Type 3 looks up the podcast player on the factory
 * handler and listens for episode changes. Every change calls notifyUpdate, which posts an adapter
 * refresh to the handler. clear() removes the subscription and drops the controller and adapters,
 * so each posted runnable checks controller for null before using it.
 */
package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class CurrentPlayingBlockData extends VereticalUiBlockData {

    /**
     * Read from the station profile in prepare(); it decides which listener is registered and
     * which one clear() removes.
     */
    private int stationType;
    private NewRadioPlayer podcastAppPlayer;
    /**
     * The episode last reported by the podcast player's listener. getCurrentSliderMasterItem
     * prefers it over the audio service's current episode; clear() resets it.
     */
    private SliderMasterItem lastSelectedSlider = null;
    private boolean topSliderReady = false;

    public CurrentPlayingBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        // State 0 means not prepared. prepare() acts only on 0 and clear() only on 2, so each runs
        // once per cycle.
        state = 0;
    }

    public void prepare() {
        if (state == 0) {
            // Set before subscribing, so a second prepare() call does nothing.
            state = 2;

            stationType = controller.getFactory().getMainActivity().getStationProfile().getStationType();
            if (stationType == 0) {
                controller.getFactory().getMainActivity().getCurrentPlayingManager().registerListener(updateCurrentMasterRunnable);
            } else if (stationType == 3) {
                // The player lookup runs later on the handler, so clear() may already have nulled
                // controller when it executes.
                controller.getFactory().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (controller == null) return;
                        podcastAppPlayer = (NewRadioPlayer) controller.getFactory().getMainActivity().getUiManager().playerOfClass(UiManager.CATEGORY_PODCAST_APP, NewRadioPlayer.class);
                        podcastAppPlayer.registerEpisodeChangedListener(sliderListener);
                    }
                });
            }

            LogFactory.get().i(CurrentPlayingBlockData.class, "initialized");

            notifyUpdate();
        }
    }

    /**
     * Returns null until the podcast player has been looked up. After that it returns the last
     * episode pushed by the listener, or else the audio service's current episode mapped onto the
     * player's slider.
     */
    private SliderMasterItem getCurrentSliderMasterItem() {
        if (podcastAppPlayer == null) return null;
        if (lastSelectedSlider != null) {
            return lastSelectedSlider;
        } else {
            DownloadItem currentEpisode = controller.getFactory().getMainActivity().getAudioServiceController().getCurrentEpisode();
            return currentEpisode == null ? null : NewRadioPlayer.getSliderItemByIdOrFirst(
                    podcastAppPlayer.getSlider(), currentEpisode.getId()
            );
        }
    }

    public void notifyUpdate(){
        LogFactory.get().i(CurrentPlayingBlockData.class, "model updated");
        // The refresh is posted rather than run inline, so clear() may run in between, hence the
        // controller check.
        controller.getFactory().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (controller == null) return;
                state = 2;
                // If the first line is bound, only this block's range is notified. For example, a
                // first line at position 4 with 2 lines refreshes positions 4 and 5. Otherwise the
                // whole adapter is notified.
                if (lines.size() > 0 && lines.get(0).getViewHolder() != null) {
                    controller.getFactory().notifyItemRangeChanged(lines.get(0).getPosition(), lines.size());
                } else {
                    controller.getFactory().notifyAdapterDataChanged();
                }
            }
        });
    }

    private RunnableWithParams<DownloadItem> sliderListener = new RunnableWithParams<DownloadItem>() {

        @Override
        public void run() {
            // The DownloadItem passed with the event is converted and stored before the refresh,
            // so the next lookup returns it directly.
            lastSelectedSlider = AudioServiceController.downloadsItemToSliderItem(getParam());
            notifyUpdate();
        }
    };

    private RunnableWithParams<CurrentMaster> updateCurrentMasterRunnable = new RunnableWithParams<CurrentMaster>() {
        @Override
        public void run() {
            notifyUpdate();
        }
    };

    @Override
    public void clear() {

        if (state == 2) {
            state = 0;
            lastSelectedSlider = null;

            if (stationType == 0) {
                if (controller.getFactory().getMainActivity().getCurrentPlayingManager() != null) {
                    controller.getFactory().getMainActivity().getCurrentPlayingManager().unregisterListener(updateCurrentMasterRunnable);
                }
            } else {
                if (podcastAppPlayer != null) {
                    podcastAppPlayer.unregisterEpisodeChangedListener(sliderListener);
                    podcastAppPlayer = null;
                }
            }

            stationType = 0;
            pageItem = null;
            lines.clear();
            // From here on, posted runnables and callbacks see a null controller and return early.
            controller = null;
            modelAdapter = null;
            uiAdapter = null;
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    public int getStationType() {
        return stationType;
    }



}
