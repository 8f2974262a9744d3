/*
 * Plain holder for one feed row: its type and id, its position in the adapter, its layout values,
 * the block data and controller it belongs to, and the view holder it is bound to now.
 */
package com.mirabex.tunekast3.verticalui;

/**
 * One row of the main feed: its local type id (see BlockFactory.getLocalId), the block data it shows and where.
 */
public class VerticalUiLine {

    private int type;
    private int id;
    /**
     * Stays at -1 until the row is placed; VereticalUiBlockData.notifyLinesChanged treats a
     * negative position as not placed and refreshes the whole adapter instead.
     */
    private int position = -1;
    private int dataIndex;
    private int lineHeight;
    private int lineStyle;
    private boolean blockStart;
    private VereticalUiBlockData data;
    private BlockItemController controller;
    /**
     * Set while the row is bound to a view. Block refreshes read it, and VerticalViewShareCell
     * uses it to find the line a cell shows.
     */
    private VerticalUiViewHolder viewHolder;

    public Object tag;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    public boolean isBlockStart() {
        return blockStart;
    }

    public void setBlockStart(boolean blockStart) {
        this.blockStart = blockStart;
    }

    public VereticalUiBlockData getData() {
        return data;
    }

    public void setData(VereticalUiBlockData data) {
        this.data = data;
    }

    public BlockItemController getController() {
        return controller;
    }

    public void setController(BlockItemController controller) {
        this.controller = controller;
    }

    public VerticalUiViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(VerticalUiViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
