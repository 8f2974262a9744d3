package com.mirabex.tunekast3.ui.utils;

import android.graphics.Typeface;

/**
 * A font of the station's style: its typeface and the scale of its text size.
 */
public class CustomFont
{
	private final Typeface typeface;
	private final float scale;

	public CustomFont(Typeface typeface, float scale)
	{
		this.typeface = typeface;
		this.scale = scale;
	}

	public Typeface getTypeface()
	{
		return typeface;
	}

	public float getScale()
	{
		return scale;
	}
}
