/*
 * Builds and refreshes the vertical UI block that shows what is playing now, as one clickable cell
 * with an image. Every page item becomes a TYPE_CURRENT_MASTER line whose data,
 * CurrentPlayingBlockData, carries a station type. For type 0 the shown item is the first entry of
 * the last loaded CurrentMaster, and for type 3 it is a podcast slider item found through the
 * podcast player. createHolder builds the fixed view tree and stores the image size in a tag.
 * updateUi then reads that tree and size to clear or fill the cell as the data state changes. A
 * click sends the shown item's fields out as a local broadcast.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

public class CurrentPlayingBlockController extends BlockItemController {

    @Override
    public void initialize(BlockFactory factory, int lineClick) {
        super.initialize(factory, lineClick);
    }

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem item) {
        VereticalUiBlockData block = new CurrentPlayingBlockData(this, item);
        registerBlock(block);
        return block;
    }


    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((CurrentPlayingBlockData)data).prepare();
        // station type 3 is a podcast station
        if (podcastAppPlayer == null && ((CurrentPlayingBlockData)data).getStationType() == 3) {
            podcastAppPlayer = (NewRadioPlayer) factory.getMainActivity().getUiManager().playerOfClass(UiManager.CATEGORY_PODCAST_APP, NewRadioPlayer.class);
        }
    }

    /**
     * Returns null when no podcast player is known. Otherwise a remembered slider item wins;
     * failing that, the item is looked up in the player's slider by the id of the episode the
     * audio service is playing, and is null when nothing is playing.
     */
    private SliderMasterItem getCurrentSliderMasterItem(){

        SliderMasterItem current = null;

        if (podcastAppPlayer != null) {

            if (lastSelectedSlider == null) {

                AudioServiceController audioServiceController = factory.getMainActivity().getAudioServiceController();

                DownloadItem currentEpisode = audioServiceController.getCurrentEpisode();
                if (currentEpisode != null) {
                    current = NewRadioPlayer.getSliderItemByIdOrFirst(podcastAppPlayer.getSlider(), currentEpisode.getId());
                }
            } else {
                current = lastSelectedSlider;
            }

        }

        return current;



    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem item) {
        VereticalUiBlockData data = super.createBlockData(item);
        if (data.getLines().size() > 0) {
            data.getLines().get(0).setBlockStart(true);
        }
        return data;
    }

    /**
     * Screen width minus twice the cell padding and twice the cell margin, e.g. 1080 - (2*16 +
     * 2*8) = 1032 pixels.
     */
    public int getNearlyWidth(UiCalculations util){
        return (int)(util.getScreenWidth()  -  ( (getFactory().getUiCalculations().dimen(R.dimen.n_vertical_cell_padding) * 2)  + ( getFactory().getUiCalculations().dimen(R.dimen.vertical_ui_cells_margin)) * 2));
    }

    /**
     * Same available width split evenly over size items with integer division, e.g. 1032 / 2 =
     * 516; a size of zero throws ArithmeticException.
     */
    public int getNearlyHeight(UiCalculations util, int size){
        return (util.getScreenWidth() - ((int)util.dimen(R.dimen.n_vertical_cell_padding) * 2) - (int)getFactory().getUiCalculations().dimen(R.dimen.vertical_ui_cells_margin) * 2) / size;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int type, int lineType, int itemsCount, boolean showText) {
        int maxImageWidth = getNearlyWidth(factory.getUiCalculations());
        int maxImageHeight = getNearlyHeight(factory.getUiCalculations(), itemsCount);

        Pair<Integer, Integer> sizes = new Pair<>(maxImageWidth, maxImageHeight);

        VerticalItemView blockView = new VerticalItemView(getFactory().getContext());
        // The width and height stored here are read back in updateUi to bound the image load.
        blockView.setTag(R.id.block_view_size_id_tag, sizes);

        int margin = ((VerticalUiCellCalculation)factory.getUiCalculations().getCalculation(R.id.n_vertical_cell_id)).getMargin();

        RecyclerView.LayoutParams blockParams = factory.getLayoutManager().generateDefaultLayoutParams();
        blockParams.width = maxImageWidth;
        blockParams.height = maxImageHeight;
        // Bottom margin is half the cell margin while the top and left margins get the full value.
        blockParams.bottomMargin = margin / 2;
        blockParams.topMargin = margin;
        blockParams.leftMargin = margin;

        blockView.setLayoutParams(blockParams);
        factory.getUiCalculations().setup(R.id.block_id_cell, blockView);
        blockView.initialize();

        LinearLayout rootLayout = new LinearLayout(getFactory().getContext());
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        blockView.addView(rootLayout);

        // Inflated without a parent, so its layout params are set explicitly below before it is
        // added.
        VerticalViewCurrentPlayingCell cell = (VerticalViewCurrentPlayingCell) factory.getInflater().inflate(R.layout.curent_master_item, null);
        factory.getMainActivity().getUiManager().setDefaultFontForView(cell);
        LinearLayout.LayoutParams elementLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        elementLayoutParams.weight = 1;
        cell.setLayoutParams(elementLayoutParams);

        rootLayout.addView(cell);
        cell.initialize();
        cell.getImageView().setImageResource(R.drawable.loading);
        // Assumes the image view's parent in the inflated layout is a RelativeLayout; the image
        // height is forced to the computed block height.
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)cell.getImageView().getLayoutParams());
        params.height = maxImageHeight;
        cell.getImageView().setLayoutParams(params);

        // The item is resolved at click time, not when the cell was filled. Station type 0 uses
        // the first CurrentMaster entry only when the list is non-empty, type 3 uses the slider
        // item, and any other type leaves it null so no broadcast is sent.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerticalViewCurrentPlayingCell cell = (VerticalViewCurrentPlayingCell) v;
                if (cell.getData() != null) {
                    CurrentMasterFactory.CurrentPlayingDisplayableItem current = null;


                    int stationType = ((CurrentPlayingBlockData) cell.getData().getData()).getStationType();

                    if (0 == stationType) {
                        CurrentMaster cm = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
                        if (cm != null && cm.getSize() > 0) {
                            current = cm.getCurrentMasterItem(0);
                        }
                    } else if (3 == stationType) {
                        current = getCurrentSliderMasterItem();
                    }

                    CurrentPlayingBlockController.handlerCurrentPlayingClick(getFactory().getContext(), current);
                }
            }
        });

        VerticalUiViewHolder result = new VerticalUiViewHolder(blockView);
        result.setController(this);
        result.setAdapter(adapter);
        result.setBlockView(blockView);

        return result;
    }

    /**
     * Sends nothing for null. Otherwise the item's action type, action URL, title, description,
     * image URL and image md5 go as extras of an app-local broadcast, which only receivers
     * registered in this process get.
     */
    public static void handlerCurrentPlayingClick(Context context, CurrentMasterFactory.CurrentPlayingDisplayableItem current){
        if (current != null) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");

            intent.putExtra("action_type", current.playDisplayableGetCellAtmType());
            intent.putExtra("action_url", current.playDisplayableGetCellAtmUrl());
            intent.putExtra("line1", current.playDisplayableGetTitle());
            intent.putExtra("line2", current.playDisplayableGetDescription());
            intent.putExtra("img_url", current.playDisplayableGetCellImageUrl());
            intent.putExtra("img_md5", current.playDisplayableGetCellImageMd5());

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    /**
     * Found lazily for podcast stations (type 3) and dropped in clear.
     */
    private NewRadioPlayer podcastAppPlayer;
    private SliderMasterItem lastSelectedSlider = null;
    private boolean topSliderReady = false;

    @Override
    public void updateUi(VerticalUiLine line) {

        // Also looks up the podcast player here, because a line may reach updateUi without passing
        // through preloadData.
        if (podcastAppPlayer == null && line.getData() != null && ((CurrentPlayingBlockData)line.getData()).getStationType() == 3) {
            podcastAppPlayer = (NewRadioPlayer) factory.getMainActivity().getUiManager().playerOfClass(UiManager.CATEGORY_PODCAST_APP, NewRadioPlayer.class);
        }

        VerticalItemView blockView = line.getViewHolder().getBlockView();
        int type = BlockFactory.getLineTypeFromLocalId(line.getType());


        // state 1 is loading, state 2 is loaded
        if (line.getData() != null && line.getData().getState() != 0) {
            if (line.getData().getState() == 1) {

                // While loading, every cell loses its bound item and shows the loading drawable
                // again.
                if (type == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {
                    if (blockView != null) {
                        LinearLayout rootLayout = ((LinearLayout)blockView.getChildAt(0));

                        for(int index = 0; index < rootLayout.getChildCount(); index++) {
                            VerticalViewCurrentPlayingCell current = ((VerticalViewCurrentPlayingCell) rootLayout.getChildAt(index));
                            current.clearBlockData();
                            current.getImageView().setImageResource(R.drawable.loading);
                        }
                    }
                }

            } else if (line.getData().getState() == 2) {
                if (type == BlockFactory.LineTypes.TYPE_CURRENT_MASTER) {

                    // After loading, the item is picked with the same station type rules as the
                    // click handler, and only cell 0 is filled; with no item the cell keeps its
                    // previous content.
                    CurrentMasterFactory.CurrentPlayingDisplayableItem current = null;

                    int stationType = ((CurrentPlayingBlockData) line.getData()).getStationType();

                    if (0 == stationType) {
                        CurrentMaster cm = getFactory().getMainActivity().getCurrentPlayingManager().getLastLoaded();
                        if (cm != null) {
                            current = cm.getCurrentMasterItem(0);
                        }
                    } else if (3 == stationType) {

                        current = getCurrentSliderMasterItem();
                    }

                    if (current != null) {
                        LinearLayout rootLayout = ((LinearLayout)blockView.getChildAt(0));
                        Pair<Integer, Integer> params = (Pair<Integer, Integer>) blockView.getTag(R.id.block_view_size_id_tag);
                        VerticalViewCurrentPlayingCell cell = (VerticalViewCurrentPlayingCell) rootLayout.getChildAt(0);
                        // The image cache key is built from the image md5, so items with the same
                        // image share one key.
                        setupCell("current_playig_" + current.playDisplayableGetCellImageMd5(), cell, current, params.first, params.second, line.getLineStyle()
                                , line.getData().getPageItem(), BlockFactory.getItemTypeFromLocalId(line.getType()));
                    }

                }
            }
        }
    }


    /**
     * Binds the item and the page item's analytics event name to the cell, then loads its image
     * within the given size using the atlas chosen for the line's view style.
     */
    protected void setupCell(String imageKey, VerticalViewCurrentPlayingCell cell, CurrentMasterFactory.CurrentPlayingDisplayableItem current, int maxWidth, int maxHeight, int viewStyle, PageMasterItem item, int type) {
        cell.setDisplayableItem(current);
        cell.setAnalyticsEvent(item.getEventName());
        getFactory().verticalUi().checkAndLoadImage(imageKey, current.playDisplayableGetCellImageUrl(), current.playDisplayableGetCellImageMd5(), cell.getImageView(), factory.verticalUi().getAtlasForViewStyle(viewStyle) , maxWidth, maxHeight, true);
    }

    @Override
    protected int getLineType(PageMasterItem item) {
        // Every page item handled here maps to this single line type.
        return BlockFactory.LineTypes.TYPE_CURRENT_MASTER;
    }

    @Override
    public void clear() {
        super.clear();
        podcastAppPlayer = null;
        lastSelectedSlider = null;
    }
}
