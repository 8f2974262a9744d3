package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.PageMasterItem;

/**
 * Text-only RSS block: polls the RSS channel of the page item's poll URL.
 */
public class TextRssBlockData extends VereticalUiBlockData {

    public TextRssBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem);
        setupPolling(RssChannel.class);
    }
}
