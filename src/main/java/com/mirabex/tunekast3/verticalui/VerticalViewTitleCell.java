package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.views.AutoResizeTextView;
import com.mirabex.tunekast3.views.RoundedImageView;

/**
 * A cell that displays a title text with an image.
 */
public class VerticalViewTitleCell extends VerticalItemView {

    private RoundedImageView titleImage;
    private AutoResizeTextView titleTextView;

    /**
     * Constructor
     */
    public VerticalViewTitleCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor
     */
    public VerticalViewTitleCell(Context context) {
        super(context);
    }

    /**
     * Constructor
     */
    public VerticalViewTitleCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the title text and image and applies font, size, background and width. It must run
     * before the getters return usable views.
     */
    @Override
    public void initialize() {
        super.initialize();

        // connect vars
        titleTextView = (AutoResizeTextView)findViewById(R.id.vertical_view_label_text);

        // get custom font from ui manager
        CustomFont customFont = controller.getUiManager()
                .getCustomFont(11);
        // set typeface
        titleTextView.setTypeface(customFont.getTypeface(), Typeface.BOLD);

        titleTextView.enableSizeCache(false);

        // set custom font size, using common size as a base
        float textSize = getResources().getDimension(R.dimen.hlarge_text_size);
        // scale by preference
        textSize = textSize * customFont.getScale();
        // and finally apply
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        titleImage = (RoundedImageView)findViewById(R.id.vertical_view_label_image);

        float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);

        // setting background color manually to white
        titleTextView.setBackgroundDrawable(ColorChanger
            .buildRoundedDrawable(getContext(), radius, 0xFFFFFFFF, true, true, true, true));

        titleImage.setRadius(radius);
        titleImage.setCornersEnabled(false, false, false, false);
        
        // set padding manually
        int padding = controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4;
        titleTextView.setPadding(padding, 0, padding, 0);
        
        // The image width is fixed at 40% of screen width, for example 1080 px gives 432 px. The
        // layout params must already exist, so this relies on the view coming from the inflated
        // layout.
        ViewGroup.LayoutParams lp = titleImage.getLayoutParams();
        lp.width = (int)(controller.getCalculations().getScreenWidth() * 0.4);
    }

    /**
     * Returns the title text view
     */
    public TextView getTitleTextView() {
        return titleTextView;
    }
    
    public ImageView getTitleImageView() {
        return titleImage;
    }

    /**
     * Resets the view
     */
    @Override
    public void clearBlockData() {
        super.clearBlockData();

        // set text to empty, hide image
        titleTextView.setText("");
        controller.refreshImageBackground(titleImage);
        titleImage.setVisibility(View.GONE);
    }
}
