package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;

/**
 * The drawer variant of the main menu: while the menu slides in, the screen under it is dimmed.
 */
public class MenuWithDrawer extends CommonMainMenuBuilder
{
	static final float DIMMED_ALPHA = 0.4f;

	private View content;

	public MenuWithDrawer(MenuController menuController, Activity activity, boolean multiStation)
	{
		super(menuController, activity, multiStation);
	}

	@Override
	public void createMenu()
	{
		content = menuController.getView().findViewById(R.id.mainLayout);
		super.createMenu();
	}

	@Override
	protected void onOffsetChanged(float openPart)
	{
		if (content != null)
		{
			content.setAlpha(1f - (1f - DIMMED_ALPHA) * openPart);
		}
	}

	@Override
	public void clearMenu()
	{
		super.clearMenu();
		if (content != null)
		{
			content.setAlpha(1f);
		}
	}
}
