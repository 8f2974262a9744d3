/*
 * Builds the menu header: a container and a station logo that both send the same local broadcast
 * with the station's web site URL, and a logo that loads in the background and is resized once it
 * arrives. setupView binds both views and gives them one shared click listener. It then sets the
 * header height from a scaled dimension and starts the logo load last, so stationImage is already
 * bound when the load callback writes to it. The callback decodes the raw image into a
 * CutBitmapDrawable and posts the view update to the menu's handler.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.optimization.CutBitmapDrawable;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

public class MenuHeadControl extends MenuControl {

    /**
     * Коэффициент увеличения логотипа станции
     */
    public static final float LOGO_SCALE = 1.7f;

    public MenuHeadControl(UiController c, int id) {
        super(c, id);
    }

    private ViewGroup layout;
    private ImageView stationImage;

    @Override
    public void setupView(UiCalculations calc, View v) {
        super.setupView(calc, v);

        layout = v.findViewById(R.id.menu_header);
        stationImage = v.findViewById(R.id.menu_station_image);

        // The URL is read from the station profile on each click, not at setup time, so the
        // broadcast carries the profile value current at the moment of the click.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = asMenu().getDataManager().getStationProfile().getWebSiteUrl();
                Intent i = new Intent();
                // The action string identifies the broadcast, and the two extras carry a type tag
                // and the URL read above.
                i.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");
                i.putExtra("action_type", "web1");
                i.putExtra("action_url", url);
                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(i);
            }
        };
        layout.setOnClickListener(onClickListener);
        stationImage.setOnClickListener(onClickListener);

        // The cast requires the header's parent to be a RelativeLayout; with any other parent this
        // throws ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        lp.height = (int) calc.scaledHeightDimen(R.dimen.n_menu_logo_size);
        layout.setLayoutParams(lp);

        loadLogoImage();
    }

    private void loadLogoImage() {
        // player is cast to MenuController, so this control works only under a menu controller.
        MenuController menu = (MenuController) player;

        String logoImageURL = menu.getDataManager().getStationProfile().getLogoUrl();
        String logoImageMD5 = menu.getDataManager().getStationProfile().getLogoMd5();
        // The last argument, the menu's handler, is passed along with the callback; the logo's MD5
        // from the profile is passed with the URL.
        menu.getImageLoader().asyncLoadImage(
                logoImageURL,
                "logo-icon",
                logoImageMD5,
                true,
                new ImageLoader.LoadedCallback() {
                    @Override
                    public void loaded(ImageLoader.ImageLoaderResult img) {
                        if (img != null) {
                            LogFactory.get().i(MenuController.class, "Logo image loaded");
                            Bitmap bmp = MirabexAppUtils.loadNonPurgeableBitmap(img.getRawImage());
                            final CutBitmapDrawable drawable = new CutBitmapDrawable(bmp, Color.argb(0, 0, 0, 0), "StationLogo", 2);
                            // The view changes only when decoding gives a bitmap; if it gives
                            // null, nothing is posted and nothing is logged.
                            if (bmp != null) {
                                asMenu().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stationImage.setImageDrawable(drawable);

                                        // Height = intrinsic height × image scale × LOGO_SCALE,
                                        // truncated to int; for example 40 px × 1.5 × 1.7 = 102
                                        // px.
                                        int imageHeight = (int) (drawable.getIntrinsicHeight() * asMenu().getUiManager().asScale(UiManager.SCALE_IMAGES) * LOGO_SCALE);
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) stationImage.getLayoutParams();
                                        lp.height = imageHeight;
                                        stationImage.setLayoutParams(lp);
                                    }
                                });
                            }
                        } else {
                            // A null result is only logged, and the image view keeps whatever it
                            // showed before.
                            LogFactory.get().i(MenuController.class, "Fail to load Logo image");
                        }
                    }
                },
                menu.getHandler()
        );
    }

    /**
     * Both views are null until setupView has run.
     */
    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> used = new HashMap<>();

        used.put("layout", layout);
        used.put("stationImage", stationImage);

        return used;
    }

    @Override
    public String getName() {
        return "Menu Header";
    }
}
