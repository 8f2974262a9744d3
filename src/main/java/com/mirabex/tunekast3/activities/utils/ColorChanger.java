package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds backgrounds and text colours in the station's colour.
 */
public class ColorChanger
{
	private static final int[] SELECTED = {android.R.attr.state_selected};
	private static final int[] PRESSED = {android.R.attr.state_pressed};
	private static final int[] DEFAULT = {};

	/**
	 * A rectangle of the colour with the chosen corners rounded.
	 */
	public static Drawable buildRoundedDrawable(Context context, float radius, int color, boolean topLeft,
			boolean topRight, boolean bottomRight, boolean bottomLeft)
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(color);
		float tl = topLeft ? radius : 0;
		float tr = topRight ? radius : 0;
		float br = bottomRight ? radius : 0;
		float bl = bottomLeft ? radius : 0;
		drawable.setCornerRadii(new float[] {tl, tl, tr, tr, br, br, bl, bl});
		return drawable;
	}

	/**
	 * A button background: the selected (or pressed) drawable tinted with the colour, the other one as it is.
	 */
	public static Drawable buildButtonSelectorDrawable(Context context, int selectedRes, int nonSelectedRes, int color)
	{
		Drawable selected = tinted(context, selectedRes, color);
		Drawable normal = context.getResources().getDrawable(nonSelectedRes).mutate();
		return selector(selected, normal);
	}

	/**
	 * A button background: filled with the colour when selected (or pressed), outlined with it otherwise.
	 */
	public static Drawable buildStrokedButtonSelectorDrawable(Context context, int selectedRes, int nonSelectedRes,
			int color)
	{
		Drawable selected = tinted(context, selectedRes, color);
		Drawable normal = context.getResources().getDrawable(nonSelectedRes).mutate();
		if (normal instanceof GradientDrawable)
		{
			int stroke = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
			((GradientDrawable) normal).setStroke(stroke, color);
		}
		else
		{
			normal.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		return selector(selected, normal);
	}

	/**
	 * Text colours: the resource's colour when selected (or pressed), the given colour otherwise.
	 */
	public static ColorStateList buildTextColorSelector(Context context, int selectedColorRes, int color)
	{
		int selected = context.getResources().getColor(selectedColorRes);
		return new ColorStateList(new int[][] {SELECTED, PRESSED, DEFAULT}, new int[] {selected, selected, color});
	}

	private static Drawable tinted(Context context, int res, int color)
	{
		Drawable drawable = context.getResources().getDrawable(res).mutate();
		if (drawable instanceof GradientDrawable)
		{
			((GradientDrawable) drawable).setColor(color);
		}
		else
		{
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		return drawable;
	}

	private static Drawable selector(Drawable selected, Drawable normal)
	{
		StateListDrawable states = new StateListDrawable();
		states.addState(SELECTED, selected);
		states.addState(PRESSED, selected);
		states.addState(DEFAULT, normal);
		return states;
	}
}
