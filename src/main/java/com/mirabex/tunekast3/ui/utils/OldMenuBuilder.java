/*
 * Builds a scrollable column of item rows in a panel added to the controller's root view, and
 * slides every view in panels horizontally to open and close it. The offset runs from -panelWidth
 * (closed, panels invisible) to 0 (open), and setOffset alone moves the panels and reports the
 * open part to onOffsetChanged. openMenu, closeMenu and completeSwipe animate over ANIMATION_MS,
 * while setMenuOpen, setMenuClose and updateSwipe jump straight there; each first cancels a
 * running animation. The controller's state is OPENING or CLOSING while moving and OPEN or CLOSE
 * once settled.
 */
package com.mirabex.tunekast3.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;

import java.util.ArrayList;
import java.util.List;

/**
 * The legacy side menu: a panel sliding in from the left over the screen, with one row (icon and name) per item of
 * the navigation control, ad items left out.
 */
public class OldMenuBuilder extends MenuController.ControllerWithOnClickListener
{
	static final long ANIMATION_MS = 250;
	/**
	 * This is the panel's share of the screen width: 0.8 × 1080 px = 864 px.
	 */
	static final float PANEL_WIDTH_PART = 0.8f;

	/**
	 * A row showing a menu item; its icon arrives later, for the version of the row it was asked for.
	 */
	public static class ImageDownloadHelper
	{
		public ImageView imageView;
		public MenuItem item;
		/**
		 * This holds 0 until a downloader assigns a number, and MenuImagesDownloader compares it
		 * before setting the icon.
		 */
		public int version;

		public ImageDownloadHelper(MenuItem item, int version, Object view)
		{
			this.item = item;
			this.version = version;
			// A view that is not an ImageView leaves imageView null, so setDrawableToView does
			// nothing.
			if (view instanceof ImageView)
			{
				this.imageView = (ImageView) view;
			}
		}

		public void setDrawableToView(Drawable drawable)
		{
			if (imageView != null)
			{
				imageView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Subclasses add their own panels here, and setOffset moves every one of them.
	 */
	protected final List<View> panels = new ArrayList<View>();
	protected int panelWidth;
	/**
	 * This is in pixels, clamped to the range from -panelWidth to 0.
	 */
	private float offset;
	private ValueAnimator animator;
	private LinearLayout rows;

	private final View.OnClickListener onItemClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each row's tag holds its helper, so a click on a view without one is ignored.
			Object tag = v.getTag();
			if (tag instanceof ImageDownloadHelper)
			{
				menuController.sendClick(((ImageDownloadHelper) tag).item);
			}
		}
	};

	public OldMenuBuilder(MenuController menuController, Activity activity)
	{
		super(menuController, activity);
	}

	@Override
	public View.OnClickListener getOnMenuItemClickListener()
	{
		return onItemClick;
	}

