package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;

/**
 * Podcast block: polls its PodcastCellMaster (episodes) from the page item's poll URL.
 */
public class PodcastBlockData extends VereticalUiBlockData {

    public PodcastBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        setupPolling(PodcastCellMaster.class);
    }
}
