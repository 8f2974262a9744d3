/*
 * Places a close icon in the top-right corner of the car-mode player. A tap removes this player
 * from the UI manager under its own category. It then sends a local broadcast of
 * ACTION_CAR_MODE_CLOSED that carries the car-mode type, so the main screen's receivers in this
 * process learn that car mode ended.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Leaves car mode: closes the car-mode player and tells the main screen it closed.
 */
public class CarModeExitButton extends UiControl
{
	private ImageView button;

	public CarModeExitButton(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		button = new ImageView(view.getContext());
		button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		// One sixth of the screen width, clamped to at least 1 pixel; e.g. 720 px gives 120, while
		// 4 px gives 0 by integer division and is raised to 1.
		int size = Math.max(calculations.getScreenWidth() / 6, 1);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((ViewGroup) view).addView(button, lp);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exit(v);
			}
		});
	}

	private void exit(View v)
	{
		LogFactory.get().i(CarModeExitButton.class, "Car mode closed by the user");
		// The player is removed first; LocalBroadcastManager delivers sendBroadcast
		// asynchronously, so receivers run after the removal.
		player.getUiManager().removePlayer(player.getCategory(), player);
		Intent intent = new Intent(MainActivity.ACTION_CAR_MODE_CLOSED);
		intent.putExtra(MainActivity.EXTRA_CAR_MODE_TYPE, MainActivity.TYPE_CAR_MODE);
		// A local broadcast, seen only by receivers registered in this app's process.
		LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("button", button);
		return views;
	}

	@Override
	public String getName()
	{
		return "Car mode exit";
	}
}
