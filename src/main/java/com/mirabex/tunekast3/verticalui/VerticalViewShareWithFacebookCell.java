/*
 * A share cell that differs from its VerticalViewShareCell base only by answering
 * getShareContentType with the Facebook constant of BlockFactory.LayoutContentTypes. Each of the
 * three constructors passes its arguments straight to the base.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Share-on-Facebook cell of a block.
 */
public class VerticalViewShareWithFacebookCell extends VerticalViewShareCell {

    public VerticalViewShareWithFacebookCell(Context context) {
        super(context);
    }

    public VerticalViewShareWithFacebookCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewShareWithFacebookCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getShareContentType() {
        return BlockFactory.LayoutContentTypes.CONTENT_SHARE_FACEBOOK;
    }
}
