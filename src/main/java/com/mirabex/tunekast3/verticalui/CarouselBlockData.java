package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMaster;

/**
 * Carousel block: polls its slider items from the page item's poll URL and shows them one after another; the radio or
 * episode a carousel item paused plays again when the feed comes back.
 */
public class CarouselBlockData extends VereticalUiBlockData {

    private int currentIndex = 0;
    private boolean radioWasPaused = false;
    private boolean episodeWasPaused = false;

    public CarouselBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        setupPolling(SliderMaster.class);
    }

    public int getItemsCount() {
        SliderMaster master = (SliderMaster) getModel();
        return master == null || master.getSliderMasterItems() == null ? 0 : master.getSliderMasterItems().size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Shows the next item (the first after the last).
     */
    public void showNext() {
        int count = getItemsCount();
        if (state == 2 && count > 1) {
            currentIndex = (currentIndex + 1) % count;
            notifyLinesChanged();
        }
    }

    public void setRadioWasPaused(boolean radioWasPaused) {
        this.radioWasPaused = radioWasPaused;
    }

    public void setEpisodeWasPaused(boolean episodeWasPaused) {
        this.episodeWasPaused = episodeWasPaused;
    }

    @Override
    public void resume() {
        super.resume();
        if (controller != null && (radioWasPaused || episodeWasPaused)) {
            AudioServiceController audio = controller.getFactory().getMainActivity().getAudioServiceController();
            if (radioWasPaused) {
                audio.playRadio();
            } else {
                audio.playEpisode(false);
            }
        }
        radioWasPaused = false;
        episodeWasPaused = false;
    }

    @Override
    public void clear() {
        super.clear();
        currentIndex = 0;
        radioWasPaused = false;
        episodeWasPaused = false;
    }
}
