/*
 * Base for the share cells that head a block. initialize makes the cell clickable. A tap finds the
 * line the cell shows and shares its block's title and URL through the share controller, using the
 * content type the subclass returns.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.axhive.logging.LogFactory;

/**
 * A share cell heading a block: a tap shares the block (its title and its more or source URL) through the share
 * content type of the cell.
 */
public abstract class VerticalViewShareCell extends VerticalItemView {

    public VerticalViewShareCell(Context context) {
        super(context);
    }

    public VerticalViewShareCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewShareCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return the share content type (BlockFactory.LayoutContentTypes.CONTENT_SHARE_*)
     */
    protected abstract int getShareContentType();

    @Override
    public void initialize() {
        super.initialize();
        // The cell itself handles the tap.
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerticalUiLine line = findLine();
                // A tap with no line, block or page item only logs a warning.
                if (line == null || line.getData() == null || line.getData().getPageItem() == null) {
                    LogFactory.get().w(VerticalViewShareCell.class, "share cell without block");
                    return;
                }
                PageMasterItem pageItem = line.getData().getPageItem();
                // The more URL is used, and the source URL replaces it when it is null or empty.
                String url = TextUtils.isEmpty(pageItem.getLayoutMoreUrl()) ? pageItem.getLayoutSrcUrl() : pageItem.getLayoutMoreUrl();
                controller.getShareUiController().share(getShareContentType(), pageItem.getLayoutTitle(), url);
            }
        });
    }

    /**
     * The feed line this cell shows now.
     */
    private VerticalUiLine findLine() {
        // A cell bound through setData answers at once.
        if (data != null) {
            return data;
        }
        // Otherwise every feed line is searched for the one whose view holder shows this very
        // view.
        for (VerticalUiLine line : controller.getBlockFactory().getAllLines()) {
            if (line.getViewHolder() != null && line.getViewHolder().itemView == this) {
                return line;
            }
        }
        // Null when no line is bound to this view.
        return null;
    }
}
