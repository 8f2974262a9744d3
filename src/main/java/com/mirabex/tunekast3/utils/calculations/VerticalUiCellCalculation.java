package com.mirabex.tunekast3.utils.calculations;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;

/**
 * Sizes of the cells of the main feed: a line holds a number of columns of square images, each with lines of text
 * under it, separated by the cell margin.
 */
public class VerticalUiCellCalculation implements UiCalculation
{
	private final UiCalculations calculations;

	public VerticalUiCellCalculation(UiCalculations calculations)
	{
		this.calculations = calculations;
	}

	public int getMargin()
	{
		return calculations.dimenInPixels(R.dimen.vertical_ui_cells_margin);
	}

	/**
	 * @return the side of a cell's image when the line holds the given number of columns
	 */
	public int getImageSize(UiCalculations uic, int columns)
	{
		int count = Math.max(1, columns);
		int width = uic.getScreenWidth() - 2 * uic.dimenInPixels(R.dimen.default_margin);
		return Math.max(0, width / count - 2 * getMargin());
	}

	private int textLineHeight(UiCalculations uic)
	{
		return uic.getHeightForTextForRes(R.dimen.small_text_size, Typeface.DEFAULT, 1f);
	}

	/**
	 * @return the height of a cell: its image and the text under it (at least the title height)
	 */
	public int getItemHeight(UiCalculations uic, int titleHeight, int imageSize, int textLines)
	{
		return imageSize + Math.max(titleHeight, textLines * textLineHeight(uic));
	}

	/**
	 * @return the height of a whole line of cells, margins included
	 */
	public int calculateLineItemHeight(UiCalculations uic, int columns, int textLines)
	{
		int titleHeight = (int) uic.dimen(R.dimen.n_vertical_title_image_cell_height);
		return getItemHeight(uic, titleHeight, getImageSize(uic, columns), textLines) + 2 * getMargin();
	}

	/**
	 * @return the height of a text line of an inline (image beside text) RSS cell
	 */
	public int getRssInlineHeight(UiCalculations uic, int textLines)
	{
		return textLines * textLineHeight(uic);
	}

	public <T extends ViewGroup.LayoutParams> T setupLineItem(UiCalculations uic, int columns, int textLines,
			int titleHeight, T lp)
	{
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = getItemHeight(uic, titleHeight, getImageSize(uic, columns), textLines) + 2 * getMargin();
		return lp;
	}

	public <T extends ViewGroup.LayoutParams> T setupRssInlineItem(UiCalculations uic, int columns, T lp)
	{
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = getRssInlineHeight(uic, 4) + 2 * getMargin();
		return lp;
	}

	/**
	 * An inline RSS cell shares its line's width with the others and is as high as its text lines (at least the
	 * height given).
	 */
	public <T extends LinearLayout.LayoutParams> T setupRssInlineCellView(T lp, int height, UiCalculations uic,
			int textLines)
	{
		lp.width = 0;
		lp.weight = 1;
		lp.height = Math.max(height, getRssInlineHeight(uic, textLines));
		return setupCellView(lp);
	}

	public <T extends ViewGroup.MarginLayoutParams> T setupCellView(T lp)
	{
		int margin = getMargin();
		lp.setMargins(margin, margin, margin, margin);
		return lp;
	}

	@Override
	public void setupView(View view, UiCalculations uic)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams)
		{
			view.setLayoutParams(setupCellView((ViewGroup.MarginLayoutParams) lp));
		}
	}
}
