/*
 * Builds and renders a vertical-list block that shows RSS items as rows of text cells.
 * createBlockData takes the content lines built by the base controller and gives them all one row
 * height. It also wraps them with an optional header line, either a share line or a title line,
 * and an optional trailing more line. createHolder builds the view for each line type, and
 * updateUi fills those views from the block data's model according to its state. Data loading is
 * left to the block data object, whose polling preloadData starts.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Relies on the inherited factory for inflation, layout params, fonts and the UI size calculations
 * used for line heights.
 */
public class TextRssBlockController extends BlockItemController {

    /**
     * Creates this controller's own block data type and registers it through the base class before
     * returning it; preloadData casts back to TextRssBlockData, so every block built here must be
     * one.
     */
    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem item) {
        TextRssBlockData blockData = new TextRssBlockData(this, item);
        registerBlock(blockData);
        return blockData;
    }

    /**
     * The cast assumes the block data came from newBlockDataData; any other type fails here.
     */
    @Override
    public void preloadData(VereticalUiBlockData blockData) {
        TextRssBlockData data = (TextRssBlockData) blockData;
        data.startPolling();
    }

    /**
     * Post-processes the lines built by the base class. A header line is only added when there is
     * at least one content line, and whatever line ends up first is flagged as block start.
     * Example: super returns three RSS rows, the item has a title and a more URL and is not a
     * share layout; the result is title, three rows, more, five lines in all, with the title
     * flagged as block start.
     */
    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem item) {
        VereticalUiBlockData blockData = super.createBlockData(item);

        String layoutTitle = item.getLayoutTitle();
        String layoutImageUrl = item.getLayoutImageUrl();
        // Passed to BlockFactory.getLocalId together with the line style and cell type to build
        // the type of each line added here.
        int layoutContent = factory.getContentBlockTypeByName(item.getLayoutContent());

        VerticalUiLine titleLine = null;
        boolean isHeaderInserted = false;
        // A share layout only yields a header when its content type is Facebook or Twitter; any
        // other content type falls through to the ordinary title check below.
        if (item.isLayoutShare()) {
            int contentType = BlockFactory.LayoutContentTypes.fromString(item.getLayoutContentType());
            if ((contentType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK)||(contentType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_TWITTER)){
                isHeaderInserted = true;
                titleLine = new VerticalUiLine();
                titleLine.setController(this);
                titleLine.setData(blockData);

                titleLine.setLineStyle(1);

                int uiCellType = contentType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), layoutContent, uiCellType));
                // Height comes from the share-cell calculation, the same id createHolder hands an
                // inflated share cell to through setup.
                titleLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
            }
        }

        // A title line is built only if no share header was, and only when there is a title text
        // or an image URL to show.
        if (!isHeaderInserted) {
            if (!TextUtils.isEmpty(layoutTitle) || !TextUtils.isEmpty(layoutImageUrl)) {
                titleLine = new VerticalUiLine();
                titleLine.setController(this);
                titleLine.setData(blockData);

                titleLine.setLineStyle(1);
                titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), layoutContent, BlockFactory.LineTypes.TYPE_COMMON_TITLE));

                // Reads the cached height of the title-cell calculation; the cast assumes that
                // calculation is a TypedUiCalculation.
                TypedUiCalculation calculation = (TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell);
                titleLine.setLineHeight(calculation.getCached(CalculationTypes.Height));
            }
        }

        boolean hasContentLines = false;
        // With no base lines there are no rows, so the header and more lines are both skipped and
        // the block stays empty.
        if(blockData.getLines().size() > 0) {
            UiCalculations uiCalculations = factory.getUiCalculations();
            VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);
            // Every content row gets the same height: the inline RSS item height plus one margin
            // above and one below. For example, an item height of 200 with a margin of 8 gives
            // 216.
            int itemHeight = cellCalculation.getRssInlineHeight(uiCalculations, 4);
            int viewHeight = itemHeight + 2 * cellCalculation.getMargin();

            for (VerticalUiLine line : blockData.getLines()) {
                line.setLineHeight(viewHeight);
            }
            if (titleLine != null) {
                // The title is inserted only after the row heights are set, so it keeps its own
                // height instead of the row height.
                blockData.getLines().add(0, titleLine);
            }
            hasContentLines = true;
        }

        // Marks whichever line is now first, the header or the first row.
        if (blockData.getLines().size() > 0) {
            blockData.getLines().get(0).setBlockStart(true);
        }

        // The more line goes at the end when there are rows and either a single more URL or a
        // non-empty list of more URLs.
        if (hasContentLines && (!TextUtils.isEmpty(item.getLayoutMoreUrl()) || item.getLayoutMoreUrls().size() > 0)) {
            VerticalUiLine moreLine = new VerticalUiLine();
            moreLine.setController(this);
            moreLine.setData(blockData);
            moreLine.setLineStyle(1);
            moreLine.setType(BlockFactory.getLocalId(true, moreLine.getLineStyle(), layoutContent, BlockFactory.LineTypes.TYPE_COMMON_MORE));
            moreLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
            blockData.getLines().add(moreLine);
        }
        return blockData;
    }

    /**
     * Builds the view for one line type; each branch creates or inflates the cell, applies the
     * default font, calls initialize and sets layout params. For any other lineType the cell stays
     * null and is handed to the holder as is.
     */
    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int type, int lineType, int itemsCount, boolean showText) {
        VerticalUiViewHolder newHolder = null;
        VerticalItemView cell = null;
        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            VerticalViewMoreCell moreCell = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            cell = moreCell;

            factory.getMainActivity().getUiManager().setDefaultFontForView(moreCell);
            moreCell.initialize();

            RecyclerView.LayoutParams lineParams = factory.getLayoutManager().generateDefaultLayoutParams();
            lineParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
            lineParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            moreCell.setLayoutParams(lineParams);
            moreCell.setNextScreenTitle("");
            // Gives the more-cell calculation a real cell; createBlockData reads the more line
            // height from this same id.
            factory.getUiCalculations().setup(R.id.block_id_more_cell, cell);
        } else if (lineType == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL) {
            UiCalculations uiCalculations = factory.getUiCalculations();
            VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);
            cell = new VerticalItemView(getFactory().getContext());
            RecyclerView.LayoutParams newLayoutParams = factory.getLayoutManager().generateDefaultLayoutParams();

            ViewGroup.LayoutParams cellLayoutParams = cellCalculation.setupRssInlineItem(uiCalculations, itemsCount, newLayoutParams);
            cell.setLayoutParams(cellLayoutParams);
            cell.initialize();

            LinearLayout parentContainer = new LinearLayout(factory.getContext());
            parentContainer.setOrientation(LinearLayout.HORIZONTAL);
            cell.addView(parentContainer);

            for (int rssIndex = 0; rssIndex < itemsCount; rssIndex++) {
                VerticalViewTextRssCell imageCell = (VerticalViewTextRssCell) factory.getInflater().inflate(R.layout.vertical_view_text_rss_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(imageCell);

                int height = (int) factory.getUiCalculations().dimen(R.dimen.n_vertical_title_image_cell_height);
                ViewGroup.LayoutParams imageCellLayoutParams = cellCalculation.setupRssInlineCellView(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), height, uiCalculations, 5);
                imageCell.setLayoutParams(imageCellLayoutParams);
                parentContainer.addView(imageCell);
                imageCell.initialize();
                imageCell.setMaxLines(4);
            }
        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell titleCell = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            cell = titleCell;
            factory.getMainActivity().getUiManager().setDefaultFontForView(cell);
            titleCell.initialize();
            titleCell.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());
        } else if ((lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) || (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) ) {
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                VerticalViewShareWithTwitterCell shareCell = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(shareCell);
                cell = shareCell;
            } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                VerticalViewShareWithFacebookCell shareCell = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(shareCell);
                cell = shareCell;
            }

            if (cell != null) {
                cell.initialize();
                RecyclerView.LayoutParams lineParams = factory.getLayoutManager().generateDefaultLayoutParams();
                lineParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
                lineParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                cell.setLayoutParams(lineParams);
                // The share cell is handed to the share-cell calculation, the source of the share
                // line height in createBlockData.
                factory.getUiCalculations().setup(R.id.block_id_share_cell, cell);
            }
        }
        newHolder = new VerticalUiViewHolder(cell);
        newHolder.setController(this);
        newHolder.setAdapter(adapter);
        newHolder.setBlockView(cell);
        return newHolder;
    }

    /**
     * Renders one line from its block data; nothing is drawn while the data is null or its state
     * is 0. In the loading state every text cell in an RSS row is cleared and shown as loading,
     * title and more cells are cleared, and the more cell is set up again. In the loaded state
     * rows are filled from the RssChannel model.
     */
    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView cell = (VerticalItemView) line.getViewHolder().itemView;
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());
        if ((line.getData() == null)||(line.getData().getState() == 0)) {
            return;
        }
        // state 1: loading, state 2: loaded
        if (line.getData().getState() == 1) {
            if (lineType == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL) {
                if (cell != null) {
                    // Child 0 is the horizontal row built in createHolder.
                    LinearLayout rssRow = (LinearLayout) cell.getChildAt(0);
                    for (int itemIndex = 0; itemIndex < rssRow.getChildCount(); itemIndex++) {
                        VerticalViewTextRssCell rssItemCell = (VerticalViewTextRssCell) rssRow.getChildAt(itemIndex);
                        rssItemCell.setIsLoading(true);
                        rssItemCell.clearBlockData();
                        rssItemCell.getMeasuredHeight();
                    }
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                cell.clearBlockData();
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                cell.clearBlockData();
                setupMoreForRss(line, (VerticalViewMoreCell)cell);
            }
        } else if (line.getData().getState() == 2) {
            if (lineType == BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL) {
                RssChannel rssChannel = (RssChannel) line.getData().getModel();
                // A negative data index or a missing channel leaves the row as it is.
                if ((line.getDataIndex() >= 0) && (rssChannel != null)) {
                    LinearLayout rssRow = (LinearLayout) cell.getChildAt(0);
                    int rowHeight = cell.getMeasuredHeight();
                    RecyclerView.LayoutParams rowLayoutParams = (RecyclerView.LayoutParams) cell.getLayoutParams();
                    int margins = rowLayoutParams.topMargin + rowLayoutParams.bottomMargin;
                    // The row shows lineStyle consecutive items starting at the line's data index,
                    // and needs the row to hold at least that many cells. Example: dataIndex 8
                    // with lineStyle 2 fills cells 0 and 1 with items 8 and 9; if the channel
                    // holds only 9 items, cell 1 is put back into the loading state and cleared.
                    for (int itemIndex = 0; itemIndex < line.getLineStyle(); itemIndex++) {
                        int rssItemIndex = line.getDataIndex() + itemIndex;
                        if (rssItemIndex < rssChannel.getItems().size()) {
                            RssItem rssItem = rssChannel.getItem(rssItemIndex);
                            VerticalViewTextRssCell rssItemCell = (VerticalViewTextRssCell) rssRow.getChildAt(itemIndex);
                            rssItemCell.setIsLoading(false);
                            // The image key joins the item type from the line's local id with the
                            // data index, so item type 3 at data index 8 gives title_3_y8, and all
                            // cells in one row share that key.
                            setupCell("title_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_" + "y" + line.getDataIndex(), rssItemCell, rssItem, line.getLineStyle(), line.getData().getPageItem());
                            rssItemCell.setData(line);
                        } else {
                            VerticalViewTextRssCell rssItemCell = (VerticalViewTextRssCell) rssRow.getChildAt(itemIndex);
                            rssItemCell.setIsLoading(true);
                            rssItemCell.clearBlockData();
                            rssItemCell.getMeasuredHeight();
                        }
                    }
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                setupMoreForRss(line, (VerticalViewMoreCell) cell);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                setupTitle(cell, line);
            }
        }
    }

    /**
     * Copies one RSS item into a text cell: its title as both content text and text, publication
     * date, source, guid and link. From the page item it takes the next-screen title, alignment
     * and analytics event name, then loads the block's layout image into the cell's title image
     * view.
     */
    private void setupCell(String titleImageKey, VerticalViewTextRssCell cell, RssItem rssItem, int lineStyle, PageMasterItem pageMasterItem) {
        cell.setContentText(rssItem.getTitle());
        // A parsed Date is shown as short English weekday, day of month, 24-hour hour, minutes and
        // an AM/PM marker; without one the item's raw date string is shown as is.
        if (rssItem.getPubDate() != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE d, H:mma", Locale.ENGLISH);
            cell.setPubDateText(simpleDateFormat.format(rssItem.getPubDate()));
        } else {
            cell.setPubDateText(rssItem.getsPubDate());
        }
        cell.setSource(rssItem.getSource());
        cell.setGuid(rssItem.getGuid());
        cell.setNextScreenTitle(pageMasterItem.getLayoutNxtScrnTitle());
        cell.setTextAlign(pageMasterItem.getParsedLayoutAlign());
        cell.setText(rssItem.getTitle());
        cell.setUrl(rssItem.getLink());
        cell.setAnalyticsEvent(pageMasterItem.getEventName());

        // The image is the page item's layout image, not one per RSS item, loaded through the
        // titles atlas cache at the title image cell height in pixels.
        getFactory().verticalUi().newLoadImage(titleImageKey, pageMasterItem.getLayoutImageUrl(), pageMasterItem.getLayoutImageMd5(),
                cell.getTitleImageView(), factory.verticalUi().getTitlesMasterAtlasCache(), null, factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_title_image_cell_height));

    }


    /**
     * Reports the text RSS cell type as the content line type for any page item; createHolder and
     * updateUi handle this type.
     */
    @Override
    protected int getLineType(PageMasterItem content) {
        return BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL;
    }
}
