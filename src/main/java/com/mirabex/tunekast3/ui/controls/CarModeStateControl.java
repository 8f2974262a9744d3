/*
 * Adds a centred white label near the bottom of the player's layout and rewrites it from the
 * player's events. setupView must run first: until then the label is null and events are ignored.
 * Events 50 and 40 show the buffering text, and event 40 adds the percentage from its bundle until
 * that reaches 100. Every other handled event hides the label.
 */
package com.mirabex.tunekast3.ui.controls;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The status line of the car-mode player: "buffering" (with its percentage) while the audio loads, nothing otherwise.
 */
public class CarModeStateControl extends UiControl
{
	private static final int STATE_STOPPED = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_BUFFERING = 2;

	private TextView label;

	public CarModeStateControl(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		label = new TextView(view.getContext());
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The label is lifted by a fifth of the screen height, e.g. 384 for a screen height of
		// 1920.
		lp.bottomMargin = calculations.getScreenHeight() / 5;
		((ViewGroup) view).addView(label, lp);
		// The label starts hidden.
		show(STATE_STOPPED, -1);
	}

	@Override
	public void onMessage(int category, int what, Bundle data)
	{
		switch (what)
		{
			case 10:
			case 25:
				show(STATE_PLAYING, -1);
				break;
			case 20:
			case 30:
				show(STATE_STOPPED, -1);
				break;
			case 50:
				show(STATE_BUFFERING, -1);
				break;
			case 40:
				// A missing bundle or key gives -1, which shows the text without a percentage. A
				// value of 100 or more counts as playing and hides the label.
				int percent = data == null ? -1 : data.getInt(MediaPlayerService.BUFFER_PERCENT, -1);
				show(percent >= 100 ? STATE_PLAYING : STATE_BUFFERING, percent);
				break;
		}
	}

	private void show(int newState, int percent)
	{
		if (label == null)
		{
			return;
		}
		if (newState == STATE_BUFFERING)
		{
			String text = label.getContext().getString(R.string.buffering_please_wait_title);
			// For example, a percentage of 45 appends " 45%".
			label.setText(percent >= 0 ? text + " " + percent + "%" : text);
			label.setVisibility(View.VISIBLE);
		}
		else
		{
			label.setText("");
			// INVISIBLE keeps the label's space, so the layout does not shift when buffering
			// starts or ends.
			label.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("label", label);
		return views;
	}

	@Override
	public String getName()
	{
		return "Car mode state";
	}

	@Override
	public void finalize()
	{
		super.finalize();
		// This control added the label, so it also takes it out of the player's layout.
		removeFromParent(label);
		label = null;
	}
}
