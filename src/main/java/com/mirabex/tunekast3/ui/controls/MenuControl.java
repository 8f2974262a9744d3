/*
 * Base for controls whose player is a MenuController; asMenu casts player and throws
 * ClassCastException for any other controller.
 */
package com.mirabex.tunekast3.ui.controls;

import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;

/**
 * A control of the main menu.
 */
public abstract class MenuControl extends UiControl
{
	public MenuControl(UiController player, int id)
	{
		super(player, id);
	}

	protected MenuController asMenu()
	{
		return (MenuController) player;
	}
}
