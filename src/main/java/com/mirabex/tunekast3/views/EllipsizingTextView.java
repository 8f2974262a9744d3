/*
 * A TextView that cuts its text to its line limit whenever it is laid out at a new width. setText
 * keeps the full text, and onLayout cuts it with AutoEllipsizedTextView.cut for the inner width.
 * The cut is shown through setText while a flag is set, so the uncut copy is not overwritten.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A multi-line TextView that ends its text with an ellipsis when it holds more than its maximum lines.
 */
public class EllipsizingTextView extends TextView
{
	private CharSequence fullText;
	/**
	 * Taken from setMaxLines or setLines; while 0, nothing is cut.
	 */
	private int maxLines;
	/**
	 * Set only while onLayout shows the cut text.
	 */
	private boolean settingCut;
	/**
	 * The width of the last cut; -1 forces a new cut on the next layout.
	 */
	private int cutWidth = -1;

	public EllipsizingTextView(Context context)
	{
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setMaxLines(int maxLines)
	{
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		cutWidth = -1;
		requestLayout();
	}

	@Override
	public void setLines(int lines)
	{
		super.setLines(lines);
		this.maxLines = lines;
		cutWidth = -1;
		requestLayout();
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		if (!settingCut)
		{
			fullText = text == null ? "" : text;
			cutWidth = -1;
		}
		super.setText(text, type);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getPaddingLeft() - getPaddingRight();
		// Only cuts again when the width or the text or lines changed.
		if (width > 0 && width != cutWidth && maxLines > 0 && maxLines != Integer.MAX_VALUE)
		{
			cutWidth = width;
			String cut = AutoEllipsizedTextView.cut(getPaint(), fullText.toString(), width, maxLines);
			// Skipping an identical text avoids a setText and a new layout on each pass.
			if (!cut.contentEquals(getText()))
			{
				settingCut = true;
				try
				{
					setText(cut);
				}
				finally
				{
					settingCut = false;
				}
			}
		}
	}
}
