/*
 * Robolectric test of UiCalculations on a 720x1280 dp mdpi screen, where one dp is one pixel. Each
 * test gets a new instance, initialised with the application before any value is read. The tests
 * check that dimension resources scale with the screen, that the rule registered for a view id
 * writes sizes into that view's layout params, and how feed cells divide the screen width.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp-mdpi")
public class UiCalculationsTest
{
	private Application app;
	private UiCalculations calculations;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		calculations = new UiCalculations();
		calculations.Initialize(app);
	}

	@Test
	public void sizesScaleWithTheScreen()
	{
		// a screen twice as wide and high as the 360x640 dp reference
		assertEquals(2f * calculations.dimen(R.dimen.p_new_player_height),
				calculations.scaledHeightDimen(R.dimen.p_new_player_height), 0.5f);
		// Width and height both double on this screen, so the width scale is also 2. The
		// half-pixel tolerance absorbs rounding.
		assertEquals(2f * calculations.dimen(R.dimen.p_new_player_control_button_size),
				calculations.scaledWidthDimen(R.dimen.p_new_player_control_button_size), 0.5f);
	}

	@Test
	public void ruleOfAnIdSetsUpItsViews()
	{
		View button = new View(app);
		// setup writes into the view's existing layout params, so some must be set first. The 1x1
		// values are placeholders that setup overwrites.
		button.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		calculations.setup(R.id.play_pause_button_layout, button);
		// The rule for this id gives the width as the scaled button size rounded to whole pixels.
		int size = Math.round(calculations.scaledWidthDimen(R.dimen.p_new_player_control_button_size));
		assertEquals(size, button.getLayoutParams().width);
		assertEquals(calculations.get(R.id.play_pause_button_layout, CalculationTypes.Height),
				button.getLayoutParams().height);

		// The episode image is a square as wide as the screen less the default margin on each
		// side. For example, with 720 px and a 16 px margin, the side is 688.
		int side = calculations.getScreenWidth() - 2 * calculations.dimenInPixels(R.dimen.default_margin);
		assertEquals(side, calculations.get(R.id.episode_imageview, CalculationTypes.Width));
		assertEquals(side, calculations.get(R.id.episode_imageview, CalculationTypes.Height));
		assertEquals(0, calculations.get(R.id.episode_imageview, CalculationTypes.TopMargin));
	}

	@Test
	public void feedCellsShareTheScreenWidth()
	{
		// The rule registered for this id is a VerticalUiCellCalculation, so the cast exposes its
		// cell-sizing methods.
		VerticalUiCellCalculation cell = (VerticalUiCellCalculation) calculations.getCalculation(R.id.n_vertical_cell_id);
		int two = cell.getImageSize(calculations, 2);
		int three = cell.getImageSize(calculations, 3);
		// More columns leave each image less of the width, and even three columns still leave a
		// positive size.
		assertTrue(two > three && three > 0);
		LinearLayout.LayoutParams lp = cell.setupCellView(new LinearLayout.LayoutParams(two, two));
		assertEquals(cell.getMargin(), lp.leftMargin);
		int lineHeight = cell.calculateLineItemHeight(calculations, 2, 4);
		// A line is at least as tall as a two-column image plus one cell margin on each side.
		assertTrue(lineHeight >= two + 2 * cell.getMargin());
	}
}
