/*
 * Supplies pages to a ViewSwitcher, which asks the factory for its child views through makeView;
 * each such view is the subclass's page for position zero.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

public abstract class BaseViewSwitcherFactory implements ViewSwitcher.ViewFactory
{
	protected Context context;
	protected int pageQuantity;

	public abstract View createPage(int position);

	public abstract void setPageQuantity(int pageQuantity);

	public abstract void checkClick(MotionEvent motionEvent);

	public int getPageQuantity()
	{
		return pageQuantity;
	}

	@Override
	public View makeView()
	{
		// Every view the switcher creates starts as page zero, so the subclass must fill in other
		// positions later.
		return createPage(0);
	}
}
