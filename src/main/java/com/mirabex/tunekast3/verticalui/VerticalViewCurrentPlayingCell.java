/*
 * Shows the currently playing item's rounded image and broadcasts
 * "sliderOrCurrentMasterItemClicked" when tapped. The action, URL, texts and image details all
 * come from the displayable item passed to setDisplayableItem. Taps before an item is set, or
 * after clearBlockData, send nothing.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.views.RoundedImageView;

public class VerticalViewCurrentPlayingCell extends VerticalItemView {

	private RoundedImageView imageView;
	private CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem;

	public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs,
                                          int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewCurrentPlayingCell(Context context) {
		super(context);
	}

    public void setDisplayableItem(CurrentMasterFactory.CurrentPlayingDisplayableItem item) {
        displayableItem = item;
    }

	@Override
	public void initialize() {
		super.initialize();

		imageView = (RoundedImageView) findViewById(R.id.currentMasterImageView);

		// The clickable image would take its own touches, so it gets the same listener as the
		// cell, and a tap anywhere behaves alike.
		imageView.setClickable(true);
		imageView.setRadius(controller.getCalculations().dimen(
			R.dimen.n_vertical_cell_image_radius));
		imageView.setCornersEnabled(true, true, true, true);

		setClickable(true);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The item is read at tap time, so the most recently set one is used.
				if (displayableItem != null) {
            		Intent i = new Intent();

					i.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");
                    i.putExtra("action_type", displayableItem.playDisplayableGetCellAtmType());
                    i.putExtra("action_url", displayableItem.playDisplayableGetCellAtmUrl());
                    i.putExtra("line1", displayableItem.playDisplayableGetTitle());
                    // Here line2 carries the item's description.
                    i.putExtra("line2", displayableItem.playDisplayableGetDescription());
                    i.putExtra("img_url", displayableItem.playDisplayableGetCellImageUrl());
                    i.putExtra("img_md5", displayableItem.playDisplayableGetCellImageMd5());

                    if (analyticsEvent != null && analyticsEvent.supported()) {
						i.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            	}
			}
		};

		setOnClickListener(clickListener);
		imageView.setOnClickListener(clickListener);
	}

	public ImageView getImageView() {
		return imageView;
	}


	@Override
	public void clearBlockData() {
		super.clearBlockData();
        // Dropping the item disables taps until a new one is set.
        displayableItem = null;
	}
}
