/*
 * A block controller for playlist blocks. createBlockData takes the item lines built by the base
 * class and adds an optional header: a share cell for Facebook or Twitter share layouts, or
 * otherwise a title cell when a title or title image exists. It sets line heights, marks the first
 * line as the block start and appends a "more" line when more URLs exist. createHolder builds the
 * view for each line type. updateUi fills or clears that view according to the block data state: 0
 * leaves it alone, 1 clears it, 2 binds items from the CommonCellMaster model. preloadData starts
 * the block's polling.
 */
package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.TypedUiCalculation;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.axhive.logging.LogFactory;

public class PlaylistBlockController extends BlockItemController {

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        PlaylistBlockData blockData = new PlaylistBlockData(this, pageItem);
        // The new data is registered with this controller before it is returned.
        registerBlock(blockData);
        return blockData;
    }

    @Override
    public void preloadData(VereticalUiBlockData uiBlockData) {
        // Polling starts here, at preload, rather than at creation.
        PlaylistBlockData blockData = (PlaylistBlockData) uiBlockData;
        blockData.startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageMasterItem) {
        // The base call creates the data and its item lines; the code below only adds header,
        // height and "more" lines around them.
        VereticalUiBlockData blockData = super.createBlockData(pageMasterItem);

        boolean isCreated = false;
        String title = pageMasterItem.getLayoutTitle();
        String titleImgUrl = pageMasterItem.getLayoutTitleImageUrl();

        // typeId is packed, together with a line type, into the local id of each extra line added
        // here.
        int typeId = factory.getContentBlockTypeByName(pageMasterItem.getLayoutContent());

        VerticalUiLine titleLine=null;

        if (pageMasterItem.isLayoutShare()){

            int shareType = BlockFactory.LayoutContentTypes.fromString(
                    pageMasterItem.getLayoutContentType());

            // Only these two share types produce a share line. Any other share type falls through
            // to the title check below.
            if (shareType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK ||
                shareType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_TWITTER) {

                titleLine = new VerticalUiLine();
                titleLine.setController(this);
                titleLine.setData(blockData);
                titleLine.setLineStyle(1);

                int shareId;
                if (shareType == BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK) {
                    shareId = BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK;
                } else {
                    shareId = BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
                }

                // The share line type is encoded with style 1 and typeId, so the adapter later
                // routes it back to createHolder with a share line type.
                titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), typeId, shareId));
                int height = getFactory().getUiCalculations().get(R.id.block_id_share_cell, CalculationTypes.Height);
                titleLine.setLineHeight(height);
                isCreated = true;

            }
        }

        // A share line suppresses the title line. For example, a Facebook share layout that also
        // has a title gets only the share cell.
        if (!isCreated && (!TextUtils.isEmpty(title)|| !TextUtils.isEmpty(titleImgUrl))) {
            titleLine = new VerticalUiLine();
            titleLine.setController(this);
            titleLine.setData(blockData);
            titleLine.setLineStyle(1);
            titleLine.setType(BlockFactory.getLocalId(true, titleLine.getLineStyle(), typeId, BlockFactory.LineTypes.TYPE_COMMON_TITLE));

            // The title height comes from the cached value of the title calculation, while the
            // share and "more" heights use get().
            int height = ((TypedUiCalculation) factory.getUiCalculations().getCalculation(R.id.block_id_title_cell)).getCached(CalculationTypes.Height);
            titleLine.setLineHeight(height);

        }

        boolean haveLines = false;
        // Header and "more" lines are added only when the base produced item lines. A block with
        // no items stays empty, and any header built above is dropped.
        if (blockData.getLines().size() > 0) {

            // Calculate the actual height of lines, which contain texts
            if (pageMasterItem.getLayoutDisplayText() == 1) {
                UiCalculations calc = factory.getUiCalculations();
                VerticalUiCellCalculation verticalUiCellCalculation = (VerticalUiCellCalculation) calc.getCalculation(R.id.n_vertical_cell_id);
                for (VerticalUiLine line : blockData.getLines()) {
                    int itemHeight = verticalUiCellCalculation.calculateLineItemHeight(calc, line.getLineStyle(), PLAYLIST_LINES_IN_CELL);
                    line.setLineHeight(itemHeight);
                }
            }
            if (titleLine!=null){
                // Inserted at index 0, ahead of the item lines.
                blockData.getLines().add(0, titleLine);
            }
            haveLines = true;
        }

        // Set 'block start' flag on the first line
        if (blockData.getLines().size() > 0) {
            // The flag lands on the header if one was inserted, otherwise on the first item line.
            blockData.getLines().get(0).setBlockStart(true);
        }
        // Add more cell if needed
        if (haveLines) {
            boolean hasMoreUrl = !TextUtils.isEmpty(pageMasterItem.getLayoutMoreUrl());

            // Either a single more URL or a non-empty list of more URLs is enough.
            if (hasMoreUrl || pageMasterItem.getLayoutMoreUrls().size() > 0) {
                VerticalUiLine moreLine = new VerticalUiLine();
                moreLine.setController(this);
                moreLine.setData(blockData);
                moreLine.setLineStyle(1);
                moreLine.setType(BlockFactory.getLocalId(true, moreLine.getLineStyle(), typeId, BlockFactory.LineTypes.TYPE_COMMON_MORE));

                int height = getFactory().getUiCalculations().get(R.id.block_id_more_cell, CalculationTypes.Height);
                moreLine.setLineHeight(height);
                // Appended after all item lines, so it is always the block's last line.
                blockData.getLines().add(moreLine);
            }
        }
        return blockData;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int type, int lineType, int itemsCount, boolean showText) {
        final VerticalItemView blockView;
        if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
            VerticalViewMoreCell moreCell = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
            blockView = moreCell;
            factory.getMainActivity().getUiManager().setDefaultFontForView(blockView);
            moreCell.initialize();

            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            moreCell.setLayoutParams(params);

            // Starts with an empty next-screen title; setupMore fills the cell when the line is
            // bound.
            moreCell.setNextScreenTitle("");
            //set calculations
            factory.getUiCalculations().setup(R.id.block_id_more_cell, blockView);
        } else if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
            UiCalculations uiCalculations = factory.getUiCalculations();
            VerticalUiCellCalculation calc = (VerticalUiCellCalculation) uiCalculations.getCalculation(R.id.n_vertical_cell_id);

            blockView = new VerticalItemView(getFactory().getContext());
            int imageSize = calc.getImageSize(uiCalculations, itemsCount);
            // The image size is stored as a width/height pair tag; updateUi reads it back to size
            // image loads.
            blockView.setTag(R.id.block_view_size_id_tag, new Pair<>(imageSize, imageSize));
            int titleHeight = (int) factory.getUiCalculations().dimen(R.dimen.n_vertical_title_image_cell_height);
            RecyclerView.LayoutParams lp = factory.getLayoutManager().generateDefaultLayoutParams();
            // The row's layout params come from the cell calculation, using the item count, the
            // lines per cell and the title height.
            lp = calc.setupLineItem(uiCalculations, itemsCount, PLAYLIST_LINES_IN_CELL, titleHeight, lp);
            blockView.setLayoutParams(lp);
            blockView.initialize();

            // Items go into a single horizontal row added as child 0; updateUi finds it with
            // getChildAt(0).
            LinearLayout itemsView = new LinearLayout(getFactory().getContext());
            itemsView.setOrientation(LinearLayout.HORIZONTAL);
            blockView.addView(itemsView);

            // The body height of each cell is derived from the title height, the image size and
            // PLAYLIST_LINES_IN_CELL.
            int cellBodyHeight = calc.getItemHeight(uiCalculations, titleHeight, imageSize, PLAYLIST_LINES_IN_CELL);

            // Creates itemsCount cells, each imageSize wide and cellBodyHeight tall, with a square
            // imageSize image.
            for (int i = 0; i < itemsCount; i++) {

                VerticalViewPlaylistCell container = (VerticalViewPlaylistCell) factory.getInflater().inflate(
                        R.layout.vertical_view_playlist_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(container);
                LinearLayout.LayoutParams paramsCell = new LinearLayout.LayoutParams(imageSize, cellBodyHeight);
                paramsCell = calc.setupCellView(paramsCell);
                container.setLayoutParams(paramsCell);

                itemsView.addView(container);
                container.initialize();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getImageView().getLayoutParams();
                layoutParams.height = imageSize;
                layoutParams.width = imageSize;
                container.getImageView().setLayoutParams(layoutParams);
                container.setMaxTextViewLines(PLAYLIST_LINES_IN_CELL);
            }
        } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell header = (VerticalViewTitleCell) factory.getInflater().inflate(
                    R.layout.vertical_view_title, null);
            blockView = header;
            factory.getMainActivity().getUiManager().setDefaultFontForView(blockView);
            blockView.initialize();
            blockView.setLayoutParams(factory.getLayoutManager().generateDefaultLayoutParams());
        } else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER ||lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK){

            if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER){
                VerticalViewShareWithTwitterCell shareCell = (VerticalViewShareWithTwitterCell) factory.getInflater().inflate(
                        R.layout.vertical_view_share_twitter_cell, null);
                blockView = shareCell;
                factory.getMainActivity().getUiManager().setDefaultFontForView(blockView);
            }else if (lineType == BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK){
                VerticalViewShareWithFacebookCell shareCell = (VerticalViewShareWithFacebookCell) factory.getInflater().inflate(
                        R.layout.vertical_view_share_fb_cell, null);
                blockView = shareCell;
                factory.getMainActivity().getUiManager().setDefaultFontForView(blockView);
            }else{
                blockView = null;
            }

            if (blockView != null){
                ((VerticalViewShareCell) blockView).initialize();
                RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                blockView.setLayoutParams(params);
                // Share views are passed to the calculation under block_id_share_cell, whose
                // height createBlockData reads.
                factory.getUiCalculations().setup(R.id.block_id_share_cell, blockView);
            }

        } else {
            blockView = null;
        }

        VerticalUiViewHolder viewHolder = new VerticalUiViewHolder(blockView);
        viewHolder.setController(this);
        viewHolder.setAdapter(adapter);
        viewHolder.setBlockView(blockView);

        return viewHolder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView blockView = line.getViewHolder().getBlockView();
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());
        LogFactory.get().i("new Head Title", "new Head Title update playlist line");
        // With no data, or data still in state 0, the view is left as it was.
        if (line.getData() == null || line.getData().getState() == 0) {
            return;
        }
        // State 1 clears playlist cells and the title, while a "more" line is still set up.
        if (line.getData().getState() == 1) {
            if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
                if (blockView != null) {
                    LinearLayout itemsView = (LinearLayout) blockView.getChildAt(0);
                    for (int i = 0; i < itemsView.getChildCount(); i++) {
                        VerticalViewPlaylistCell container = (VerticalViewPlaylistCell) itemsView.getChildAt(i);
                        container.clearBlockData();
                    }
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                blockView.clearBlockData();
            }else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                setupMore(line, (VerticalViewMoreCell)blockView);
            }
        } else if (line.getData().getState() == 2) {
            if (lineType == BlockFactory.LineTypes.TYPE_PLAYLIST_CELL) {
                VereticalUiBlockData data = line.getData();
                CommonCellMaster master = (CommonCellMaster) data.getModel();
                // A negative data index or a missing model binds nothing.
                if (line.getDataIndex() < 0 || master == null) return;

                LinearLayout itemsView  = (LinearLayout) blockView.getChildAt(0);

                Pair<Integer, Integer> sizeInfo = (Pair<Integer, Integer>) blockView.getTag(R.id.block_view_size_id_tag);

                // Binds lineStyle cells from consecutive model items. For example, dataIndex 6
                // with style 3 reads items 6, 7 and 8.
                for (int i=0; i< line.getLineStyle(); i++) {
                    CommonCellItem item = master.getItem(line.getDataIndex() + i);
                    VerticalViewPlaylistCell container = (VerticalViewPlaylistCell)  itemsView.getChildAt(i);

                    if(item != null) {
                        container.setVisibility(View.VISIBLE);
                        // For example, item type 5 with i=1 and dataIndex 6 gives
                        // "playlist_5_x1_y6" and "title_5_y6". The title id is shared by the whole
                        // row.
                        String cellId = "playlist_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_x" + i + "_y" + line.getDataIndex();
                        String cellIdTitle = "title_" + BlockFactory.getItemTypeFromLocalId(line.getType()) + "_y" + line.getDataIndex();
                        setupCell(cellIdTitle, cellId, container, item, sizeInfo.first, sizeInfo.second,
                                line.getLineStyle(),data.getPageItem(),
                                BlockFactory.getItemTypeFromLocalId(line.getType()));

                    } else {
                        // A null item clears its cell and makes it INVISIBLE, so the cell keeps
                        // its space in the row.
                        container.clearBlockData();
                        container.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_MORE) {
                setupMore(line, (VerticalViewMoreCell)blockView);
            } else if (lineType == BlockFactory.LineTypes.TYPE_COMMON_TITLE) {
                LogFactory.get().i("new Head Title", "new Head Title playlist common title");
                setupTitle(blockView, line);
            }
        }
    }

    protected void setupCell(String idTitle, String id, VerticalViewPlaylistCell container, CommonCellItem item,  int imgWidth, int imgHeight,
                                int atlasStyle, PageMasterItem pageItem, int layoutConentType) {

        // With an empty cell title, the cell text serves as both title and next-screen title, and
        // the subtitle is blanked.
        if(TextUtils.isEmpty(item.getCellTitle())) {
            container.setTitleText(item.getCellText());
            container.setNextScreenTitle(item.getCellText());
            container.setSubtitleText("");
        } else {
            container.setTitleText(item.getCellTitle());
            container.setNextScreenTitle(item.getCellTitle());
            container.setSubtitleText(item.getCellSubtitle());
        }
        // The display-text flag at 0 clears the text after it was set, while the url and image
        // fields are still filled below.
        if(pageItem.getLayoutDisplayText() == 0){
            container.clearText();
        }
        container.setLinesInTitle(PLAYLIST_LINES_FOR_TITLE);
        container.setLinesInSubtitle(PLAYLIST_LINES_FOR_SUBTITLE);
        container.setMaxTextViewLines(PLAYLIST_LINES_IN_CELL);
        container.setUrl(item.getCellAtnUrl());
        container.setDestType(item.getCellAtnDest());
        container.setContentType(layoutConentType);
        container.setImgUrl(item.getCellImg());
        container.setImgMd5(item.getCellImgMd5());
        container.setAnalyticsEvent(pageItem.getEventName());

        // Loads the block's layout title image into each cell's title image view under the
        // row-shared id, with no placeholder.
        getFactory().verticalUi().newLoadImage(idTitle, pageItem.getLayoutImageUrl(), pageItem.getLayoutImageMd5(),
                container.getTitleImageView(),
                factory.verticalUi().getTitlesMasterAtlasCache(),
                null, // no placeholder
                factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_title_image_cell_height));

        // The cell image goes through the atlas chosen by the line style and is sized from the
        // width/height pair stored by createHolder.
        getFactory().verticalUi().checkAndLoadImage(id, item.getCellImg(), item.getCellImgMd5(), container.getImageView(),
                factory.verticalUi().getAtlasForViewStyle(atlasStyle), imgWidth, imgHeight, true);
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        // Every item line of this block uses the playlist cell line type.
        return BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
    }
}
