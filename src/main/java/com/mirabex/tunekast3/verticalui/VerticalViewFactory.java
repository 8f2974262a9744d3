/*
 * Singleton that makes the cell view for each feed line type. createCell builds the carousel cell
 * in code and inflates every other known type from its layout. Line types with no layout get null.
 * The returned views are not initialized yet, so callers must call initialize on them.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Makes the cell view of each line type of the feed.
 */
@Singleton
public class VerticalViewFactory {

    @Inject
    private UiManager uiManager;

    public UiCalculations getUiCalculations() {
        return uiManager.getUiCalculations();
    }

    /**
     * @return the cell view of the line type (not yet initialized), or null for a line type with no cell of its own
     */
    public VerticalItemView createCell(Context context, int lineType) {
        // The carousel cell is the only one built in code, not from a layout.
        if (lineType == BlockFactory.LineTypes.TYPE_CAROUSEL_CELL) {
            return createCarouselCell(context);
        }
        int layout = getCellLayout(lineType);
        if (layout == 0) {
            return null;
        }
        // Inflated with no parent, so the root's layout params are not applied here. The cast
        // needs each layout's root to be a VerticalItemView.
        return (VerticalItemView) LayoutInflater.from(context).inflate(layout, null);
    }

    private int getCellLayout(int lineType) {
        switch (lineType) {
            case BlockFactory.LineTypes.TYPE_COMMON_TITLE:
                return R.layout.vertical_view_title;
            case BlockFactory.LineTypes.TYPE_COMMON_MORE:
                return R.layout.vertical_view_more;
            case BlockFactory.LineTypes.TYPE_PLAYLIST_CELL:
                return R.layout.vertical_view_playlist_cell;
            case BlockFactory.LineTypes.TYPE_RSS_CELL:
                return R.layout.vertical_view_rss_cell;
            case BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL:
                return R.layout.vertical_view_text_rss_cell;
            case BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL:
                return R.layout.vertical_view_rss_image_layout;
            case BlockFactory.LineTypes.TYPE_PODCAST_SEARCH_CELL:
                return R.layout.vertical_view_podcast_search_cell;
            case BlockFactory.LineTypes.TYPE_AD_CELL:
                return R.layout.vertical_view_ad_cell;
            case BlockFactory.LineTypes.TYPE_CURRENT_MASTER:
                return R.layout.curent_master_item;
            case BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK:
                return R.layout.vertical_view_share_fb_cell;
            case BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER:
                return R.layout.vertical_view_share_twitter_cell;
            default:
                // 0 marks a line type with no cell, which makes createCell return null.
                return 0;
        }
    }

    /**
     * The carousel cell: its image with the title and counter box over its bottom.
     */
    private VerticalViewCarouselCell createCarouselCell(Context context) {
        VerticalViewCarouselCell cell = new VerticalViewCarouselCell(context);
        RelativeLayout frame = new RelativeLayout(context);
        // A RelativeLayout holds the image and the text box, so the box can overlap the image.
        cell.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RoundedImageView image = new RoundedImageView(context);
        image.setId(R.id.vertical_view_carousel_image);
        frame.addView(image, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout textBox = new LinearLayout(context);
        textBox.setId(R.id.vertical_view_carousel_text_box);
        textBox.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The box's bottom edge lines up with the image's bottom, laying the text over the lower
        // part of the image.
        boxParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.vertical_view_carousel_image);
        frame.addView(textBox, boxParams);

        AutoEllipsizedTextView title = new AutoEllipsizedTextView(context);
        title.setId(R.id.vertical_view_carousel_title);
        // Width 0 with weight 1 gives the title all the width the counter leaves.
        textBox.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView counter = new TextView(context);
        counter.setId(R.id.vertical_view_carousel_counter);
        // The counter takes only the width of its text.
        textBox.addView(counter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return cell;
    }
}
