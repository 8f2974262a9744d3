/*
 * One ad cell in the feed. initialize builds a frame that stacks the banner container and a
 * loading image, with a thin separator below it. requestAd creates a place for this cell and
 * requestNextProvider works through providers: createBannerForPlace returning false means none is
 * left, a success marks the ad loaded, and a failure tries the next provider. Both results are
 * ignored once a newer requestAd has replaced the place. Every way a request ends runs onAdLoaded.
 * The request controller and ad item must be set, and initialize must have run, before requestAd.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

/**
 * An ad cell of an ad block: a banner of the "mrec" ad type, asked through the providers the ad configuration lists,
 * with a loading image while none is shown.
 */
public class VerticalViewAdCell extends VerticalItemView {

    /**
     * The ad type passed to createPlace for every ad cell.
     */
    public static final String AD_TYPE_NAME = "mrec";

    /**
     * The container the banner view goes in.
     */
    public class AdWrapper extends FrameLayout {

        public AdWrapper(Context context) {
            super(context);
        }

        public View getAdView() {
            // The banner is the wrapper's first child, if there is one.
            return getChildCount() > 0 ? getChildAt(0) : null;
        }

        public void removeBanner() {
            // The request controller releases the place's banner before the views are dropped.
            // Resetting adLoaded makes the next requestAd(false) ask again.
            if (place != null && requestController != null) {
                requestController.removeBanner(place.getWrapper());
            }
            removeAllViews();
            adLoaded = false;
        }

        /**
         * The cell is shown again in the feed: its banner runs again.
         */
        public void notifyAddedToListView() {
            if (place != null && place.getWrapper() != null) {
                // The banner wrapper of the current place is resumed when the cell is shown again.
                place.getWrapper().resume(getContext());
            }
        }
    }

    private AdWrapper adWrapper;
    private FrameLayout adParentView;
    private ImageView adLoadingImage;
    private View separator;

    private AdBannerRequestController requestController;
    private AdManager.AdBannerPlace place;
    private AdCellItem adCellItem;
    private RunnableWithParams<VerticalViewAdCell> onAdLoaded;
    /**
     * True only after a provider delivered a banner for the current place.
     */
    private boolean adLoaded = false;
    /**
     * Set through setViewJsutCreated.
     */
    private boolean viewJustCreated = true;

    public VerticalViewAdCell(Context context) {
        super(context);
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        adParentView = new FrameLayout(getContext());
        adWrapper = new AdWrapper(getContext());
        // The loading image is added after the wrapper, so it is drawn on top of it within the
        // same frame.
        adParentView.addView(adWrapper, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        adLoadingImage = new ImageView(getContext());
        adLoadingImage.setAdjustViewBounds(true);
        adParentView.addView(adLoadingImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        addView(adParentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        separator = new View(getContext());
        // Opaque light gray.
        separator.setBackgroundColor(0xFFDDDDDD);
        addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, getResources().getDisplayMetrics().densityDpi / 160)));
    }

    public void setAdRequestController(AdBannerRequestController requestController) {
        this.requestController = requestController;
    }

    public void setAdCellItem(AdCellItem adCellItem) {
        this.adCellItem = adCellItem;
    }

    public void setOnAdLoaded(RunnableWithParams<VerticalViewAdCell> onAdLoaded) {
        this.onAdLoaded = onAdLoaded;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Asks for a banner (next provider after a failure); onAdLoaded runs when it came or none is left.
     */
    public void requestAd(boolean force) {
        // An ad that is already loaded is reported at once unless a new one is forced.
        if (adLoaded && !force) {
            finishRequest();
            return;
        }
        adLoaded = false;
        // With no request controller, no ad item or a context that is not an Activity, nothing is
        // requested, but onAdLoaded still runs.
        if (requestController == null || adCellItem == null || !(getContext() instanceof Activity)) {
            finishRequest();
            return;
        }
        // The old place's banner is released before a new place replaces it.
        if (place != null) {
            requestController.removeBanner(place.getWrapper());
        }
        // The identity hash gives each cell its own place name.
        place = requestController.createPlace("vertical_ui_ad_" + System.identityHashCode(this), AD_TYPE_NAME,
                (Activity) getContext(), adWrapper);
        requestNextProvider();
    }

    private void requestNextProvider() {
        // False means no provider is left for this place, so the request ends without an ad.
        if (!requestController.createBannerForPlace(place)) {
            LogFactory.get().i(VerticalViewAdCell.class, "no ad for the cell");
            finishRequest();
            return;
        }
        // Captured so that callbacks for a place replaced by a later requestAd do nothing.
        final AdManager.AdBannerPlace requested = place;
        requestController.createAdBannerRequest(place, requestController.createListener(place, new Runnable() {
            @Override
            public void run() {
                if (requested == place) {
                    adLoaded = true;
                    // Tags the wrapper as having an ad to show.
                    adWrapper.setTag(R.id.ad_banner_has_ad_to_show, true);
                    finishRequest();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (requested == place) {
                    // A failed provider leads straight to the next one, until createBannerForPlace
                    // returns false.
                    requestNextProvider();
                }
            }
        }));
    }

    private void finishRequest() {
        if (onAdLoaded != null) {
            // Hands this cell to the callback and runs it.
            onAdLoaded.setAndRun(this);
        }
    }

    /**
     * Gives the banner the width of its ad item (in dp) and centers it in the cell.
     */
    public void centerAdByWidth() {
        if (adCellItem == null || adCellItem.getWidth() <= 0) {
            return;
        }
        // The dp width is turned into pixels and capped at the screen width. Example: 300 dp at
        // density 2 is 600 px, which becomes 540 on a 540 px wide screen.
        int width = Math.min((int) (adCellItem.getWidth() * getResources().getDisplayMetrics().density),
                getResources().getDisplayMetrics().widthPixels);
        // The cast holds because initialize added the wrapper to a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adWrapper.getLayoutParams();
        params.width = width;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        adWrapper.setLayoutParams(params);
        ViewGroup.LayoutParams separatorParams = separator.getLayoutParams();
        // The separator gets the same width as the banner.
        separatorParams.width = width;
        separator.setLayoutParams(separatorParams);
    }

    /**
     * @return the height of the shown banner in pixels, 0 without one
     */
    public int getViewHeight() {
        if (!adLoaded || adCellItem == null) {
            return 0;
        }
        // The ad item's height in dp is turned into pixels: 250 dp at density 3 is 750 px.
        return (int) (adCellItem.getHeight() * getResources().getDisplayMetrics().density);
    }

    public AdWrapper getAdWrapper() {
        return adWrapper;
    }

    public View getAdParentView() {
        return adParentView;
    }

    public ImageView getAdLoadingImage() {
        return adLoadingImage;
    }

    public View getVerticalViewAdSeparator() {
        return separator;
    }

    public void setViewJsutCreated(boolean viewJustCreated) {
        this.viewJustCreated = viewJustCreated;
    }
}
