package com.mirabex.tunekast3.utils.calculations;

/**
 * Which size of a view a calculated value stands for.
 */
public enum CalculationTypes
{
	/**
	 * Width and RightMargin scale with the screen's width; the others scale with the height.
	 */
	Width(false),
	Height(true),
	TopMargin(true),
	BottomMargin(true),
	RightMargin(false),
	/**
	 * Sets the top, right and bottom padding to the value; the left padding is kept.
	 */
	PaddingWithoutLeft(true);

	private final boolean vertical;

	CalculationTypes(boolean vertical)
	{
		this.vertical = vertical;
	}

	/**
	 * @return whether the value scales with the screen's height (otherwise with its width)
	 */
	public boolean isVertical()
	{
		return vertical;
	}
}
