/*
 * Drives the carousel blocks of the feed. Each carousel line is one row of cells built in
 * createHolder, with square images sized to share the screen width; updateUi fills each cell from
 * the block's slider master, starting at the block's current index. One delayed runnable on the
 * factory's handler advances every carousel block of this controller together; preloadData or
 * onResume starts it, and onPause or clear stops it.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;

import java.util.Random;

/**
 * Carousel blocks: each line shows slider items, and every few seconds the carousels move to their next item
 * (at randomized moments when the feed has several carousels).
 */
public class CarouselBlockController extends BlockItemController {

    public static final int SCROLL_TIMEOUT = 5000;
    public static final String VIDEO_ACTION_TYPE = "video_episode";

    private boolean randomizedTimeout = false;
    private boolean scrolling = false;
    /**
     * Incremented on every start, so a runnable left from an earlier start sees a different number
     * and stops rescheduling itself; a pause followed by a quick resume therefore never runs two
     * loops.
     */
    private int scrollGeneration = 0;
    private final Random random = new Random();

    public void setRandomizedTimeout(boolean randomizedTimeout) {
        this.randomizedTimeout = randomizedTimeout;
    }

    /**
     * With randomized timeouts the delay is 2500 + nextInt(5000), so anywhere from 2500 to 7499
     * ms; otherwise always 5000 ms.
     */
    private int nextTimeout() {
        return randomizedTimeout ? SCROLL_TIMEOUT / 2 + random.nextInt(SCROLL_TIMEOUT) : SCROLL_TIMEOUT;
    }

