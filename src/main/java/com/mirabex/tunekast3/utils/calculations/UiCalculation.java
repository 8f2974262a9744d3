package com.mirabex.tunekast3.utils.calculations;

import android.view.View;

/**
 * The size rule of one kind of view.
 */
public interface UiCalculation
{
	/**
	 * UiCalculations.setup calls this for each view carrying the rule's id.
	 */
	void setupView(View view, UiCalculations calculations);
}
