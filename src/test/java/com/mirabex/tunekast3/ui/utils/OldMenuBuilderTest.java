/*
 * Checks that OldMenuBuilder turns a MenuController's navigation items into a slide-in panel of
 * rows and moves it by swipes. setUp gives the menu five items, two of them named "ad", sets a
 * FrameLayout as its view and registers it with a UiManager. Only after that is the builder
 * created and createMenu called. shownNames reads the panel as root child 0, its row container as
 * the panel's child 0, and each row's text at child 1, checking it against the item in the row's
 * tag. The swipe test drives updateSwipe and completeSwipe, then runs the main looper for a second
 * so the settling animation finishes.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OldMenuBuilderTest
{
	private MenuController menu;
	private OldMenuBuilder builder;
	private FrameLayout root;

	private static MenuItem item(String name)
	{
		MenuItem item = new MenuItem();
		item.setName(name);
		// The reference name is the lowercased name, so both "ad" items also carry "ad" as their
		// reference.
		item.setAppRefName(name.toLowerCase());
		return item;
	}

	@Before
	public void setUp()
	{
		// setup() runs the activity through create, start and resume, so views can be built on it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UiCalculations calculations = new UiCalculations();
		calculations.Initialize(activity);
		UiManager uiManager = new UiManager(calculations);
		NavigationControl navigation = new NavigationControl();
		// The ads sit at positions 1 and 3; the expected menu keeps the other three items in their
		// order.
		navigation.setMenuItems(new ArrayList<MenuItem>(Arrays.asList(item("Podcasts"), item("ad"), item("Schedule"),
				item("ad"), item("Share"))));
		menu = new MenuController();
		menu.setNavigationControl(navigation);
		root = new FrameLayout(activity);
		menu.setView(root);
		uiManager.registerPlayer(menu, activity, null, new HandlerWrapper(activity, new Handler(Looper.getMainLooper())));
		builder = new OldMenuBuilder(menu, activity);
		builder.createMenu();
	}

	private List<String> shownNames()
	{
		// This layout, with the panel at root child 0 holding the rows at its child 0, is what the
		// builder is expected to produce.
		ViewGroup rows = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			names.add(((TextView) row.getChildAt(1)).getText().toString());
			// Each row's tag must be an ImageDownloadHelper whose item has the same name as the
			// row's text.
			assertEquals(names.get(i), ((OldMenuBuilder.ImageDownloadHelper) row.getTag()).item.getName());
		}
		return names;
	}

	@Test
	public void menuHoldsTheNavigationItemsInOrderWithoutAds()
	{
		assertEquals(Arrays.asList("Podcasts", "Schedule", "Share"), shownNames());
		assertEquals(MenuController.MenuState.CLOSE, menu.getState());
		// A freshly built menu is expected to be CLOSE with its panel INVISIBLE.
		assertEquals(View.INVISIBLE, root.getChildAt(0).getVisibility());
	}

	@Test
	public void reloadShowsTheChangedItems()
	{
		menu.getNavigationControl().setMenuItems(new ArrayList<MenuItem>(Arrays.asList(item("ad"), item("Alarm"))));
		// Reload reads the list again from the same NavigationControl. Only "Alarm" is expected,
		// so old rows are replaced rather than added to and the "ad" item is still dropped.
		builder.reloadMenuItems();
		assertEquals(Arrays.asList("Alarm"), shownNames());
	}

	@Test
	public void swipeOpensTheMenuPastHalfAndClosesItBefore()
	{
		View panel = root.getChildAt(0);
		int width = panel.getLayoutParams().width;

		// A drag of 0.6 of the panel width toward the left (for example -240 for a 400-pixel
		// panel) is past half and puts the menu in OPENING.
		builder.updateSwipe(-width * 0.6f);
		assertEquals(MenuController.MenuState.OPENING, menu.getState());
		// With zero velocity the menu settles by position; the test expects it fully OPEN with
		// translation 0.
		builder.completeSwipe(0);
		// The main looper is idled for a second so the settling animation runs to its end.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(MenuController.MenuState.OPEN, menu.getState());
		assertEquals(0f, panel.getTranslationX(), 0.01f);

		// Dragging the open panel back by only 0.2 of its width is short of half, so it settles
		// OPEN again.
		builder.updateSwipe(width * 0.2f);
		builder.completeSwipe(0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(MenuController.MenuState.OPEN, menu.getState());

		// With no drag, a velocity of -1000 alone is expected to close the open menu.
		builder.completeSwipe(-1000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(MenuController.MenuState.CLOSE, menu.getState());
	}
}
