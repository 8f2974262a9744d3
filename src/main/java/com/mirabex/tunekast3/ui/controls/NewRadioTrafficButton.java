/*
 * Sets up the traffic button in the top bar. setupView shows its layout and wires the button and
 * layout to broadcast a request to open the traffic screen with a localized title. It also sizes
 * both icons to the top bar control size. The left margin is applied only when the player is a
 * NewRadioPlayer that also supports weather. setContext must be called before initialize, which
 * injects members with that context, and before any click, since the listener uses it for the
 * title and the broadcast.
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
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

import roboguice.RoboGuice;

public class NewRadioTrafficButton extends UiControl {

    private RelativeLayout layout;
    private View button;
    private View alertButton;

    private Context context;

    @Override
    public void initialize() {
        super.initialize();
        RoboGuice.injectMembers(context, this);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public NewRadioTrafficButton(UiController player, int viewId) {
        super(player, viewId);
    }

    /**
     * Puts the same drawable on both icons; fields that are still null before setupView are
     * skipped.
     */
    public void setBackground(Drawable drawable) {
        if (button != null) {
            ((ImageView) button).setImageDrawable(drawable);
        }
        if(alertButton!= null) {
            ((ImageView) alertButton).setImageDrawable(drawable);
        }
    }



    /**
     * Does nothing when the root view has no traffic layout.
     */
    public static void hideTraffic(ViewGroup rootView) {
        View topBar = rootView.findViewById(R.id.traffic_button_layout);
        if (topBar != null) {
            topBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupView(UiCalculations calculations, View view) {
        super.setupView(calculations, view);
        layout = (RelativeLayout) view.findViewById(R.id.traffic_button_layout);
        button = view.findViewById(R.id.traffic_button);
        alertButton =  view.findViewById(R.id.traffic_alert_button);

        View.OnClickListener openTraffic = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the stored context rather than the clicked view's, so if setContext was
                // never called the getString call throws at click time.
                Intent data = new Intent();
                data.setAction("com.mirabex.WKIMFM.menuItemClicked");
                data.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
                data.putExtra("nxt_scrn_title", context.getString(R.string.traffic_title));
                data.putExtra("com.mirabex.WKIMFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
                data.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
                LocalBroadcastManager.getInstance(context).sendBroadcast(data);
            }
        };
        button.setOnClickListener(openTraffic);
        layout.setOnClickListener(openTraffic);
        layout.setVisibility(View.VISIBLE);

        calculations.setup(R.id.ui_top_bar_controls_size, button);
        calculations.setup(R.id.ui_top_bar_controls_size, alertButton);

        // The instanceof check lets other player types skip the margin instead of failing the
        // cast. For example, with weather supported the layout gets the left margin, and with
        // traffic alone it does not.
        if (player instanceof NewRadioPlayer) {
            if (((NewRadioPlayer) player).isSupportWeather()) {
                calculations.setup(R.id.ui_main_player_button_left_margin, layout);
            }
        }

    }


    @Override
    public HashMap<String, View> listUsedViews() {
        // Reports layout and button under fixed keys; both are null before setupView.
        HashMap<String, View> views = new HashMap<String, View>();
        views.put("layout", layout);
        views.put("button", button);
        return views;
    }

    @Override
    public String getName() {
        return "Traffic controller";
    }
}