    private void startScrolling() {
        // Returns when the loop already runs, so preloadData calls for several carousel blocks
        // start it only once.
        if (scrolling) {
            return;
        }
        scrolling = true;
        final int generation = ++scrollGeneration;
        factory.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!scrolling || generation != scrollGeneration) {
                    return;
                }
                for (VereticalUiBlockData data : dataMap.values()) {
                    ((CarouselBlockData) data).showNext();
                }
                // Reschedules itself with a fresh delay, so with randomized timeouts each step
                // waits a different time.
                factory.getHandler().postDelayed(this, nextTimeout());
            }
        }, nextTimeout());
    }

    private void stopScrolling() {
        scrolling = false;
    }

    @Override
    protected VereticalUiBlockData newBlockDataData(PageMasterItem pageItem) {
        CarouselBlockData data = new CarouselBlockData(this, pageItem);
        registerBlock(data);
        return data;
    }

    @Override
    public void preloadData(VereticalUiBlockData data) {
        ((CarouselBlockData) data).startPolling();
        startScrolling();
    }

    @Override
    public VereticalUiBlockData createBlockData(PageMasterItem pageItem) {
        VereticalUiBlockData data = super.createBlockData(pageItem);
        // Marks the first line as the start of its block; a block without lines is left as it is.
        if (data.getLines().size() > 0) {
            data.getLines().get(0).setBlockStart(true);
        }
        return data;
    }

    @Override
    protected int getLineType(PageMasterItem pageItem) {
        return BlockFactory.LineTypes.TYPE_CAROUSEL_CELL;
    }

    @Override
    public VerticalUiViewHolder createHolder(MainScreenRecyclerAdapter adapter, ViewGroup parent, int type, int lineType, int itemsCount, boolean showText) {
        VerticalItemView blockView = null;
        if (lineType == BlockFactory.LineTypes.TYPE_CAROUSEL_CELL) {
            UiCalculations calc = factory.getUiCalculations();
            // Cell side example: screen 1080 px, margin 20, 3 cells gives (1080 - 20 * 4) / 3 =
            // 333 px. A count of 0 is treated as 1.
            int margin = ((VerticalUiCellCalculation) calc.getCalculation(R.id.n_vertical_cell_id)).getMargin();
            int count = Math.max(1, itemsCount);
            int size = (calc.getScreenWidth() - margin * (count + 1)) / count;

            blockView = new VerticalItemView(factory.getContext());
            // Needs the factory's layout manager, which must have been set before holders are
            // made.
            RecyclerView.LayoutParams params = factory.getLayoutManager().generateDefaultLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Half margins above and below, so two carousel rows next to each other end up a full
            // margin apart.
            params.setMargins(margin, margin / 2, margin, margin / 2);
            blockView.setLayoutParams(params);
            blockView.initialize();

            LinearLayout row = new LinearLayout(factory.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            blockView.addView(row);
            for (int i = 0; i < count; i++) {
                VerticalViewCarouselCell cell = (VerticalViewCarouselCell) factory.verticalUi().getViewFactory()
                        .createCell(factory.getContext(), BlockFactory.LineTypes.TYPE_CAROUSEL_CELL);
                factory.getMainActivity().getUiManager().setDefaultFontForView(cell);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only cells after the first get a left margin, so count cells have count - 1
                // gaps, matching the width sum above.
                if (i > 0) {
                    cellParams.leftMargin = margin;
                }
                cell.setLayoutParams(cellParams);
                row.addView(cell);
                cell.initialize();
                cell.setCarouselController(this);
                cell.setImageSize(size, size);
            }
        }
        VerticalUiViewHolder holder = new VerticalUiViewHolder(blockView);
        holder.setController(this);
        holder.setAdapter(adapter);
        holder.setBlockView(blockView);
        return holder;
    }

    @Override
    public void updateUi(VerticalUiLine line) {
        VerticalItemView blockView = line.getViewHolder().getBlockView();
        // Nothing is done without a view or data, while the data is in state 0, or when the line's
        // local id is not a carousel cell.
        if (blockView == null || line.getData() == null || line.getData().getState() == 0
                || BlockFactory.getLineTypeFromLocalId(line.getType()) != BlockFactory.LineTypes.TYPE_CAROUSEL_CELL) {
            return;
        }
        CarouselBlockData data = (CarouselBlockData) line.getData();
        LinearLayout row = (LinearLayout) blockView.getChildAt(0);
        SliderMaster master = (SliderMaster) data.getModel();
        int count = data.getItemsCount();
        for (int i = 0; i < row.getChildCount(); i++) {
            VerticalViewCarouselCell cell = (VerticalViewCarouselCell) row.getChildAt(i);
            // A cell is emptied when the data is not in state 2, the slider has no items, or i
            // reaches getLineStyle(), so only the first getLineStyle() cells of the row are
            // filled.
            if (data.getState() != 2 || count == 0 || i >= line.getLineStyle()) {
                cell.clearBlockData();
                factory.verticalUi().refreshImageBackground(cell.getImageView());
                continue;
            }
            // Wraps around the slider: with current index 4, data index 0 and 5 items, cell 1
            // shows item (4 + 0 + 1) % 5 = 0 with counter 1 of 5.
            int index = (data.getCurrentIndex() + line.getDataIndex() + i) % count;
            SliderMasterItem item = master.getSliderMasterItem(index);
            PageMasterItem pageItem = data.getPageItem();
            cell.setData(line);
            cell.setTitleText(item.getLine1());
            cell.setCounterText(index + 1, count);
            cell.setUrl(item.getCellAtnUrl());
            cell.setDestType(item.getCellAtnType());
            cell.setLine1(item.getLine1());
            cell.setNextScreenTitle(item.getLine2());
            cell.setImgUrl(item.getCellImageUrl());
            cell.setImgMd5(item.getCellImageMd5());
            cell.setAnalyticsEvent(pageItem.getEventName());
            // An action type of video_episode, in any letter case, makes the cell pause the audio.
            cell.setPauseAudio(VIDEO_ACTION_TYPE.equalsIgnoreCase(item.getCellAtnType()));
            cell.showCaptions(pageItem.getLayoutDisplayText() == 1);
            // The name holds the block id and the item index, so each slider image of each block
            // gets its own name.
            cell.setImageLogicalName("carousel_" + data.getId() + "_" + index);
            cell.loadImageFromCache();
        }
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        stopScrolling();
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // The loop is resumed only when this controller has blocks.
        if (!dataMap.isEmpty()) {
            startScrolling();
        }
    }

    @Override
    public void clear() {
        // The pending runnable then finds scrolling off at its next run and neither steps the
        // carousels nor reschedules.
        stopScrolling();
        super.clear();
    }
}
