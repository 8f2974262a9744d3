/*
 * A RecyclerView adapter over a list of VerticalUiLine, where each line's type is an encoded local
 * id. onCreateViewHolder decodes that id through BlockFactory into item type, line type, item
 * count and text visibility, then delegates holder creation to the factory's controller for that
 * item type. onBindViewHolder records the holder and position on the line and asks the holder's
 * controller to draw it. The constructor counts carousel lines to decide whether carousels use
 * randomized scroll timeouts. Item ids are assigned to lines lazily.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

/**
 * Adapter for content
 */

public class MainScreenRecyclerAdapter extends RecyclerView.Adapter<VerticalUiViewHolder> {

    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * The caller's list is kept by reference, so changes to it are seen by getItemCount and
     * binding; the caller must notify the adapter.
     */
    private ArrayList<VerticalUiLine> allLines;
    /**
     * Sentinel line; isValidItem rejects it by identity, not by content.
     */
    private VerticalUiLine errorFakeBlockLine;

    /**
     * incrementAndGet returns 2 first, so generated ids start at 2 and 0 stays the "unassigned"
     * marker.
     */
    private AtomicInteger idGenerator = new AtomicInteger(1);
    private boolean randomizedCarouselScrollTimeout = false;
    private BlockFactory factory;

    public MainScreenRecyclerAdapter(Context context, ArrayList<VerticalUiLine> lines, BlockFactory factory) {

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.factory = factory;
        allLines = lines;

        StringBuilder logBuilder = new StringBuilder();

        // Counts lines whose decoded line type is a carousel cell.
        int count = 0;
        for (VerticalUiLine line: lines) {
            if (BlockFactory.getLineTypeFromLocalId(line.getType()) == BlockFactory.LineTypes.TYPE_CAROUSEL_CELL) {
                count++;
            }
         }

        // Randomizing applies only with two or more carousels; with a single carousel the flag
        // stays false.
        if (count > 1) {
            randomizedCarouselScrollTimeout = true;
            LogFactory.get().i(MainScreenRecyclerAdapter.class, "There are more than one carousel cells, using randomized scroll timeout");
        }

        // RoboGuice member injection runs last, after all fields above are set.
        RoboGuice.injectMembers(context, this);
    }

    public ArrayList<VerticalUiLine> getAllLines() {
        return allLines;
    }


    @Override
    public int getItemViewType(int position) {
        // Positions outside the list map to view type -1 instead of throwing.
        if (position >= 0 && position < allLines.size()) {
            return allLines.get(position).getType();
        } else {
            return -1;
        }
    }

    @Override
    public VerticalUiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Get our local types
        int itemType = BlockFactory.getItemTypeFromLocalId(viewType);
        int itemsCount = BlockFactory.getItemsCountFromLocalId(viewType);
        boolean textVisibility = BlockFactory.getTextVisibilityFromLocalId(viewType);
        int lineType = BlockFactory.getLineTypeFromLocalId(viewType);

        // Controllers are shared per item type, so the randomized-timeout flag is set on the
        // shared controller each time a carousel holder is created.
        BlockItemController controller = factory.getOrCreateBlockControllerForType(itemType);
        if (controller instanceof CarouselBlockController) {
            if (randomizedCarouselScrollTimeout) {
                ((CarouselBlockController) controller).setRandomizedTimeout(true);
            }
        }
        return controller.createHolder(this, parent, itemType, lineType, itemsCount, textVisibility);
    }

    @Override
    public void onBindViewHolder(VerticalUiViewHolder holder, int position) {

        VerticalUiLine line = allLines.get(position);
        // Storing holder and position on the line lets block data later notify exactly its own
        // range.
        line.setViewHolder(holder);
        line.setPosition(position);
        holder.getController().updateUi(line);
    }

    @Override
    public int getItemCount() {
        return allLines.size();
    }

    @Override
    public long getItemId(int position) {
        VerticalUiLine line = allLines.get(position);
        // An id is assigned on first request and kept on the line, so repeated calls for the same
        // line return the same id.
        if (line.getId() == 0) {
            line.setId(idGenerator.incrementAndGet());
        }

        return line.getId();
    }

    public void setErrorFakeBlockLine(VerticalUiLine line) {
        errorFakeBlockLine = line;
    }

    public boolean isValidItem(VerticalUiLine line) {
        return line != null && line != errorFakeBlockLine;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public Context getContext() {
        return context;
    }
}
