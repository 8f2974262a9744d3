/*
 * Supplies one page for a view switcher, showing the image of the currently playing item in a
 * rounded view. The page count is 1 when an item is given and 0 otherwise. UiCalculations and
 * UiManager are injected through RoboGuice at the end of the constructor. createPage loads the
 * image asynchronously from the atlas cache and sets it through the handler, falling back to the
 * cache's empty drawable. checkClick sends the item's action data as a local broadcast.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class CurrentMasterFactory extends BaseViewSwitcherFactory {

    public static final String INTENT_TYPE = "CurrentMasterIntentType";
    public static final String INTENT_BREAING_NEWS_DATA = "BREAING_NEWS_DATA";


    public static int INTENT_DEFAULT = 0;
    public static int INTENT_BREAKING_NEWS = 1;
    public static int INTENT_BREAKING_NEWS_FINISH = 2;


    private CurrentPlayingDisplayableItem item;
    /**
     * Holds scaleParam, passed to the atlas cache as the target width when loading the image.
     */
    private int width = 0;

    private HandlerWrapper handlerWrapper;

    private AtlasCache currentMasterAtlasCache;


    /**
     * Reset to false on every createPage call, then taken from the item if one exists.
     */
    private boolean isBreakingNews;

    @Inject
    private UiCalculations uiCalculations;
    @Inject
    private UiManager uiManager;

    public CurrentMasterFactory(Context context, CurrentPlayingDisplayableItem item,
                                AtlasCache defaultImageAtlasCache, HandlerWrapper handlerWrapper, int scaleParam) {
        this.context = context;
        this.currentMasterAtlasCache = defaultImageAtlasCache;
        this.width = scaleParam;
        this.pageQuantity = 0;
        this.item = item;
        this.handlerWrapper = handlerWrapper;
        // The page count is fixed here; setPageQuantity below ignores its argument.
        if (item != null) pageQuantity = 1;
        // The injected fields stay null until this call, so createPage relies on the constructor
        // having finished.
        RoboGuice.injectMembers(context, this);
    }


    /**
     * Data source for both the page image and the click broadcast extras.
     */
    public interface CurrentPlayingDisplayableItem {

        public String playDisplayableGetTitle();

        public String playDisplayableGetDescription();

        public String playDisplayableGetCellImageUrl();

        public String playDisplayableGetCellImageMd5();

        public String playDisplayableGetCellAtmType();

        public String playDisplayableGetCellAtmUrl();

        public boolean playDisplayableIsBreakingNews();

        String getId();
    }



    @Override
    public View createPage(final int position) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.curent_master_item, null);
        uiManager.setDefaultFontForView(view);

        final RoundedImageView imageCurrentView = (RoundedImageView)view.findViewById(R.id.currentMasterImageView);
        ViewGroup.LayoutParams imageLP = imageCurrentView.getLayoutParams();
        // The image height is set to the screen width, e.g. 1080 px high on a 1080 px wide screen.
        imageLP.height = uiCalculations.getScreenWidth();
        imageCurrentView.setLayoutParams(imageLP);
        imageCurrentView.setRadius(uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius));
        imageCurrentView.setCornersEnabled(true, true, true, true);


        isBreakingNews = false;

        if (item != null) {
            isBreakingNews = item.playDisplayableIsBreakingNews();
            // Cache key is "currentPlayingImage_" plus the item id, e.g. id "42" gives
            // "currentPlayingImage_42"; the md5 and width go to the cache along with it.
            currentMasterAtlasCache.loadOrGetDrawable(item.playDisplayableGetCellImageUrl(),
                    "currentPlayingImage_" + item.getId(), item.playDisplayableGetCellImageMd5(), width, null, true, null, new AtlasCache.LoadDrawableCallback() {
                        @Override
                        public void loaded(final Drawable what, Object state) {
                            // The view is updated only inside a runnable posted to the handler,
                            // whatever thread delivers the result.
                            handlerWrapper.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null result shows the cache's empty drawable instead of
                                    // leaving the view blank.
                                    if (what == null)
                                        imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
                                    else
                                        imageCurrentView.setImageDrawable(what);
                                }
                            });
                        }
                    }, handlerWrapper.getHandler());

        }
        else {
            imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());

        }

        return view;
    }

    @Override
    public void setPageQuantity(int pageQuantity) {

    }

    @Override
    public void checkClick(MotionEvent motionEvent) {
        // Without an item no broadcast is sent. The extras copy the item's action type and URL,
        // title, description, image URL and md5, and LocalBroadcastManager delivers them only to
        // receivers in this process.
        if (item != null) {
            Intent i = new Intent();
            i.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");
            i.putExtra("action_type", item.playDisplayableGetCellAtmType());
            i.putExtra("action_url", item.playDisplayableGetCellAtmUrl());
            i.putExtra("line1", item.playDisplayableGetTitle());
            i.putExtra("line2", item.playDisplayableGetDescription());
            i.putExtra("img_url", item.playDisplayableGetCellImageUrl());
            i.putExtra("img_md5", item.playDisplayableGetCellImageMd5());

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }
}
