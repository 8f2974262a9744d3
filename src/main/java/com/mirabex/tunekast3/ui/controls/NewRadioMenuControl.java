/*
 * Sets up the top bar. It shows the bar and makes both the bar and its menu button send a local
 * broadcast asking to open the menu. It fills the station title from the player and sizes the
 * title to the width left beside the traffic and weather controls. setupView casts the player to
 * NewRadioPlayer without checking, so only that player type fits. hideTopBar is static and can
 * hide the same bar in any root view.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

public class NewRadioMenuControl extends UiControl {
    private View button;
    private RelativeLayout layout;
    private TextView stationTitle;

    public NewRadioMenuControl(UiController player, int viewId) {
        super(player, viewId);
    }

    /**
     * Does nothing when the root view has no bar layout, so it can be called on layouts that lack
     * one.
     */
    public static void hideTopBar(ViewGroup rootView) {
        View topBar = rootView.findViewById(R.id.menu_button_layout);
        if (topBar != null) {
            topBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupView(UiCalculations calculations, View view) {
        super.setupView(calculations, view);
        layout = (RelativeLayout) view.findViewById(R.id.menu_button_layout);
        layout.setVisibility(View.VISIBLE);
        button = view.findViewById(R.id.menu_button_view);
        stationTitle = (TextView) view.findViewById(R.id.station_title);

        View.OnClickListener openMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both button and layout, so a tap anywhere on the bar opens
                // the menu; the broadcast uses the clicked view's context and stays inside the app
                // process.
                Intent data = new Intent();
                data.setAction("com.mirabex.WKIMFM.menuItemClicked");
                data.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.OPEN_MENU);
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(data);
            }
        };

        button.setOnClickListener(openMenuListener);
        layout.setOnClickListener(openMenuListener);

        layout.setVisibility(View.VISIBLE);
        if (stationTitle != null) {
            stationTitle.setText(((NewRadioPlayer) player).getStationTitle());
        }

        NewRadioPlayer radioPlayer = (NewRadioPlayer) player;
        int paddingSize = (int) calculations.get(R.id.ui_top_bar_controls_size, CalculationTypes.Height);
        int margin = (int) calculations.get(R.id.ui_main_player_button_left_margin, CalculationTypes.Width);

        // Each supported side control reserves its size plus one margin. With neither control, one
        // control's size is reserved anyway, and two margins are always added. Example with size
        // 40 and margin 10: traffic and weather give 100 + 20 = 120, and neither gives 40 + 20 =
        // 60.
        int requiredSize = 0;
        if (radioPlayer.isSupportTraffic()) {
            requiredSize += paddingSize;
            requiredSize += margin;
        }

        if (radioPlayer.isSupportWeather()) {
            requiredSize += paddingSize;
            requiredSize += margin;
        }
        if (requiredSize == 0) {
            requiredSize += paddingSize;
        }
        requiredSize += margin * 2;

        // the station title gets the screen width left between the controls on both sides
        int newLogotypeSize = calculations.getScreenWidth() - requiredSize * 2;
        // The reserved width is doubled to keep both sides equal. On a screen 1080 wide, 120
        // leaves 840 for the title and 60 leaves 960.
        if (stationTitle != null) {
            ViewGroup.LayoutParams textLayoutParams = stationTitle.getLayoutParams();
            textLayoutParams.width = newLogotypeSize;
            stationTitle.setLayoutParams(textLayoutParams);
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        // Reports layout and button under fixed keys; both are null until setupView has run.
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        return views;
    }

    @Override
    public String getName() {
        return "Menu controller";
    }
}
