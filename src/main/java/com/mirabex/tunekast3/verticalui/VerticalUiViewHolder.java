/*
 * RecyclerView holder for one feed row. It keeps the block controller and adapter that fill the
 * row, and the row's VerticalItemView.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of one feed row's view and of the block controller that fills it.
 */
public class VerticalUiViewHolder extends RecyclerView.ViewHolder {

    private BlockItemController controller;
    private MainScreenRecyclerAdapter adapter;
    private VerticalItemView blockView;

    public VerticalUiViewHolder(View itemView) {
        super(itemView);
    }

    public BlockItemController getController() {
        return controller;
    }

    public void setController(BlockItemController controller) {
        this.controller = controller;
    }

    public MainScreenRecyclerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(MainScreenRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    public VerticalItemView getBlockView() {
        // With no block view set, an itemView that is itself a VerticalItemView serves as the
        // block view.
        if (blockView == null && itemView instanceof VerticalItemView) {
            return (VerticalItemView) itemView;
        }
        return blockView;
    }

    public void setBlockView(VerticalItemView blockView) {
        this.blockView = blockView;
    }
}
