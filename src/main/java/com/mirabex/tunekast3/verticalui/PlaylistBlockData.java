package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;

/**
 * Playlist (common cells) block: polls its CommonCellMaster from the page item's poll URL.
 */
public class PlaylistBlockData extends VereticalUiBlockData {

    public PlaylistBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        setupPolling(CommonCellMaster.class);
    }
}
