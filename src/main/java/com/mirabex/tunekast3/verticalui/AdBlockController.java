/*
 * Drives rows of advertisement cells in the vertical list: for each page item it builds an
 * AdBlockData whose polling supplies an AdCellMaster model, and one VerticalUiLine per entry of
 * the parsed layout style, each carrying an int array of per-column request states in its tag.
 * createHolder builds a row view with one VerticalViewAdCell per column. Once the model is loaded,
 * updateUi requests ads for columns marked not requested or refresh, shows either loading images
 * or loaded ads, and resizes the row. Load callbacks write success or failure back into the same
 * state array, and the controller-wide heightFound flag ties the sizing in updateUi to those
 * requests.
 */
package com.mirabex.tunekast3.verticalui;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.mirabex.tunekast3.verticalui.BlockFactory.LineTypes;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class AdBlockController extends BlockItemController{

    private boolean noVisibleAdCells = false;
    /**
     * Shared by every line this controller updates. It is set when a computed height came out
     * below a line's default, so the next pass applies computed heights directly. Each new ad
     * request and each load callback clears it again.
     */
    private boolean heightFound = false;

    /**
     * Line most recently passed to updateUi; showAd reads its holder, so only that one line is
     * reached there.
     */
    private VerticalUiLine verticalUiLine;
    /**
     * Returned by getLogger so AdBlockData's adapters log through it; it stays null until
     * initialize has run.
     */
    private AdLoggerHelper logger;

    @Override
    public void initialize(BlockFactory factory, int blockLocalId) {
        super.initialize(factory, blockLocalId);
        logger = new AdLoggerHelper(AdBlockController.class);
    }

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        AdBlockData ret = new AdBlockData(this, pageItem);
        registerBlock(ret);
        return ret;
    }

    @Override
    public void preloadData(VereticalUiBlockData data) {
        AdBlockData adData =(AdBlockData) data;
        adData.startPolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem){
        VereticalUiBlockData ret = newBlockDataData(pageItem);
        ret.pageItem = pageItem;
        // Running offset into the model's item list: each line starts where the previous line's
        // columns end, so layout style {2, 1, 3} gives the lines data indexes 0, 2 and 3.
        int dataIndex = 0;
        for (int layoutCell = 0; layoutCell < pageItem.getParsedLayoutStyle().length; layoutCell++){
            VerticalUiLine line = new VerticalUiLine();
            line.setController(this);
            line.setData(ret);
            line.setViewHolder(null);
            // The layout style entry is this line's column count; entries must be positive, since
            // each is used as a divisor below.
            int lineStyle = pageItem.getParsedLayoutStyle()[layoutCell];
            line.setLineStyle(lineStyle);
            line.setDataIndex(dataIndex);
            int contentBlockType = factory.getContentBlockTypeByName(pageItem.getLayoutContent());
            // The local id combines this line's style, the block's content type and TYPE_AD_CELL;
            // updateUi recovers the line type from it with getLineTypeFromLocalId.
            int lineType = BlockFactory.getLocalId(true, pageItem.getParsedLayoutStyle()[layoutCell], contentBlockType, this.getLineType(pageItem));
            line.setType(lineType);
            dataIndex+=line.getLineStyle();
            // The default height is a square cell: a 1080 px screen with 2 columns gives 540, and
            // updateUi later compares its computed height against this value.
            line.setLineHeight(factory.getUiCalculations().getScreenWidth() / line.getLineStyle());

            // One request state per column. All start as AD_NOT_REQUESTED, so the first updateUi
            // in state 2 requests every column. AdBlockData.markAllAsNotLoaded and the onAdLoaded
            // callback rewrite entries in this same array.
            int[] columnsRequestState = new int[lineStyle];
            for(int i=0; i<lineStyle; i++){
                columnsRequestState[i] = AdBlockData.AD_NOT_REQUESTED;
            }
            line.tag = columnsRequestState;

            int lineHeight = factory.getUiCalculations().getScreenWidth()/lineStyle;
            line.setLineHeight(lineHeight);

            ret.lines.add(line);
        }

        // Only the first line of the block is flagged as its start.
        if (ret.getLines().size() > 0) {
            ret.getLines().get(0).setBlockStart(true);
        }

        return ret;
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return LineTypes.TYPE_AD_CELL;
    }

    /**
     * Builds the holder for one ad row; for any line type other than TYPE_AD_CELL the holder wraps
     * a null view.
     */
    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int viewType, int lineType, int columns, boolean showText) {
        VerticalUiViewHolder ret;
        VerticalItemView mainView = null;
        if (lineType == LineTypes.TYPE_AD_CELL){
            UiCalculations uiCalc = getFactory().getUiCalculations();
            // Row height is a square cell plus room for the advertisement label and its bottom
            // margin. For example, 1080 px over 3 columns gives 360, plus those two dimensions.
            int height = uiCalc.getScreenWidth() / columns + uiCalc.dimenInPixels(R.dimen.n_vertical_ui_advertisement_text_size)
                            + uiCalc.dimenInPixels(R.dimen.n_vertical_ui_advertisement_bottom_margin);
            int width = uiCalc.getScreenWidth() / columns;
            int margin = ((VerticalUiCellCalculation) uiCalc.getCalculation(R.id.n_vertical_cell_id)).getMargin();
            Pair<Integer,Integer> size = new Pair<Integer,Integer>(width, height);
            mainView = new VerticalItemView(this.getFactory().getContext());
            mainView.setTag(R.id.block_view_size_id_tag, size);
            mainView.setBackgroundColor(0xFFFFFFFF);
            RecyclerView.LayoutParams layoutParams = this.factory.getLayoutManager().generateDefaultLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = height;
            // Left, right and bottom use the full cell margin, and the top uses half of it.
            layoutParams.setMargins(margin, margin/2, margin, margin);
            mainView.setLayoutParams(layoutParams);
            mainView.initialize();
            VerticalViewAdCell cell;
            // The horizontal row must be mainView's first child: updateUi, hideAd and showAd all
            // fetch it with getChildAt(0) and cast each of its children to VerticalViewAdCell.
            LinearLayout row = new LinearLayout(this.getFactory().getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            mainView.addView(row);
            for(int i = 0; i< columns; i++) {
                cell = (VerticalViewAdCell) factory.getInflater().inflate(R.layout.vertical_view_ad_cell, null);
                factory.getMainActivity().getUiManager().setDefaultFontForView(cell);
                // The position tag is how the onAdLoaded callback in setupAndRequestAd finds which
                // entry of the line's state array to update.
                cell.setTag(R.id.block_view_cell_position_id_tag, i);
                LinearLayout.LayoutParams cellLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Equal weights give every column the same share of the row width.
                cellLP.weight = 1;
                cell.setLayoutParams(cellLP);
                cell.setAdRequestController(factory.getRequestController());
                row.addView(cell);
                cell.initialize();
            }
        }
        ret = new VerticalUiViewHolder(mainView);
        ret.setController(this);
        ret.setAdapter(adapter);
        ret.setBlockView(mainView);
        return ret;
    }

    /**
     * Runs per bound line. What it does depends on the block data's state, and only state 2 starts
     * ad requests and resizes the row.
     */
    @Override
    public void updateUi(VerticalUiLine line) {
        verticalUiLine = line;
        VerticalItemView blockView = line.getViewHolder().getBlockView();
        // Recovered from the local id built in createBlockData.
        int lineType = BlockFactory.getLineTypeFromLocalId(line.getType());
        // block states: 0 - not started, 1 - polling started, 2 - model loaded
        if (line.getData() == null || line.getData().getState() == 0) {
            return;
        } else {
            // Polling has started but no model has arrived. Each cell shows its ad if its wrapper
            // is tagged as having one; otherwise it shows the loading image, with the separator
            // sized to that image's width.
            if (line.getData().getState() == 1) {
                LinearLayout row;
                if (lineType == LineTypes.TYPE_AD_CELL && blockView != null){
                    row = (LinearLayout) blockView.getChildAt(0);
                    for(int i=0; i<row.getChildCount(); i++) {
                        VerticalViewAdCell adCell = (VerticalViewAdCell) row.getChildAt(i);
                        adCell.getAdParentView().setVisibility(View.VISIBLE);
                        Boolean hasAdToShow = null;
                            if (adCell.getAdWrapper() != null) {
                                hasAdToShow = (Boolean)adCell.getAdWrapper().getTag(R.id.ad_banner_has_ad_to_show);
                            }
                        if (hasAdToShow != null && hasAdToShow) {
                            adCell.getAdLoadingImage().setVisibility(View.GONE);
                        } else {
                            adCell.getAdLoadingImage().setVisibility(View.VISIBLE);
                            factory.verticalUi().refreshImageBackground(adCell.getAdLoadingImage());
                            ViewGroup.LayoutParams lp = adCell.getVerticalViewAdSeparator().getLayoutParams();
                            // The width is taken as is here, 0 if the image has not been laid out
                            // yet; the clamping to screen width happens only in
                            // displayLoadingRequestAd.
                            lp.width = adCell.getAdLoadingImage().getWidth();
                            LogFactory.get().i("SeparatorWidthTest", "updateui width = " + lp.width);
                            adCell.getVerticalViewAdSeparator().setLayoutParams(lp);
                        }
                    }
                }
            } else if (line.getData().getState() == 2) {
                LinearLayout row;
                if (lineType == LineTypes.TYPE_AD_CELL){
                    Object model = line.getData().getModel();
                    if (model != null){
                        AdCellMaster modelObject = (AdCellMaster) model;
                        // Holds the greatest height among cells in AD_LOAD_SUCCESS; it stays -1
                        // when no column has loaded.
                        int minCellHeight = -1;

                        int positionStart = 0;
                        int[] columnsRequestState = (int[]) line.tag;
                        AdCellItem item = null;
                        row = (LinearLayout) blockView.getChildAt(0);
                        // Column i shows model item dataIndex + i; for the second line of style
                        // {2, 1, 3}, column 0 uses item 2.
                        positionStart = line.getDataIndex();
                        if (columnsRequestState != null && columnsRequestState.length > 0) {
                            // Iterates up to the line style, so the holder's row must have at
                            // least that many cells.
                            for(int i=0; i<line.getLineStyle(); i++) {
                                VerticalViewAdCell adCell = (VerticalViewAdCell) row.getChildAt(i);
                                // Binding the line to the cell lets the load callback reach this
                                // line's state array through cell.getData().tag.
                                adCell.setData(line);
                                item = modelObject.getItem(positionStart+i);
                                switch(columnsRequestState[i]) {
                                    case AdBlockData.AD_LOADING:
                                        displayLoadingRequestAd(adCell);
                                        break;
                                    case AdBlockData.AD_LOAD_SUCCESS:
                                        displayAd(adCell);
                                        int cellHeight = adCell.getViewHeight();
                                        if (cellHeight > minCellHeight) {
                                            minCellHeight = cellHeight;
                                        }
                                        adCell.centerAdByWidth();
                                        break;
                                    case AdBlockData.AD_LOAD_FAIL:
                                        displayLoadingRequestAd(adCell);
                                        break;
                                    // Not requested and refresh both start a request and move the
                                    // column to AD_LOADING at once, so another updateUi before the
                                    // callback shows the placeholder instead of requesting again.
                                    case AdBlockData.AD_NOT_REQUESTED:
                                        setupAndRequestAd(adCell, item, "setup-view-state:not requested");
                                        columnsRequestState[i] = AdBlockData.AD_LOADING;
                                        displayLoadingRequestAd(adCell);
                                        break;
                                    case AdBlockData.AD_REFRESH:
                                        setupAndRequestAd(adCell, item, "setup-view-state:refrash");
                                        columnsRequestState[i] = AdBlockData.AD_LOADING;
                                        displayLoadingRequestAd(adCell);
                                        break;
                                    default:
                                        displayLoadingRequestAd(adCell);
                                }

                                adCell.setViewJsutCreated(false);
                            }
                        }
                        // With at least one loaded ad, the row height is the tallest cell plus the
                        // cell margin, the label size and the bottom margin.
                        if (minCellHeight > 0) {
                            int lineHeight = minCellHeight + factory.getUiCalculations().dimenInPixels(R.dimen.vertical_ui_cells_margin)
                                    + factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_ui_advertisement_text_size)
                                    + factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_ui_advertisement_bottom_margin);
                            // heightFound means an earlier pass kept the default height, so this
                            // pass applies the computed height even when it is smaller. For
                            // example, with default 540 and computed 310, the first pass keeps 540
                            // and sets the flag, and the next pass shrinks the row to 310.
                            if (heightFound) {
                                ViewGroup.LayoutParams lp = blockView.getLayoutParams();
                                lp.height = lineHeight;
                                blockView.setLayoutParams(lp);
                                line.setLineHeight(lineHeight);
                            } else {
                                int defTempHeight = line.getLineHeight();
                                if (lineHeight < defTempHeight) {
                                    heightFound = true;
                                    ViewGroup.LayoutParams lp = blockView.getLayoutParams();
                                    lp.height = defTempHeight;
                                    blockView.setLayoutParams(lp);
                                    line.setLineHeight(defTempHeight);
                                } else {
                                    // Heights at or above the default get an extra 20 px and leave
                                    // heightFound false. Each pass recomputes from the cell
                                    // heights, so the 20 px does not accumulate: a computed 600
                                    // gives 620 every time.
                                    lineHeight = lineHeight + 20;
                                    ViewGroup.LayoutParams lp = blockView.getLayoutParams();
                                    lp.height = lineHeight;
                                    blockView.setLayoutParams(lp);
                                    line.setLineHeight(lineHeight);
                                }
                            }

                        } else {
                            // With no loaded ad, the estimate is a square the width of the screen
                            // minus two default margins (1080 px with 16 px margins gives 1048),
                            // plus cell margin, label and bottom margin. It is then compared with
                            // the line's current height as above.
                            int cellParentMargin = factory.getUiCalculations().dimenInPixels(R.dimen.vertical_ui_cells_margin);
                            int screenWidthPixel = factory.getUiCalculations().getScreenWidth() - 2*factory.getUiCalculations().dimenInPixels(R.dimen.default_margin);
                            int lineHeight =  screenWidthPixel + cellParentMargin + factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_ui_advertisement_text_size)
                                    + factory.getUiCalculations().dimenInPixels(R.dimen.n_vertical_ui_advertisement_bottom_margin);
                            int defTempHeight = line.getLineHeight();
                            if (lineHeight < defTempHeight) {
                                heightFound = true;
                                ViewGroup.LayoutParams lp = blockView.getLayoutParams();
                                lp.height = defTempHeight;
                                blockView.setLayoutParams(lp);
                                line.setLineHeight(defTempHeight);
                            } else {
                                lineHeight = lineHeight + 20;
                                ViewGroup.LayoutParams lp = blockView.getLayoutParams();
                                lp.height = lineHeight;
                                blockView.setLayoutParams(lp);
                                line.setLineHeight(lineHeight);
                            }
                        }
                        if (noVisibleAdCells) {
                            noVisibleAdCells = false;
                        }


                    }

                }
            }
        }
    }

    /**
     * Strips banners from every line of every block in dataMap that has a bound view. Each wrapper
     * is marked as having no ad, and the cell reverts to its loading image. Cells without a
     * wrapper are left untouched.
     */
    @Override
    public void hideAd() {
        super.hideAd();
        for (VereticalUiBlockData data : dataMap.values()) {
            for (VerticalUiLine uiLine : data.getLines()) {
                if (uiLine.getViewHolder() == null) {
                    continue;
                }
                VerticalItemView blockView = uiLine.getViewHolder().getBlockView();
                if (blockView != null) {
                    LinearLayout row = (LinearLayout) blockView.getChildAt(0);
                    for (int i = 0; i < row.getChildCount(); i++) {
                        VerticalViewAdCell adCell = (VerticalViewAdCell) row.getChildAt(i);
                        if (adCell.getAdWrapper() != null) {
                            adCell.getAdWrapper().removeBanner();
                            adCell.getAdWrapper().setTag(R.id.ad_banner_has_ad_to_show, false);
                            displayLoadingRequestAd(adCell);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showAd() {
        super.showAd();
        if (verticalUiLine != null) {
            VerticalItemView blockView = verticalUiLine.getViewHolder().getBlockView();
            if (blockView != null) {
                LinearLayout row = (LinearLayout) blockView.getChildAt(0);
                for (int i = 0; i < row.getChildCount(); i++) {
                    VerticalViewAdCell adCell = (VerticalViewAdCell) row.getChildAt(i);
                }
            }
        }
    }


    /**
     * Used when a column reaches AD_LOAD_SUCCESS, either in updateUi or straight from the load
     * callback.
     */
    private void displayAd(VerticalViewAdCell cell) {
        cell.getAdParentView().setVisibility(View.VISIBLE);
        cell.getAdLoadingImage().setVisibility(View.GONE);
    }

    private void hideAd(VerticalViewAdCell cell) {
        cell.getAdLoadingImage().setVisibility(View.GONE);
    }

    private void displayLoadingRequestAd(VerticalViewAdCell cellView) {
        cellView.getAdParentView().setVisibility(View.VISIBLE);
        // The has-ad tag is read only when the wrapper already holds an ad view; otherwise
        // hasAdToShow stays null and the placeholder is shown.
        Boolean hasAdToShow = null;
        if (cellView.getAdWrapper() != null) {
            if (cellView.getAdWrapper().getAdView() != null) {
                hasAdToShow = (Boolean) cellView.getAdWrapper().getTag(R.id.ad_banner_has_ad_to_show);
            }
        }
        LogFactory.get().i("AdBlockController", "hasAdToShow = " + hasAdToShow);

        if (hasAdToShow != null && hasAdToShow) {
            cellView.getAdLoadingImage().setVisibility(View.GONE);
        } else {
            cellView.getAdLoadingImage().setVisibility(View.VISIBLE);

            // The placeholder is drawn from the current master atlas cache, and the callback sizes
            // the separator once the image is set.
            factory.verticalUi().setImageNoCover(
                    factory.verticalUi().getCurrentMasterAtlasCache(),
                    cellView.getAdLoadingImage(),
                    new Runnable() {
                        @Override
                        public void run() {
                            synchronized (cellView.getAdLoadingImage()) {
                                // Resizes only if the placeholder is still visible, since
                                // displayAd may have hidden it in the meantime.
                                if (cellView.getAdLoadingImage().getVisibility() == View.VISIBLE) {
                                    ViewGroup.LayoutParams lp = cellView.getVerticalViewAdSeparator().getLayoutParams();
                                    int screenWidthPxel = factory.getUiCalculations().getScreenWidth() - 2 * factory.getUiCalculations().dimenInPixels(R.dimen.default_margin);
                                    // The width falls back to the screen width minus two default
                                    // margins when the image has no width yet or is wider than
                                    // that. With 1080 px and 16 px margins, a 0 or 1200 px image
                                    // gives 1048, and a 600 px image gives 600.
                                    if (cellView.getAdLoadingImage().getWidth() == 0 || cellView.getAdLoadingImage().getWidth() > screenWidthPxel) {
                                        lp.width = screenWidthPxel;
                                    } else {
                                        lp.width = cellView.getAdLoadingImage().getWidth();
                                    }

                                    LogFactory.get().i("SeparatorWidthTest", "onLoadingRequestAd drawable width = " + lp.width);
                                    cellView.getVerticalViewAdSeparator().setLayoutParams(lp);
                                }
                            }
                        }
                    });
        }
    }



    /**
     * Assigns the model item to the cell, installs the load callback, then requests the ad. The
     * callback only records the column's outcome; the row is resized on the next updateUi.
     */
    private void setupAndRequestAd(VerticalViewAdCell cell, AdCellItem item, String tag) {
        cell.setAdCellItem(item);
        if (cell.getAdWrapper() != null) {
            cell.getAdWrapper().notifyAddedToListView();
        }
        cell.setOnAdLoaded(new RunnableWithParams<VerticalViewAdCell>() {
            @Override
            public void run() {
                VerticalViewAdCell cell = getParam();
                // Any block_view_cell_ad_sync_tag value on the cell is cleared once the load
                // finishes.
                Boolean obj = (Boolean) cell.getTag(R.id.block_view_cell_ad_sync_tag);
                if (obj != null) {
                    cell.setTag(R.id.block_view_cell_ad_sync_tag, null);
                }
                Object vCellPositionObj = cell.getTag(R.id.block_view_cell_position_id_tag);
                // The cell's data is the line bound in updateUi, so stateData is that line's
                // per-column array, and the position tag set in createHolder indexes it.
                int[] stateData = (int[]) cell.getData().tag;
                if (vCellPositionObj != null && stateData != null) {
                    int vCellPosition = (Integer) vCellPositionObj;
                    if (cell.isAdLoaded()) {
                        stateData[vCellPosition] = AdBlockData.AD_LOAD_SUCCESS;
                        displayAd(cell);
                    } else {
                        // A failure only records AD_LOAD_FAIL; updateUi then keeps showing the
                        // loading placeholder for that column.
                        stateData[vCellPosition] = AdBlockData.AD_LOAD_FAIL;
                    }
                }
                // Clearing heightFound makes the next updateUi recompute the row height from the
                // new cell sizes.
                heightFound = false;
            }
        });
        // Also cleared before the request, so the next pass re-evaluates the height against the
        // line's default.
        heightFound = false;
        cell.requestAd(false);
    }

    public AdLoggerHelper getLogger() {
        return logger;
    }
}
