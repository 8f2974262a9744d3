/*
 * Clips child drawing to a rectangle with only the chosen corners rounded. The setters store the
 * radius and the corner flags and then invalidate. dispatchDraw rebuilds the path from the current
 * size on each draw. A radius of zero or less draws without clipping. buildPath is also used by
 * RoundedImageView.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout clipping its children to rounded corners (the chosen ones).
 */
public class RoundedFrameLayout extends FrameLayout
{
	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private float radius;
	/**
	 * Corner order is top-left, top-right, bottom-right, bottom-left, the order addRoundRect reads
	 * radii in. All corners are rounded by default.
	 */
	private final boolean[] corners = {true, true, true, true};

	public RoundedFrameLayout(Context context)
	{
		super(context);
	}

	public RoundedFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyle)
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
	protected void dispatchDraw(Canvas canvas)
	{
		if (radius > 0)
		{
			// Rebuilding on each draw keeps the clip matching the view after a resize, without an
			// onSizeChanged hook.
			bounds.set(0, 0, getWidth(), getHeight());
			buildPath(clip, bounds, radius, corners);
			// save and restore keep the clip limited to the children's drawing.
			canvas.save();
			canvas.clipPath(clip);
			super.dispatchDraw(canvas);
			canvas.restore();
		}
		else
		{
			super.dispatchDraw(canvas);
		}
	}

	/**
	 * A rectangle whose enabled corners (top-left, top-right, bottom-right, bottom-left) are rounded by the radius.
	 */
	static void buildPath(Path path, RectF bounds, float radius, boolean[] corners)
	{
		// Holds an x and y radius for each corner, which is why corners needs at least four
		// entries. Example: radius 10 with {true, false, false, true} gives {10, 10, 0, 0, 0, 0,
		// 10, 10}.
		float[] radii = new float[8];
		for (int i = 0; i < 4; i++)
		{
			float r = corners[i] ? radius : 0;
			radii[2 * i] = r;
			radii[2 * i + 1] = r;
		}
		// The path is reused between draws, so the previous shape is dropped first.
		path.reset();
		path.addRoundRect(bounds, radii, Path.Direction.CW);
	}
}
