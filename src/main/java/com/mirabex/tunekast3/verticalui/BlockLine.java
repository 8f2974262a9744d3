package com.mirabex.tunekast3.verticalui;

/**
 * One row of the ListView feed (VerticalViewAdapter): the block that makes and fills its view, and what makes its
 * view type (content type, cells in the row, text visibility).
 */
public class BlockLine {

    /**
     * Makes the row's view through the factory, then fills an existing view for a given line.
     */
    public interface Block {

        VerticalItemView getView(VerticalViewFactory viewFactory, BlockLine line);

        void setupView(BlockLine line, VerticalItemView view);
    }

    private final Block block;
    private final short viewContentType;
    private final int elementsInView;
    private final byte textVisibility;
    /**
     * Holds VerticalViewAdapter.INVALID_LOCAL_ITEM_TYPE until setLocalViewId is called.
     */
    private int localViewId = VerticalViewAdapter.INVALID_LOCAL_ITEM_TYPE;

    public BlockLine(Block block, short viewContentType, int elementsInView, byte textVisibility) {
        this.block = block;
        this.viewContentType = viewContentType;
        this.elementsInView = elementsInView;
        this.textVisibility = textVisibility;
    }

    public Block getBlock() {
        return block;
    }

    public short getViewContentType() {
        return viewContentType;
    }

    public int getElementsInView() {
        return elementsInView;
    }

    public byte getTextVisibility() {
        return textVisibility;
    }

    public int getLocalViewId() {
        return localViewId;
    }

    public void setLocalViewId(int localViewId) {
        this.localViewId = localViewId;
    }
}
