package com.mirabex.tunekast3.utils.calculations;

import android.view.View;
import android.view.ViewGroup;

import java.util.EnumMap;

/**
 * A size rule holding one calculated value (in pixels) per calculation type.
 */
public class TypedUiCalculation implements UiCalculation
{
	/**
	 * Holds one value per type. An EnumMap iterates in declaration order, so setupView applies
	 * Width before Height and then the margins.
	 */
	private final EnumMap<CalculationTypes, Integer> cached = new EnumMap<CalculationTypes, Integer>(CalculationTypes.class);

	public void put(CalculationTypes type, int value)
	{
		cached.put(type, value);
	}

	/**
	 * @return the calculated value of the type, 0 when the rule has none
	 */
	public int getCached(CalculationTypes type)
	{
		// A value of 0 cannot be told apart from a type that was never set.
		Integer value = cached.get(type);
		return value == null ? 0 : value;
	}

	@Override
	public void setupView(View view, UiCalculations calculations)
	{
		for (CalculationTypes type : cached.keySet())
		{
			UiCalculations.apply(view, cached.get(type), type);
		}
	}

	/**
	 * A view that has no layout params gets new wrap-content MarginLayoutParams, so margins can
	 * still be set; apply then installs them on the view.
	 */
	static ViewGroup.LayoutParams params(View view)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null)
		{
			lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return lp;
	}
}
