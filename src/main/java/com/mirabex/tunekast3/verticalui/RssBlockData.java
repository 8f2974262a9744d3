package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.PageMasterItem;

/**
 * RSS block with images: polls the RSS channel of the page item's poll URL.
 */
public class RssBlockData extends VereticalUiBlockData {

    public RssBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        setupPolling(RssChannel.class);
    }
}
