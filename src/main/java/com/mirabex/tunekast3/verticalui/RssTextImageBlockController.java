/*
 * Builds and draws an RSS block of text-and-image cells in the vertical main-screen list.
 * createBlockData takes the item lines produced by the superclass and adds to them: it puts a
 * share or title header in front, can shrink the item lines, marks the first line as the start of
 * the block, and can append a "more" line. createHolder builds a view tree for each line type.
 * updateUi fills that tree according to the block data state, reading RssChannel items from the
 * data model. preloadData starts polling on the RssTextImageBlockData that newBlockDataData
 * created and registered.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.axhive.logging.LogFactory;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RssTextImageBlockController extends BlockItemController {

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem item) {
        // Both preloadData and every cast in this controller expect this concrete type, so block
        // data must come from here; registerBlock links it to the controller before it is
        // returned.
        VereticalUiBlockData blockData = new RssTextImageBlockData(this, item);
        registerBlock(blockData);
        return blockData;
    }

    @Override
    public void preloadData(VereticalUiBlockData blockData) {
        // A ClassCastException is thrown if the block data was built by another controller.
        RssTextImageBlockData data = (RssTextImageBlockData) blockData;
        data.startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem item) {
        // The lines returned by the superclass are the RSS item lines of type getLineType;
        // everything below only edits that list.
        VereticalUiBlockData data = super.createBlockData(item);

        String title = item.getLayoutTitle();
        String imageUrl = item.getLayoutImageUrl();
        // blockType goes into every local id built below, so that header and footer lines are told
        // apart per content block.
        int blockType = factory.getContentBlockTypeByName(item.getLayoutContent());

        VerticalUiLine titleLine = null;
        boolean hasShare = false;
        if (item.isLayoutShare()) {
            // A share header is built only for the Facebook or Twitter content types; any other
            // type leaves hasShare false, and the title header may be used instead.
            int contentType = BlockFactory.LayoutContentTypes.fromString(item.getLayoutContentType());
            if (contentType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK || contentType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_TWITTER) {
                hasShare = true;
                titleLine = new VerticalUiLine();
                titleLine.setController(this);
                titleLine.setData(data);
                titleLine.setLineStyle(1);
                // The outer check has already narrowed the type to Facebook or Twitter, so
                // anything that is not Facebook here is Twitter.
                int typeId = contentType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK ? BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK : BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), blockType, typeId));
                // This reads the share-cell calculation that createHolder fills through setup with
                // R.id.block_id_share_cell.
                titleLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height));
            }
        }

        // A share header takes priority: a title header is built only when there is no share line
        // and the title text or the image URL is non-empty.
        if (!hasShare && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(imageUrl))) {
            titleLine = new VerticalUiLine();
            titleLine.setController(this);
            titleLine.setData(data);
            titleLine.setLineStyle(1);
            titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), blockType, BlockFactory.LineTypes.TYPE_COMMON_TITLE));
            // Unlike the share and more lines, the title height comes from the cached value of the
            // typed title calculation.
            titleLine.setLineHeight(((TypedUiCalculation)(factory.getUiCalculations().getCalculation(R.id.block_id_title_cell))).getCached(CalculationTypes.Height));
        }

        boolean hasMore = false;
        // If the superclass produced no item lines, any header built above is dropped and hasMore
        // stays false, so an empty block gets neither a header nor a more line.
        if (data.getLines().size() > 0) {
            // This runs before the header is inserted, so only the item lines get the smaller
            // height and the header keeps its own.
            if (item.getLayoutDisplayText() == 1) {
                UiCalculations calc = factory.getUiCalculations();
                VerticalUiCellCalculation cellCalc = (VerticalUiCellCalculation) calc.getCalculation(R.id.n_vertical_cell_id);
                // Each item line height is the cell margin plus the inline height needed for
                // RSS_TEXT_IMAGE_LINES_IN_CELL text lines.
                int decreasedLineHeight = cellCalc.getMargin() + cellCalc.getRssInlineHeight(calc, RSS_TEXT_IMAGE_LINES_IN_CELL);
                for (VerticalUiLine currLine : data.getLines()) {
                    currLine.setLineHeight(decreasedLineHeight);
                }
            }

            if (titleLine != null) {
                // Inserting at index 0 puts the header first, so it becomes the line that is
                // flagged as the block start.
                data.getLines().add(0, titleLine);
            }
            hasMore = true;
        }

        if (data.getLines().size() > 0) {
            data.getLines().get(0).setBlockStart(true);
        }


        // A more line is appended only when item lines exist and either a single more URL or a
        // non-empty list of more URLs is present.
        if (hasMore && (!TextUtils.isEmpty(item.getLayoutMoreUrl()) || item.getLayoutMoreUrls().size() > 0)) {
            VerticalUiLine moreLine = new VerticalUiLine();
            moreLine.setController(this);
            moreLine.setData(data);
            moreLine.setLineStyle(1);
            moreLine.setType(BlockFactory.getLocalId(true, moreLine.getLineStyle(), blockType, BlockFactory.LineTypes.TYPE_COMMON_MORE));
            moreLine.setLineHeight(getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height));
            data.getLines().add(moreLine);
        }

        return data;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int type, int lineType, int lineStyle, boolean showText) {
        VerticalItemView itemView = null;


        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            // The view is inflated without a parent, so its RecyclerView layout params are set by
            // hand below.
            VerticalViewMoreCell vcm = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(vcm);
            vcm.initialize();
            itemView = vcm;
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            vcm.setLayoutParams(params);
            vcm.setNextScreenTitle("");
            // Registering the view with the more-cell calculation is what supplies the height that
            // createBlockData reads for more lines.
            factory.getUiCalculations().setup(R.id.block_id_more_cell, itemView);
        }
        else if (lineType == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {
            UiCalculations uiCal = factory.getUiCalculations();
            VerticalUiCellCalculation cellCal = (VerticalUiCellCalculation) uiCal.getCalculation(R.id.n_vertical_cell_id);
            VerticalItemView itemHolderView = new VerticalItemView(factory.getContext());
            // The row's layout params come from setupRssInlineItem, sized by lineStyle.
            itemHolderView.setLayoutParams(cellCal.setupRssInlineItem(uiCal, lineStyle, factory.getLayoutManager().generateDefaultLayoutParams()));
            itemHolderView.initialize();

            itemView = itemHolderView;
            LinearLayout holderLayout = new LinearLayout(getFactory().getContext());
            holderLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The horizontal layout is the only child at index 0; updateUi reaches the cells
            // through getChildAt(0).
            itemHolderView.addView(holderLayout);

            // lineStyle is the number of side-by-side cells. updateUi maps child i to the channel
            // item at the line's data index plus i.
            for (int i = 0; i < lineStyle; i++) {
                VerticalViewRssTextImageCell vcm = (VerticalViewRssTextImageCell) factory.getInflater().inflate(R.layout.vertical_view_rss_image_layout, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(vcm);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int cellHeight = (int) factory.getUiCalculations().dimen(R.dimen.n_vertical_title_image_cell_height);

                params = cellCal.setupRssInlineCellView(params, cellHeight, uiCal, RSS_TEXT_IMAGE_LINES_IN_CELL);
                vcm.setLayoutParams(params);
                holderLayout.addView(vcm);
                vcm.initialize();

                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) vcm.getContentImageView().getLayoutParams();
                // Width and height are set to the same inline height, so the content image is
                // square and matches the text block height.
                contentParams.height = cellCal.getRssInlineHeight(uiCal, RSS_TEXT_IMAGE_LINES_IN_CELL);
                contentParams.width = cellCal.getRssInlineHeight(uiCal, RSS_TEXT_IMAGE_LINES_IN_CELL);
                vcm.getContentImageView().setLayoutParams(contentParams);
                vcm.setMaxLines(RSS_TEXT_IMAGE_LINES_IN_CELL);
            }
        }
        else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell vcm = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            factory.getMainActivity().getUiManager().setDefaultFontForView(vcm);
            vcm.initialize();
            itemView = vcm;
            itemView.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());
        }
        else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER || lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
            VerticalViewShareCell vcm = null;
            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER) {
                vcm = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(R.layout.vertical_view_share_twitter_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(vcm);
                itemView = vcm;
            }
            else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK) {
                vcm = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(R.layout.vertical_view_share_fb_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(vcm);
                itemView = vcm;
            }

            // This is always true once one of the two inflations ran; it guards the common setup
            // shared by both share variants.
            if (itemView != null) {
                vcm.initialize();
                RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                vcm.setLayoutParams(params);
                factory.getUiCalculations().setup(R.id.block_id_share_cell, itemView);
            }
        }

        VerticalUiViewHolder holder = new VerticalUiViewHolder(itemView);
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(itemView);
        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        // The view is cast to VerticalItemView whatever the line type; title and more cells are
        // used through that type.
        VerticalItemView itemHolderView = (VerticalItemView) line.getViewHolder().itemView;
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());

        // state 0: no data, 1: loading, 2: ready
        if (line.getData() != null && line.getData().getState() != 0) {
            if (line.getData().getState() == 1) {
                if (lineType == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {
                    if (itemHolderView != null) {
                        LinearLayout layout = (LinearLayout) itemHolderView.getChildAt(0);
                        int maxHeight = 0;
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            VerticalViewRssTextImageCell vcm = (VerticalViewRssTextImageCell) layout.getChildAt(i);
                            // measure(0, 0) passes an unspecified spec with size zero, letting
                            // each cell report its natural height.
                            vcm.measure(0, 0);
                            maxHeight = Math.max(vcm.getMeasuredHeight(), maxHeight);
                            // The cell is cleared only after it is measured, so the loading height
                            // reflects the content the cell showed before.
                            vcm.clearBlockData();
                        }
                        // While loading, the row takes the height of its tallest cell.
                        line.setLineHeight(maxHeight);
                    }
                }
                else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    itemHolderView.clearBlockData();

                    LogFactory.get().i("new Head Title", "new Head Title common title state load");
                    // While loading, the title is cleared first and then set up again from the
                    // line.
                    setupTitle(itemHolderView, line);
                }
                else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                    VerticalViewMoreCell vcm = (VerticalViewMoreCell) itemHolderView;
                    vcm.clearBlockData();

                    setupMoreForRss(line, vcm);
                }
            }
            else if (line.getData().getState() == 2) {
                if (lineType == BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL) {

                    // Lines with a negative data index or no channel model are skipped and keep
                    // their previous height.
                    RssChannel channel = (RssChannel) line.getData().getModel();
                    if (line.getDataIndex() >= 0 && channel != null) {
                        LinearLayout layout = (LinearLayout) itemHolderView.getChildAt(0);
                        itemHolderView.measure(0, 0);
                        // The height is the measured row plus its top and bottom margins; for
                        // example, 200 measured with 8 and 8 margins gives 216.
                        int maxHeight = itemHolderView.getMeasuredHeight() + ((RecyclerView.LayoutParams) itemHolderView.getLayoutParams()).topMargin + ((RecyclerView.LayoutParams) itemHolderView.getLayoutParams()).bottomMargin;
                        for (int i = 0; i < line.getLineStyle(); i++) {
                            int itemIndex = line.getDataIndex() + i;
                            // With data index 4, lineStyle 2 and 5 items, cell 0 shows item 4 and
                            // cell 1 (index 5) falls through to the empty branch.
                            if (itemIndex < channel.getItems().size()) {

                                RssItem rssItem = channel.getItem(itemIndex);

                                VerticalViewRssTextImageCell vcm = (VerticalViewRssTextImageCell) layout.getChildAt(i);
                                // Each image key combines the layout content, the column and the
                                // item index, so that cached images are not shared between cells.
                                String imageLogicalName = "rss_text_image_" + line.getData().getPageItem().getLayoutContent() + "_x" + i + "_y" + itemIndex;

                                // All cells in one line use the same title image key, built from
                                // the item type and the line's first data index.
                                String titleImageId = "title_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_y" + line.getDataIndex();
                                setupCell(titleImageId, vcm, imageLogicalName, rssItem, line.getLineStyle(), line.getData().getPageItem().getParsedLayoutAlign(), line);
                            }
                            else {
                                VerticalViewRssTextImageCell vcm = (VerticalViewRssTextImageCell) layout.getChildAt(i);
                                vcm.clearBlockData();
                                factory.verticalUi().setImageToNoImage(vcm.getContentImageView());
                                // The line collapses to zero height only when its first index is
                                // already past the end of the list. A partly filled last row keeps
                                // the measured height.
                                if (line.getDataIndex() >= channel.getItems().size()) {
                                    maxHeight = 0;
                                }
                            }
                        }
                        line.setLineHeight(maxHeight);
                    }
                }
                else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                    VerticalViewMoreCell moreCell = (VerticalViewMoreCell) itemHolderView;
                    setupMoreForRss(line, moreCell);
                }
                else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                    LogFactory.get().i("new Head Title", "new Head Title common title state ready");
                    setupTitle(itemHolderView, line);
                }
            }
        }
    }

    private void setupCell(String titleImageKey, VerticalViewRssTextImageCell vcm, String imageLogicalName, RssItem item, int lineStyle, int align, VerticalUiLine line) {
        // The cell keeps a reference to the line, and from it reaches the page item and the data.
        vcm.setData(line);
        vcm.setContentText(item.getTitle());

        if (item.getPubDate() != null) {
            // The parsed date is formatted with a fixed English pattern of abbreviated weekday,
            // day of month, 0–23 hour, minutes and an AM/PM marker. When no parsed date exists,
            // the raw date string is shown.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE d, H:mma", Locale.ENGLISH);
            vcm.setPubDateText(sdf.format(item.getPubDate()));
        }
        else {
            vcm.setPubDateText(item.getsPubDate());
        }

        vcm.setAnalyticsEvent(line.getData().getPageItem().getEventName());

        if (item.getImages().size() > 0) {
            // Only the first image of the item is used. With no images, all-null arguments clear
            // the image of the cell.
            RssItem.ImageInfo info = item.getImages().get(0);
            vcm.setContentImage(imageLogicalName, info.url, info.md5);
        } else {
            vcm.setContentImage(null, null, null);
        }
        vcm.setMaxLines(RSS_TEXT_IMAGE_LINES_IN_CELL);
        vcm.setContentStyle(lineStyle);
        vcm.setSource(item.getSource());
        vcm.setGuid(item.getGuid());

        vcm.setNextScreenTitle(line.getData().getPageItem().getLayoutNxtScrnTitle());
        vcm.setUrl(item.getLink());
        // Every cell loads the page item's layout image into its title image view, sized to the
        // title image cell height in pixels and cached in the titles atlas.
        getFactory().verticalUi().newLoadImage(titleImageKey, line.getData().getPageItem().getLayoutImageUrl(), line.getData().getPageItem().getLayoutImageMd5(), vcm.getTitleImageView(),
                factory.verticalUi().getTitlesMasterAtlasCache(), null, factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_title_image_cell_height));
    }

    @Override
    protected int getLineType(PageMasterItem item){
        // Every item line the superclass builds gets this type, which is the one that createHolder
        // and updateUi handle for RSS rows.
        return BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL;
    }
}
