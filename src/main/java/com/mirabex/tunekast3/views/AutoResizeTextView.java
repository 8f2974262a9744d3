/*
 * Fits text to the view by lowering its size during layout. A size set from outside becomes the
 * upper bound, and onLayout then searches down from it in one-pixel steps. The fitted size is
 * applied through the base setter while the resizing flag is up, so it is not taken as a new
 * bound. Results are cached per text and padded size until the bound changes.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size (down from the size set) until its text fits the view.
 */
public class AutoResizeTextView extends TextView
{
	/**
	 * Lower limit in pixels, the same unit as getTextSize, below which fittingSize never returns.
	 */
	private static final float MIN_TEXT_SIZE = 8f;

	/**
	 * Upper bound of the search, taken at construction and again on each setTextSize from outside.
	 */
	private float maxTextSize;
	private boolean sizeCacheEnabled = true;
	private final SparseIntArray sizeCache = new SparseIntArray();
	/**
	 * Set only while onLayout applies a fitted size, so the override neither resets the bound and
	 * cache nor requests another layout.
	 */
	private boolean resizing;

	public AutoResizeTextView(Context context)
	{
		super(context);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	/**
	 * Whether sizes found for a text and width are kept for the next time.
	 */
	public void enableSizeCache(boolean enable)
	{
		sizeCacheEnabled = enable;
		sizeCache.clear();
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		super.setTextSize(unit, size);
		if (!resizing)
		{
			maxTextSize = getTextSize();
			sizeCache.clear();
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getPaddingLeft() - getPaddingRight();
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		if (width > 0 && height > 0)
		{
			float size = fittingSize(getText().toString(), width, height);
			if (size != getTextSize())
			{
				resizing = true;
				try
				{
					super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
				finally
				{
					resizing = false;
				}
			}
		}
	}

	private float fittingSize(String text, int width, int height)
	{
		// The key has no text size in it, which is why setTextSize clears the cache when the bound
		// changes.
		int key = (text + "|" + width + "|" + height).hashCode();
		if (sizeCacheEnabled && sizeCache.indexOfKey(key) >= 0)
		{
			return sizeCache.get(key);
		}
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// Example: with a bound of 20 and text that first fits at 17, sizes 20, 19, 18 and 17 are
		// tried. If nothing fits, the loop ends at 8 or just below, such as 7.5 from 8.5, and the
		// next line raises that to 8.
		while (size > MIN_TEXT_SIZE)
		{
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
			int maxLines = getMaxLines();
			// A non-positive max-lines value counts as no line limit, leaving only the height
			// check.
			if (layout.getHeight() <= height && (maxLines <= 0 || layout.getLineCount() <= maxLines))
			{
				break;
			}
			size -= 1f;
		}
		size = Math.max(size, MIN_TEXT_SIZE);
		if (sizeCacheEnabled)
		{
			// The value is stored as an int, so a fitted 14.5 is returned as 14 on later cache
			// hits.
			sizeCache.put(key, (int) size);
		}
		return size;
	}
}
