/*
 * Rounds the chosen corners of an ImageView by clipping its own onDraw to a path built by
 * RoundedFrameLayout.buildPath. The background is drawn by View before onDraw, so it stays
 * unclipped. A radius of zero or less draws normally.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose chosen corners are rounded.
 */
public class RoundedImageView extends ImageView
{
	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private float radius;
	/**
	 * Same corner order as the setCornersEnabled parameters, with all corners rounded by default.
	 */
	private final boolean[] corners = {true, true, true, true};

	public RoundedImageView(Context context)
	{
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setRadius(float radius)
	{
		this.radius = radius;
		invalidate();
	}

	public void setCornersEnabled(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft)
	{
		corners[0] = topLeft;
		corners[1] = topRight;
		corners[2] = bottomRight;
		corners[3] = bottomLeft;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (radius > 0)
		{
			// The rounded rectangle spans the whole view and ignores padding.
			bounds.set(0, 0, getWidth(), getHeight());
			RoundedFrameLayout.buildPath(clip, bounds, radius, corners);
			canvas.save();
			canvas.clipPath(clip);
			super.onDraw(canvas);
			canvas.restore();
		}
		else
		{
			super.onDraw(canvas);
		}
	}
}
