/*
 * Runs a callback from onScrollChanged whenever the bottom of the last child is at or above the
 * bottom of the visible area. It fires on every scroll change that ends there, not just the first
 * one.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells once its content has been scrolled to the end.
 */
public class ScrollViewWithScrollListener extends ScrollView
{
	private Runnable onEndReached;

	public ScrollViewWithScrollListener(Context context)
	{
		super(context);
	}

	public ScrollViewWithScrollListener(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollViewWithScrollListener(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnEndReached(Runnable onEndReached)
	{
		this.onEndReached = onEndReached;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (onEndReached == null || getChildCount() == 0)
		{
			return;
		}
		View content = getChildAt(getChildCount() - 1);
		// Example: a child bottom of 1500, a height of 600 and scrollY 900 give 0, so the callback
		// runs. scrollY 890 gives 10, so it does not.
		if (content.getBottom() - (getHeight() + getScrollY()) <= 0)
		{
			Runnable runnable = onEndReached;
			runnable.run();
		}
	}
}
