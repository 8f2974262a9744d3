/*
 * A share cell that differs from its VerticalViewShareCell base only by answering
 * getShareContentType with the Twitter constant of BlockFactory.LayoutContentTypes. Each of the
 * three constructors passes its arguments straight to the base.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Share-on-Twitter cell of a block.
 */
public class VerticalViewShareWithTwitterCell extends VerticalViewShareCell {

    public VerticalViewShareWithTwitterCell(Context context) {
        super(context);
    }

    public VerticalViewShareWithTwitterCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewShareWithTwitterCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getShareContentType() {
        return BlockFactory.LayoutContentTypes.CONTENT_SHARE_TWITTER;
    }
}
