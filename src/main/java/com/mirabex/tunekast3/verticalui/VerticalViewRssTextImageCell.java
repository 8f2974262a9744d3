/*
 * Displays one RSS item as a cell with a rounded content image, a text block capped at
 * RSS_TEXT_IMAGE_LINES_IN_CELL lines and a publication date. initialize() calls
 * super.initialize(), then reads controller to size and style the views, and hides the content
 * until setContentText or setContentImage shows it again. The setters store the item's url,
 * source, guid, image url and md5 and the next-screen title. The click listener reads those fields
 * when tapped and sends a local broadcast: weather and traffic items, chosen by data type, send a
 * menu-item intent carrying the station's URL, and all other items send a video_episode or web1
 * intent. clearBlockData() empties the views and fields and shows the loading placeholder again,
 * so the cell can be reused.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.calculations.VerticalUiCellCalculation;
import com.mirabex.tunekast3.views.EllipsizingTextView;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewRssTextImageCell extends VerticalItemView {
    private EllipsizingTextView contentView;
    private RoundedImageView contentImageView;
    private TextView pubDateView;
    private ImageView titleImageView;
    /**
     * These fields start as empty strings and clearBlockData sets them back to "". Setters may
     * store null, and the TextUtils.isEmpty checks in the click handler treat null the same as "".
     */
    private String url = "";
    private String source = "";
    private String guid = "";
    private String imgUrl = "";
    private String imgMd5 = "";
    private String nextScreenTitle = "";
    private RoundedImageView loadingImageView;
    /**
     * Pixel size used for both the width and the height of the loaded content image. It is
     * computed in initialize(), so it stays 0 until then.
     */
    private int imageSize;

    public VerticalViewRssTextImageCell(Context context, AttributeSet attrs,
                                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VerticalViewRssTextImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewRssTextImageCell(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        super.initialize();

        // initialize variables
        float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        // This is a quarter of the corner radius in pixels, and integer division truncates it: a
        // radius of 18 px gives 4. It is used as the right padding of the text and title image and
        // the bottom padding of the pub date.
        int imagePadding = controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4;
        VerticalUiCellCalculation cellCalculation = (VerticalUiCellCalculation) controller.getCalculations().getCalculation(R.id.n_vertical_cell_id);
        int margin = cellCalculation.getMargin();

        // The image side equals the computed inline height for the same line count used as the
        // text's max lines, so the image and the text block are sized from one number.
        imageSize = cellCalculation.getRssInlineHeight(controller.getCalculations(), BlockItemController.RSS_TEXT_IMAGE_LINES_IN_CELL);
        // initialize image background
        loadingImageView = (RoundedImageView)findViewById(R.id.vertical_view_rss_loading);
        loadingImageView.setRadius(radius);
        loadingImageView.setCornersEnabled(true, true, true, true);
        // setting background color manually to white
        loadingImageView.setBackgroundDrawable(ColorChanger
            .buildRoundedDrawable(getContext(), radius, 0xFFFFFFFF, true, true, true, true));

        // initialize text content field and set paddings and rounded background
        contentView = (EllipsizingTextView)findViewById(R.id.vertical_view_rss_content);
        // This goes through setMaxLines, which dereferences contentView, so it must stay after the
        // findViewById above.
        setMaxLines(BlockItemController.RSS_TEXT_IMAGE_LINES_IN_CELL);

        // setting background color manually to white
        contentView.setBackgroundDrawable(ColorChanger
            .buildRoundedDrawable(getContext(), radius, 0xFFFFFFFF, false, true, true, false));
        // The text background passes corner flags (false, true, true, false), and the content
        // image background passes the opposite set (true, false, false, true). The text gets the
        // cell margin on the left, the quarter-radius value on the right, and no vertical padding.
        contentView.setPadding(margin, 0, imagePadding, 0);

        // initialize left image view
        titleImageView = (ImageView)findViewById(R.id.vertical_view_rss_content_title_image);
        titleImageView.setPadding(margin, 0, imagePadding, 0);
        
        // initialize content image view 
        contentImageView = (RoundedImageView)findViewById(R.id.vertical_view_rss_content_image);
        
        // set some properties
        contentImageView.setImageDrawable(null);
        // The image is drawn with all four corners rounded, while its background drawable rounds
        // only the corners flagged below.
        contentImageView.setRadius(radius);
        contentImageView.setCornersEnabled(true, true, true, true);

        // setting background color manually to white
        contentImageView.setBackgroundDrawable(ColorChanger
            .buildRoundedDrawable(getContext(), radius, 0xFFFFFFFF, true, false, false, true));

        // initialize bottom text view
        pubDateView = (TextView)findViewById(R.id.vertical_view_rss_pubdate);
        
        // set content paddings
        pubDateView.setPadding(margin, 0, imagePadding, imagePadding);

        setClickable(true);

        // The listener reads the fields when the cell is tapped, not when it is created. So
        // whatever the setters stored last is what gets sent.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Branch order: the weather check and then the traffic check both need non-null
                // data. Any other type, or null data, falls through to the generic item intent.
                Intent intent;
                // menu action click
                if (null != data
                    && (BlockFactory.getItemTypeFromLocalId(data.getType()) == BlockFactory.LayoutContentTypes.WEATHER)) {
                    intent = new Intent();
                    intent.setAction("com.mirabex.WKIMFM.menuItemClicked");
                    intent.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
                    intent.putExtra("com.mirabex.WKIMFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
                    intent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
                    // The target URL comes from the station profile, not from this cell's url
                    // field. The title still comes from nextScreenTitle.
                    intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
                    intent.putExtra("nxt_scrn_title", nextScreenTitle);

                    // The analytics event name is added only when an event exists and reports
                    // itself as supported.
                    if (null != analyticsEvent && analyticsEvent.supported())
                        intent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());

                    // LocalBroadcastManager delivers the intent only to receivers registered with
                    // it in this app process.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else if (null != data
                    && (BlockFactory.getItemTypeFromLocalId(data.getType()) == BlockFactory.LayoutContentTypes.TRAFFIC)) {
                    intent = new Intent();
                    intent.setAction("com.mirabex.WKIMFM.menuItemClicked");
                    intent.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
                    intent.putExtra("com.mirabex.WKIMFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
                    intent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
                    intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
                    intent.putExtra("nxt_scrn_title", nextScreenTitle);

                    if (null != analyticsEvent && analyticsEvent.supported())
                        intent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());

                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else {
                    intent = new Intent();
                    intent.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");

                    // For example, source "YouTube" with guid "abc" matches, because the
                    // comparison ignores case, and yields video_episode. Source "youtube" with an
                    // empty guid, or any other source, yields web1.
                    if (!TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source)
                            && !TextUtils.isEmpty(guid)) {
                        intent.putExtra("action_type", "video_episode");
                        intent.putExtra("line2", nextScreenTitle);
                        intent.putExtra("action_url", url);
                        intent.putExtra("action_guid", guid);
                    } else {

                        // Only the web1 branch carries img_url and img_md5. The video branch sends
                        // the guid instead.
                        intent.putExtra("action_type", "web1");
                        intent.putExtra("action_url", url);
                        intent.putExtra("line2", nextScreenTitle);
                        intent.putExtra("img_url", imgUrl);
                        intent.putExtra("img_md5", imgMd5);
                    }

                    if (null != analyticsEvent && analyticsEvent.supported())
                        intent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());

                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        });
        
        // hide content by default
        hideContent();
    }

    /**
     * A null or empty title falls back to a string resource. The weather title is used only if
     * data is already set and is a weather item, so data must be set before this call or the
     * generic RSS title is used.
     */
    public void setNextScreenTitle(String nextScreenTitle) {
        if (TextUtils.isEmpty(nextScreenTitle)) {
            if(data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == BlockFactory.LayoutContentTypes.WEATHER) {
                this.nextScreenTitle = getResources().getString(R.string.weather_title);
            } else {
                this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
            }
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setContentText(String text) {
        // Both the text and the image view are made visible even when the text is empty. Null or
        // empty text is written as "".
        contentImageView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(text)) {
            contentView.setText("");
        } else {
            contentView.setText(text);
        }
    }

    public void setPubDateText(String text) {
        // The date view is made visible whatever the input, and null or empty text becomes "".
        pubDateView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(text)) {
            pubDateView.setText("");
        } else {
            pubDateView.setText(text);
        }
    }

    public ImageView getContentImageView() {
        return contentImageView;
    }


    /**
     * Loads an image into the content image view
     * 
     * @param  logicalName - name the image is cached under
     * @param  imageURL - full url of image to download
     * @param  imageMd5Hash - hash for image cache
     */
    public void setContentImage(final String logicalName, String imageURL, String imageMd5Hash) {
        // getData() is dereferenced before the URL check, so data must be set even when the URL is
        // empty.
        VerticalUiController verticalUiController = getData().getController().getFactory().verticalUi();

        if (TextUtils.isEmpty(imageURL)) {
            // INVISIBLE keeps the image's layout space while hiding it. Clearing the drawable
            // stops a reused cell from showing the previous item's image.
            this.contentImageView.setVisibility(View.INVISIBLE);
            this.contentImageView.setImageDrawable(null);
            loadingImageView.setVisibility(View.GONE);
            return;
        } else {
            this.contentImageView.setVisibility(View.VISIBLE);
            loadingImageView.setVisibility(View.GONE);

            // The image is requested as a square of imageSize on each side, through the
            // controller's podcast playlist atlas cache. The loading placeholder has already been
            // hidden before the request.
            verticalUiController.checkAndLoadImage(logicalName, imageURL, imageMd5Hash, contentImageView, controller
                    .getPodcastPlaylistAtlasCache(), imageSize, imageSize, true);
        }
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setContentStyle(int style){
    }

    ImageView getTitleImageView() {
        return this.titleImageView;
    }

    @Override
    public void clearBlockData() {
        // This resets the cell for reuse: the text and image are emptied and hidden, and the
        // placeholder is shown again.
        super.clearBlockData();

        contentView.setText("");
        contentView.setVisibility(View.GONE);

        contentImageView.setImageDrawable(null);
        contentImageView.setVisibility(View.GONE);

        // The placeholder is shown again, and the controller refreshes its background.
        loadingImageView.setVisibility(View.VISIBLE);
        controller.refreshImageBackground(loadingImageView);

        // initialize vars
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        imgUrl = "";
        imgMd5 = "";
    }

    /**
     * Only the text and the image are hidden; the pub date and the loading placeholder keep their
     * current visibility.
     */
    public void hideContent() {
        contentView.setVisibility(View.GONE);
        contentImageView.setVisibility(View.GONE);
    }

    /**
     * contentView is assigned in initialize(), so calling this earlier fails on a null view.
     */
    public void setMaxLines(int maxLines){
        contentView.setMaxLines(maxLines);
    }
}
