/*
 * Checks that a player registered with UiManager under category 10 shows each play-state message
 * through its controls, and stops getting messages once removed. RadioPlayer builds two controls
 * on its view: a state control holding a text label, registered for a set of event codes, and an
 * icons control holding the play/pause image. Both go into the player's controls map by id. setUp
 * sets the view, registers the player with a main-looper handler and only then calls setupView.
 * The tests send messages through the manager and read the views back by the names "label" and
 * "playPause".
 */
package com.mirabex.tunekast3.ui;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.controls.CarModeIconsControl;
import com.mirabex.tunekast3.ui.controls.CarModeStateControl;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiControllerTest
{
	/** A car-mode-like player of the live radio holding the state label and the play/pause icon. */
	static class RadioPlayer extends UiController
	{
		/**
		 * Kept in a field so the tests can reach the label view through listUsedViews.
		 */
		CarModeStateControl state;
		/**
		 * Kept in a field so the tests can read which drawable the play/pause image was set from.
		 */
		CarModeIconsControl icons;

		@Override
		public int getCategory()
		{
			// Category 10 is the one that receiveMessage addresses in the tests; a message sent to
			// category 25 does not reach this player.
			return 10;
		}

		@Override
		public void setupView()
		{
			// The controls below are laid out on getView() with uiCalculations, so the base setup
			// runs before them.
			super.setupView();
			state = new CarModeStateControl(this, 1);
			state.initialize();
			state.setupView(uiCalculations, getView());
			// The tests send event codes 50 (label shown with the buffering text), 30 (label
			// hidden) and 10, all in this list.
			registerListener(state, 10, 30, 20, 50, 40, 25);
			// Keyed by control id; after removePlayer the test expects this map to be empty.
			controls.put(state.getId(), state);
			icons = new CarModeIconsControl(this, 2);
			icons.initialize();
			icons.setupView(uiCalculations, getView());
			controls.put(icons.getId(), icons);
		}
	}

	private UiManager uiManager;
	private RadioPlayer player;

	@Before
	public void setUp()
	{
		Application app = RuntimeEnvironment.getApplication();
		UiCalculations calculations = new UiCalculations();
		calculations.Initialize(app);
		uiManager = new UiManager(calculations);
		player = new RadioPlayer();
		// setupView lays the controls on getView(), so the view is set before it runs.
		player.setView(new RelativeLayout(app));
		uiManager.registerPlayer(player, app, null, new HandlerWrapper(app, new Handler(Looper.getMainLooper())));
		player.setupView();
	}

	private TextView label()
	{
		return (TextView) player.state.listUsedViews().get("label");
	}

	private int icon()
	{
		ImageView view = (ImageView) player.icons.listUsedViews().get("playPause");
		// getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
		// compared with R.drawable constants.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playStateChangeIsShownByEachControl()
	{
		// Event 50 is expected to show the label with text starting with the buffering title and
		// to switch the icon to pause.
		uiManager.receiveMessage(10, 50, null);
		assertEquals(View.VISIBLE, label().getVisibility());
		assertTrue(label().getText().toString().startsWith(
				RuntimeEnvironment.getApplication().getString(R.string.buffering_please_wait_title)));
		assertEquals(R.drawable.tk8_pause, icon());

		uiManager.receiveMessage(10, 30, null);
		assertEquals(View.INVISIBLE, label().getVisibility());
		assertEquals(R.drawable.tk8_play, icon());

		uiManager.receiveMessage(10, 10, null);
		assertEquals(R.drawable.tk8_pause, icon());
	}

	@Test
	public void eventOfAnotherCategoryDoesNotReachThePlayer()
	{
		// A category-25 message leaves the state from setupView: label invisible and play icon.
		// receiveAll then delivers event 50 without naming this category.
		uiManager.receiveMessage(25, 50, null);
		assertEquals(View.INVISIBLE, label().getVisibility());
		assertEquals(R.drawable.tk8_play, icon());

		uiManager.receiveAll(0, 50, null);
		assertEquals(View.VISIBLE, label().getVisibility());
	}

	@Test
	public void removedPlayerIsFinalizedAndGetsNoMoreEvents()
	{
		// Removal is expected to drop the player from category 10 and empty its controls. A later
		// message must not bring back a "label" view.
		uiManager.removePlayer(10, player);
		assertNull(uiManager.getPlayer(10));
		assertTrue(player.getControls().isEmpty());
		uiManager.receiveMessage(10, 50, null);
		assertNull(player.state.listUsedViews().get("label"));
	}
}
