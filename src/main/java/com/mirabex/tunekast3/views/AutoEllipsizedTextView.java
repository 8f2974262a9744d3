package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that cuts its text, ending it with an ellipsis, so that it fits a number of lines.
 */
public class AutoEllipsizedTextView extends TextView
{
	static final String ELLIPSIS = "\u2026";

	private String fullText;

	public AutoEllipsizedTextView(Context context)
	{
		super(context);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * @return the text cut to fit the lines of the width (and as many lines as the height holds), with an ellipsis
	 * when cut
	 */
	public String getCuttedTextForSizesForLines(String text, int width, int height, int lines)
	{
		int maxLines = lines;
		int lineHeight = getLineHeight();
		if (height > 0 && lineHeight > 0)
		{
			maxLines = Math.min(lines, Math.max(1, height / lineHeight));
		}
		return cut(getPaint(), text, width - getPaddingLeft() - getPaddingRight(), maxLines);
	}

	/**
	 * Shows the text, cut with an ellipsis to the view's lines once its width is known.
	 */
	public void setTextWithEllipsizing(String text)
	{
		fullText = text;
		applyEllipsizing(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (fullText != null && w != oldw)
		{
			applyEllipsizing(w);
		}
	}

	private void applyEllipsizing(int width)
	{
		if (fullText == null)
		{
			return;
		}
		int lines = getMaxLines() > 0 && getMaxLines() < Integer.MAX_VALUE ? getMaxLines() : 1;
		setText(width > 0 ? cut(getPaint(), fullText, width - getPaddingLeft() - getPaddingRight(), lines) : fullText);
	}

	static String cut(TextPaint paint, String text, int width, int lines)
	{
		if (text == null || width <= 0 || lines <= 0)
		{
			return text == null ? "" : text;
		}
		if (fits(paint, text, width, lines))
		{
			return text;
		}
		int low = 0;
		int high = text.length();
		while (low < high)
		{
			int mid = (low + high + 1) / 2;
			if (fits(paint, text.substring(0, mid).trim() + ELLIPSIS, width, lines))
			{
				low = mid;
			}
			else
			{
				high = mid - 1;
			}
		}
		return text.substring(0, low).trim() + ELLIPSIS;
	}

	private static boolean fits(TextPaint paint, String text, int width, int lines)
	{
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		return layout.getLineCount() <= lines;
	}
}
