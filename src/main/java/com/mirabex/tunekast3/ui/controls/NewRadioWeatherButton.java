/*
 * Sets up the weather button in the top bar. setupView shows the layout and points the button, its
 * alert variant and the layout at one listener that posts a runnable to the player's handler. When
 * the runnable runs, requestWeather reads the station profile and broadcasts a request to open the
 * weather screen with the profile's weather URL. initialize injects the annotated fields through
 * RoboGuice with the context given to setContext, so setContext comes first. dataManager stays
 * null until initialize runs.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

public class NewRadioWeatherButton extends UiControl {

    private RelativeLayout layout;
    private View button;
    private View alertButton;
    private Context context;
    /**
     * Filled by RoboGuice.injectMembers in initialize, not by the constructor.
     */
    @Inject
    private WeatherHelper weatherHelper;

    @Inject
    private DataManager dataManager;

    @Inject
    private LocationProvider locationProvider;

    public NewRadioWeatherButton(UiController controller, int id) {
        super(controller, id);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void initialize() {
        super.initialize();
        RoboGuice.injectMembers(context, this);
    }

    /**
     * Puts the same drawable on both icons; fields that are still null before setupView are
     * skipped.
     */
    public void setBackground(Drawable drawable) {
        if (button != null) {
            ((ImageView) button).setImageDrawable(drawable);
        }
        if (alertButton != null) {
            ((ImageView) alertButton).setImageDrawable(drawable);
        }
    }

    /**
     * Does nothing when the root view has no weather layout.
     */
    public static void hideWeather(ViewGroup rootView) {
        View topBar = rootView.findViewById(R.id.weather_button_layout);
        if (topBar != null) {
            topBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupView(UiCalculations calculations, View view) {
        super.setupView(calculations, view);
        layout = (RelativeLayout) view.findViewById(R.id.weather_button_layout);
        layout.setVisibility(View.VISIBLE);
        button = view.findViewById(R.id.weather_button);
        alertButton = view.findViewById(R.id.weather_alert_button);

        View.OnClickListener openWeatherListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting moves the request to the handler's thread, to run later instead of
                // inside the click.
                player.getHandler().post(requestWeatherRunnable);
            }
        };
        button.setOnClickListener(openWeatherListener);
        alertButton.setOnClickListener(openWeatherListener);
        layout.setOnClickListener(openWeatherListener);

        // Both icons get the top bar control size; unlike traffic, no margin is applied here.
        calculations.setup(R.id.ui_top_bar_controls_size, button);
        calculations.setup(R.id.ui_top_bar_controls_size, alertButton);
    }

    private void requestWeather() {
        // Without a station profile nothing is sent, and the click has no visible effect.
        StationProfile stationProfile = dataManager.getStationProfile();
        if (stationProfile != null) {
            Intent data = new Intent();
            data.setAction("com.mirabex.WKIMFM.menuItemClicked");
            data.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
            data.putExtra("com.mirabex.WKIMFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
            data.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
            data.putExtra("nxt_scrn_title", context.getString(R.string.weather_title));
            // The URL is passed exactly as the profile gives it, for the next screen to load.
            data.putExtra("nxt_scrn_url", stationProfile.getWeatherUrl());
            LocalBroadcastManager.getInstance(context).sendBroadcast(data);
        }
    }

    /**
     * Kept as one field so every click posts the same runnable instance.
     */
    private Runnable requestWeatherRunnable = new Runnable() {
        @Override
        public void run() {
            requestWeather();
        }
    };


    @Override
    public HashMap<String, View> listUsedViews() {
        // Unlike the menu and traffic controls, this one also reports the alert button.
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        views.put("alert_button", alertButton);
        return views;
    }

    @Override
    public String getName() {
        return "New Weather controller";
    }
}
