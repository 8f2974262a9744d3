/*
 * Builds the side menu from header and item panels already in the screen layout, and falls back to
 * the inherited legacy menu when either view is missing. createMenu sizes both panels, registers
 * them for sliding, creates and registers the item control and, for multiStation, the header
 * control, then snaps the menu closed. Reloading and clearing go through the item control when it
 * is registered, and through the superclass otherwise.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.controls.MenuHeadControl;
import com.mirabex.tunekast3.ui.controls.MenuItemsControl;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

/**
 * The main menu of the screens laid out with a menu: the station's logo (header) over the list of items, sliding in
 * from the left. For a multi-station app the header also stands for the station chosen.
 */
public class CommonMainMenuBuilder extends OldMenuBuilder
{
	/**
	 * Decides whether the header control is built and the items sit below the header.
	 */
	private final boolean multiStation;

	public CommonMainMenuBuilder(MenuController menuController, Activity activity, boolean multiStation)
	{
		super(menuController, activity);
		this.multiStation = multiStation;
	}

	@Override
	public void createMenu()
	{
		View root = menuController.getView();
		View header = root.findViewById(R.id.menu_header);
		View elements = root.findViewById(R.id.menu_elements);
		// Without both views the legacy menu adds its own scroll panel to the root instead.
		if (header == null || elements == null)
		{
			LogFactory.get().w(CommonMainMenuBuilder.class, "The screen has no menu, the legacy menu is used");
			super.createMenu();
			return;
		}
		// This must be set before setMenuClose, which uses it as the closed offset; a 1080 px
		// screen gives 864 px.
		panelWidth = (int) (screenWidth() * PANEL_WIDTH_PART);
		container = elements;
		// Both panels join panels so that setOffset slides them together.
		for (View panel : new View[] {header, elements})
		{
			ViewGroup.LayoutParams lp = panel.getLayoutParams();
			lp.width = panelWidth;
			panel.setLayoutParams(lp);
			panel.setBackgroundColor(Color.WHITE);
			panels.add(panel);
		}
		if (elements.getLayoutParams() instanceof RelativeLayout.LayoutParams)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) elements.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			if (multiStation)
			{
				// With a header the items are placed below it; without one they start at the top,
				// since the header is hidden.
				lp.addRule(RelativeLayout.BELOW, R.id.menu_header);
			}
			elements.setLayoutParams(lp);
		}
		UiCalculations calculations = menuController.getUiManager().getUiCalculations();
		if (multiStation)
		{
			addControl(new MenuHeadControl(menuController, MenuController.Controls.HEADER), calculations, root);
		}
		else
		{
			header.setVisibility(View.GONE);
			// setOffset marks every panel VISIBLE when not fully closed, so a hidden header left
			// in panels would reappear.
			panels.remove(header);
		}
		addControl(new MenuItemsControl(menuController, MenuController.Controls.ITEMS), calculations, root);
		setMenuClose();
	}

	private void addControl(UiControl control, UiCalculations calculations, View root)
	{
		// Each control is initialized before its views are set up, then stored under its id so
		// getControl finds it later.
		control.initialize();
		control.setupView(calculations, root);
		menuController.getControls().put(control.getId(), control);
	}

	@Override
	public void fillFromNavigationControl()
	{
		// When ITEMS is not a MenuItemsControl, the legacy menu was built, so its rows are
		// refilled instead.
		UiControl items = menuController.getControl(MenuController.Controls.ITEMS);
		if (items instanceof MenuItemsControl)
		{
			((MenuItemsControl) items).reload();
		}
		else
		{
			super.fillFromNavigationControl();
		}
	}

	@Override
	public void clearMenu()
	{
		// No ITEMS control means the legacy menu was built, so its clear detaches the scroll
		// panel. Here the panels belong to the screen layout, so they are only hidden.
		if (menuController.getControl(MenuController.Controls.ITEMS) == null)
		{
			super.clearMenu();
			return;
		}
		stopAnimation();
		for (View panel : panels)
		{
			panel.setVisibility(View.GONE);
		}
		panels.clear();
	}
}
