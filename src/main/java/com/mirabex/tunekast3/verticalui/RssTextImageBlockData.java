package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.PageMasterItem;

/**
 * RSS block of text with an inline image: polls the RSS channel of the page item's poll URL.
 */
public class RssTextImageBlockData extends VereticalUiBlockData {

    public RssTextImageBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        setupPolling(RssChannel.class);
    }
}
