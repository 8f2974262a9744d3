/*
 * Adds a full-width frame along the bottom of the car-mode player view. The frame starts hidden
 * and shows itself only while it has children. Callers put a banner into it through getPanel.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The place of the car-mode player where a banner is shown: a panel along the bottom, hidden while it holds no ad.
 */
public class CarModeAdPannelControl extends UiControl
{
	private FrameLayout panel;

	public CarModeAdPannelControl(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		panel = new FrameLayout(view.getContext());
		panel.setBackgroundColor(view.getResources().getColor(R.color.player_ad_background));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// These are RelativeLayout params with a bottom rule, so the player view has to be a
		// RelativeLayout for the alignment to take effect.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((ViewGroup) view).addView(panel, lp);
		panel.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewAdded(View parent, View child)
			{
				panel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onChildViewRemoved(View parent, View child)
			{
				// The remaining children are counted instead of hiding at once, so removing one of
				// two banners keeps the panel shown.
				panel.setVisibility(panel.getChildCount() > 0 ? View.VISIBLE : View.GONE);
			}
		});
		// Starts hidden because the panel is empty; the first child added fires onChildViewAdded
		// and shows it.
		panel.setVisibility(View.GONE);
	}

	/**
	 * @return the panel a banner is put in
	 */
	public ViewGroup getPanel()
	{
		// Null until setupView has run.
		return panel;
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("panel", panel);
		return views;
	}

	@Override
	public String getName()
	{
		return "Car mode ad panel";
	}
}
