/*
 * Displays an RSS item as text only, with a loading placeholder, a text block capped at four lines
 * and a publication date. initialize() calls super.initialize(), then styles the views,
 * left-aligns the text and starts the cell in the loading state, where setIsLoading switches
 * between the placeholder and the text. setContentText and setPubDateText hide their view when
 * given empty text. The click listener reads url, source, guid and nextScreenTitle when tapped and
 * broadcasts a video_episode or web1 intent. clearBlockData resets those fields and hides the text
 * for reuse.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewTextRssCell extends VerticalItemView {

    private TextView contentView;
    private TextView pubDateView;
    private ImageView titleImageView;
    private String url = "";
    private String nextScreenTitle = "";
    private RoundedImageView loadingImage;
    private int imageSize;
    private String source = "";
    private String guid = "";

    /**
     * Constructor
     */
    public VerticalViewTextRssCell(Context context,
                                   AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor
     */
    public VerticalViewTextRssCell(Context context,
                                   AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public VerticalViewTextRssCell(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        super.initialize();

        // initialize variables
        float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        // This is a quarter of the corner radius in pixels, truncated by integer division: a
        // radius of 16 px gives 4.
        int padding = controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4;

        // initialize loading image
        loadingImage = (RoundedImageView)findViewById(R.id.vertical_view_rss_loading);
        loadingImage.setRadius(radius);
        loadingImage.setCornersEnabled(true, true, true, true);
        
        // setting background color manually to white
        loadingImage.setBackgroundDrawable(ColorChanger
            .buildRoundedDrawable(getContext(), radius, 0xFFFFFFFF, true, true, true, true));

        contentView = (TextView)findViewById(R.id.vertical_view_rss_content);
        // The text is capped at four lines, which needs contentView to be assigned on the line
        // above.
        setMaxLines(4);

        // The text is padded on the left, top and right, with no bottom padding.
        contentView.setPadding(padding, padding, padding, 0);

        // initialize bottom text view
        pubDateView = (TextView)findViewById(R.id.vertical_view_rss_pubdate);
        pubDateView.setTypeface(controller.getMainActivity().getUiManager().getDefaultTypeface(), Typeface.NORMAL);
        
        titleImageView = (ImageView)findViewById(R.id.vertical_view_rss_text_title_image);
        // An align value of 0 falls to the default case: vertically centred and left-aligned, the
        // same as 1.
        setTextAlign(0);
        // In the loading state the placeholder is visible and the text is INVISIBLE, so the text
        // still keeps its layout space.
        setIsLoading(true);
        
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");

                // Intent.putExtra replaces the value of an existing key, so this web1 value is
                // overwritten by either branch below.
                intent.putExtra("action_type", "web1");

                if (null != analyticsEvent && analyticsEvent.supported())
                    intent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());

                // For example, source "YouTube" with guid "x1" gives video_episode with
                // action_guid. Any other source, or an empty guid, gives web1 with only the url
                // and the title.
                if (!TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source)
                        && !TextUtils.isEmpty(guid)) {
                    intent.putExtra("action_type", "video_episode");
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("action_url", url);
                    intent.putExtra("action_guid", guid);
                } else {
                    intent.putExtra("action_type", "web1");
                    intent.putExtra("action_url", url);
                    intent.putExtra("line2", nextScreenTitle);
                }

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * Unlike the image cell, an empty title here always falls back to the generic RSS title.
     */
    public void setNextScreenTitle(String nextScreenTitle) {
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    /**
     * Null or empty text removes the view with GONE, so the cell takes no space for it.
     */
    public void setContentText(String text) {
        if (TextUtils.isEmpty(text)) {
            contentView.setVisibility(View.GONE);
            contentView.setText("");
        } else {
            contentView.setText(text);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void setPubDateText(String text) {
        if (TextUtils.isEmpty(text)) {
            pubDateView.setVisibility(View.GONE);
            pubDateView.setText("");
        } else {
            pubDateView.setText(text);
            pubDateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true shows the placeholder and makes the text INVISIBLE. false shows the text and removes
     * the placeholder with GONE.
     */
    public void setIsLoading(boolean b) {
        if (b) {
            loadingImage.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        } 
        else {
            contentView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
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

    /**
     * Unlike setContentText, this sets the text as given and does not change the view's
     * visibility.
     */
    public void setText(String text) {
        contentView.setText(text);
    }

    /**
     * The mapping is 1 for left, 2 for centre and 3 for right, each vertically centred. Any other
     * value is treated as left.
     */
    public void setTextAlign(int align) {
        switch (align) {
            case 1:
                contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;

            case 2:
                contentView.setGravity(Gravity.CENTER);
                break;

            case 3:
                contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
            
            default:
                contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
        }
    }

    ImageView getTitleImageView() {
        return this.titleImageView;
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();

        contentView.setText("");

        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";

        // Only the placeholder's background is refreshed here; its visibility is left as it was.
        controller.refreshImageBackground(loadingImage);
        
        // hide content
        contentView.setVisibility(View.INVISIBLE);
    }

    /**
     * contentView is assigned in initialize(), so this must not be called before it.
     */
    public void setMaxLines(int maxLines) {
        contentView.setMaxLines(maxLines);
    }
}