	protected int screenWidth()
	{
		// The width from UiCalculations is preferred; when it is unavailable or not positive, the
		// display width is used.
		int width = menuController.getUiManager() != null && menuController.getUiManager().getUiCalculations() != null
				? menuController.getUiManager().getUiCalculations().getScreenWidth() : 0;
		return width > 0 ? width : activity.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public void createMenu()
	{
		// The controller's view must be a ViewGroup, since the panel is added to it.
		ViewGroup root = (ViewGroup) menuController.getView();
		panelWidth = (int) (screenWidth() * PANEL_WIDTH_PART);
		ScrollView scroll = new ScrollView(activity);
		scroll.setBackgroundColor(Color.WHITE);
		rows = new LinearLayout(activity);
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows);
		root.addView(scroll, new ViewGroup.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		// clearMenu detaches container from its parent, and setMenuClose then hides the new panel
		// off-screen.
		container = scroll;
		panels.add(scroll);
		fillFromNavigationControl();
		setMenuClose();
	}

	@Override
	public void reloadMenuItems()
	{
		fillFromNavigationControl();
	}

	@Override
	public void fillFromNavigationControl()
	{
		// Before createMenu or after clearMenu, rows is null and a reload does nothing.
		if (rows == null || getNavigationControl() == null)
		{
			return;
		}
		// The rows are rebuilt from scratch each time, ad items excluded.
		rows.removeAllViews();
		MenuImagesDownloader downloader = menuController.getImagesDownloader();
		for (MenuItem item : getNavigationControl().getMenuItemsWithoutAd())
		{
			rows.addView(createRow(item, downloader));
		}
		LogFactory.get().i(OldMenuBuilder.class, "Menu holds " + rows.getChildCount() + " items");
	}

	private View createRow(MenuItem item, MenuImagesDownloader downloader)
	{
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Padding is 1/24 of the panel width and the icon is 1/8, each at least 1 px; 864 px gives
		// 36 and 108.
		int padding = Math.max(1, panelWidth / 24);
		row.setPadding(padding, padding, padding, padding);
		ImageView icon = new ImageView(activity);
		int iconSize = Math.max(1, panelWidth / 8);
		row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
		TextView label = new TextView(activity);
		label.setTextColor(Color.BLACK);
		label.setPadding(padding, 0, 0, 0);
		// A null or empty name shows as an empty label.
		label.setText(TextUtils.isEmpty(item.getName()) ? "" : item.getName());
		row.addView(label);
		if (menuController.getUiManager() != null)
		{
			menuController.getUiManager().setDefaultFontForView(label);
		}
		// Without a downloader, the helper keeps version 0 and the row shows no icon.
		ImageDownloadHelper helper = new ImageDownloadHelper(item, 0, icon);
		row.setTag(helper);
		row.setOnClickListener(onItemClick);
		if (downloader != null)
		{
			helper.version = downloader.getNextCounter();
			Drawable drawable = downloader.getByName(item.getName());
			// On a miss, the default is cached before the request, so a later row with the same
			// name finds it and asks for no second load.
			if (drawable == null)
			{
				downloader.putDrawable(item.getName(), downloader.getDefaultDrawable());
				drawable = downloader.getDefaultDrawable();
				downloader.addRequest(helper, item, helper.version);
			}
			helper.setDrawableToView(drawable);
		}
		return row;
	}

	@Override
	public void clearMenu()
	{
		stopAnimation();
		// Only the container is detached; clearing rows makes later fills do nothing.
		if (container != null && container.getParent() instanceof ViewGroup)
		{
			((ViewGroup) container.getParent()).removeView(container);
		}
		panels.clear();
		rows = null;
	}

	protected void stopAnimation()
	{
		if (animator != null)
		{
			animator.cancel();
			animator = null;
		}
	}

	// ================================================================ sliding

	protected void setOffset(float value)
	{
		// With panelWidth 864, a value of 100 becomes 0 and -1000 becomes -864.
		offset = Math.max(-panelWidth, Math.min(0, value));
		for (View panel : panels)
		{
			panel.setTranslationX(offset);
			// Panels are invisible only when fully closed.
			panel.setVisibility(offset <= -panelWidth ? View.INVISIBLE : View.VISIBLE);
		}
		// The open part is 1 + offset / panelWidth, so -432 / 864 gives 0.5; a zero width reports
		// 0.
		onOffsetChanged(panelWidth == 0 ? 0 : 1f + offset / panelWidth);
	}

	/**
	 * @param openPart 0 closed, 1 fully open
	 */
	protected void onOffsetChanged(float openPart)
	{
	}

	private void animateTo(final float target, final int endState)
	{
		stopAnimation();
		// Starting from the current offset lets a reversal mid-slide continue from where the panel
		// is.
		animator = ValueAnimator.ofFloat(offset, target);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			// cancel() calls onAnimationEnd after onAnimationCancel; this flag keeps a cancelled
			// run from snapping to its target and setting its end state.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation)
			{
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (!cancelled)
				{
					setOffset(target);
					menuController.setState(endState);
				}
			}
		});
		animator.start();
	}

	@Override
	public void openMenu()
	{
		menuController.setState(MenuController.MenuState.OPENING);
		animateTo(0, MenuController.MenuState.OPEN);
	}

	@Override
	public void closeMenu()
	{
		menuController.setState(MenuController.MenuState.CLOSING);
		animateTo(-panelWidth, MenuController.MenuState.CLOSE);
	}

	@Override
	public void setMenuOpen()
	{
		stopAnimation();
		setOffset(0);
		menuController.setState(MenuController.MenuState.OPEN);
	}

	@Override
	public void setMenuClose()
	{
		stopAnimation();
		setOffset(-panelWidth);
		menuController.setState(MenuController.MenuState.CLOSE);
	}

	@Override
	public boolean supportCustomSwipe()
	{
		return true;
	}

	/**
	 * @param distanceX the scroll distance of the finger (positive to the left)
	 */
	@Override
	public void updateSwipe(float distanceX)
	{
		stopAnimation();
		// A finger moving right gives a negative distance and opens: offset -400 with distanceX
		// -50 becomes -350 and the state is OPENING.
		setOffset(offset - distanceX);
		menuController.setState(distanceX < 0 ? MenuController.MenuState.OPENING : MenuController.MenuState.CLOSING);
	}

	/**
	 * @param toState the fling's velocity (positive to the right), 0 to decide by how far the menu is open
	 */
	@Override
	public void completeSwipe(int toState)
	{
		// A positive velocity opens and a negative one closes. At 0, more than half open opens:
		// with panelWidth 864, -300 > -432 opens.
		boolean open = toState > 0 || (toState == 0 && offset > -panelWidth / 2f);
		if (open)
		{
			openMenu();
		}
		else
		{
			closeMenu();
		}
	}
}
