/*
 * Builds and drives the app's side menu. setupView picks a menu Controller from the station
 * profile's menu type, has it build the menu, then filters the items by the Gigya login status.
 * Open, close and swipe requests go through this class to that Controller, which reports progress
 * back through setState. Clicked items are sent as local broadcasts. setNavigationControl must run
 * before setupView, because the login filter reads navigationControl without a null check.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.controls.MenuItemsControl;
import com.mirabex.tunekast3.ui.utils.CommonMainMenuBuilder;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.ui.utils.MenuWithDrawer;
import com.mirabex.tunekast3.ui.utils.OldMenuBuilder;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;

public class MenuController extends UiController {
	/**
	 * 1000 * 10 gives 10000 ms, the idle time checkAutoCloseTimer compares against.
	 */
	public static final long AUTO_CLOSE_DELAY = 1000 * 10;
	public static final String ACTION_MENU_ITEM_CLICKED = "com.mirabex.WKIMFM.menuItemClicked";
	public static final String EXTRAS_MENU_ITEM = "com.mirabex.WKIMFM.menuItemExtras";

	public static final String EXTRA_ANALYTIC_EVENT = "com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT";
	public static final String EXTRA_APP_REF_NAME = "com.mirabex.WKIMFM.EXTRA_APP_REF_NAME";
	public static final String EXTRA_SEARCH_TEXT = "com.mirabex.WKIMFM.EXTRA_SEARCH_TEXT";
	public static final String EXTRA_USE_NAME = "com.mirabex.WKIMFM.USE_NAME";

	/**
	 * Values for the state field; the Controller implementations write them through setState, as
	 * ControllerStub does.
	 */
	public static class MenuState {
		public static final int OPEN = 0;
		public static final int CLOSE = 1;
		public static final int OPENING = 2;
		public static final int CLOSING = 3;
	}

	/**
	 * Keys into getControls(); swipeAndBack looks up ITEMS with them.
	 */
	public static class Controls {
		public static final int HEADER = 7000;
		public static final int ITEMS = 7001;
		public static final int FOOTER = 7002;
	}

	/**
	 * The menu starts closed, so the first openCloseMenu call opens it.
	 */
	private int state = MenuState.CLOSE;

	private MainActivity activity;

	private View menuView;
	private MenuImagesDownloader imagesDownloader;
	private View mainRoot;
	private View verticalUiAniScrollView;
	private View vertialUiAndPlayerView;

	private Controller controller;

	@Inject
	private UiCalculations uiCalculations;

	@Inject
	private ImageLoader imageLoader;
	@Inject
	private ImageDecoder imageDecoder;
	@Inject
	private DataManager dataManager;
	@Inject
	private TestingHelper testingHelper;

	private NavigationControl navigationControl;
	/**
	 * Keeps the full, unfiltered item lists so that updateMenuInDependOfGigya can restore items it
	 * removed earlier, for example after the user logs in.
	 */
	NavigationControl originalItems = new NavigationControl();

	public MenuController() {
		super();
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public MainActivity getActivity() {
		return this.activity;
	}

	@Override
	public void setView(View root) {
		this.mainRoot = root;
	}

	@Override
	public View getView() {
		return this.mainRoot;
	}

	@Override
	public void setupView() {
		// The images downloader is created before the builder, so a builder can already reach it
		// through getImagesDownloader while it builds the menu.
		super.setupView();
		imagesDownloader = new MenuImagesDownloader(activity, this);

		this.controller = createMenuBuilder();

		// createMenuBuilder gives null for an unmapped menu type such as 5, so the stub keeps the
		// later controller calls from failing on null.
		if (this.controller == null) {
			this.controller = new ControllerStub(this, activity);
		}
		this.controller.createMenu();
		
		// Runs after createMenu because it ends with getController().reloadMenuItems(), which
		// needs the controller built just above.
		updateMenuInDependOfGigya();

	}

	/**
	 * Maps the menu type to a builder: 0 gives the old menu, 1 and 2 give the common menu, 3 and 4
	 * give the drawer menu, and 10 gives the stub. Types 1 and 3 set multiStation to true; types 2
	 * and 4 set it to false. Any other value leaves this.controller as it was, which is null on
	 * the first setupView.
	 */
	private Controller createMenuBuilder() {
		final StationProfile profile = dataManager.getStationProfile();
		final int menuType;
		if (profile != null) {
			menuType = profile.getMenuType();
		} else {
			// without a profile the multi-station drawer menu is used
			menuType = 3;
		}
		
		final boolean multiStation;
		switch (menuType) {
		case 0:
			this.controller = new OldMenuBuilder(this, activity);
			break;

		case 1:
			multiStation = true;

			this.controller = new CommonMainMenuBuilder(this, activity, multiStation);
			break;

		case 2:
			multiStation = false;

			this.controller = new CommonMainMenuBuilder(this, activity, multiStation);
			break;

		case 4:
			multiStation = false;

			this.controller = new MenuWithDrawer(this, activity, multiStation);
			break;

		case 3:
			multiStation = true;

			this.controller = new MenuWithDrawer(this, activity, multiStation);
			break;

		case 10:
			this.controller = new ControllerStub(this, activity);
			break;
		}
		
		return this.controller;
	}
	
	public void setAsOpen() {
		this.controller.setMenuOpen();
	}
	
	public void setAsClose() {
		this.controller.setMenuClose();
	}

	public void updateSwipe(float currentX) {
		// Swipe positions reach the controller only when it handles its own swipe; the stub
		// answers false, so swipes are dropped for it.
		if (this.controller.supportCustomSwipe()) {
			this.controller.updateSwipe(currentX);
		}
	}

	public void completeSwipe(int toState) {
		if (this.controller.supportCustomSwipe()) {
			this.controller.completeSwipe(toState);
		}
	}

	public void closeMenu() {
		
		// Banners come back only if the menu was open or opening, so closing an already closed
		// menu does not change them.
		if(isOpenOrOpening()) {
			this.activity.showBanners();
		}
		
		this.controller.closeMenu();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void openMenu() {
		// Banners are hidden before the controller starts opening, whatever the current state.
		this.activity.hideBanners();
		this.controller.openMenu();
	}

	public void openCloseMenu() {
		// A menu in the middle of an animation is turned back: OPENING closes and CLOSING opens. A
		// state value outside the four constants does nothing.
		switch (state) {
		case MenuState.OPEN:
			closeMenu();
			break;
		case MenuState.OPENING:
			closeMenu();
			break;
		case MenuState.CLOSE:
			openMenu();
			break;			
		case MenuState.CLOSING:
			openMenu();
			break;
		}
	}

	public boolean isOpen() {
		return state == MenuState.OPEN;
	}

	public boolean isOpenOrOpening() {
		return state == MenuState.OPEN || state == MenuState.OPENING;
	}

	public boolean isClose() {
		return state == MenuState.CLOSE;
	}

	public boolean isCloseOrClosing() {
		return state == MenuState.CLOSE || state == MenuState.CLOSING;
	}

	public void sendClick(MenuItem item) {
		// With no activity there is no context for LocalBroadcastManager, so the click is dropped
		// quietly.
		if(activity==null || item==null){
			return;
		}		
		final Intent intent = new Intent();
		intent.setAction(MenuController.ACTION_MENU_ITEM_CLICKED);
		intent.putExtra(MenuController.EXTRAS_MENU_ITEM, item.getName());

		intent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
		intent.putExtra("nxt_scrn_title", item.getNextScreenTitle());
		intent.putExtra("src_url", item.getSrcUrl());

		intent.putExtra("view_type", item.getViewType());
		
		// The app reference name is added only when present, so receivers can test for the extra
		// to tell such items apart.
		if(item.getAppRefName()!=null){
			intent.putExtra(EXTRA_APP_REF_NAME, item.getAppRefName());
		}
		
		if(item.getEventName().supported()) {
			intent.putExtra(EXTRA_ANALYTIC_EVENT, item.getEventName().getAnalyticsEventName());
		}
		
		// The menu starts closing before the broadcast goes out, so the screen the receiver opens
		// is not covered by the menu.
		closeMenu();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * True once at least AUTO_CLOSE_DELAY has passed since time. For example, with time 12000 ms
	 * ago, 12000 >= 10000 gives true; with 9000 ms ago it gives false.
	 */
	public boolean checkAutoCloseTimer(long time) {
		return (Calendar.getInstance().getTimeInMillis() - time) >= AUTO_CLOSE_DELAY;
	}

	public View getMenuView() {
		return menuView;
	}

	public MenuImagesDownloader getImagesDownloader() {
		return imagesDownloader;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public ImageDecoder getImageDecoder() {
		return imageDecoder;
	}

	public NavigationControl getNavigationControl() {
		return navigationControl;
	}

	/**
	 * The live object is kept for filtering in place, and its items are added to originalItems.
	 * The two lists in originalItems are appended to, not replaced.
	 */
	public void setNavigationControl(NavigationControl navigationControl) {
		this.navigationControl = navigationControl;
		originalItems.getMenuItems().addAll(navigationControl.getMenuItems());
		originalItems.getMenuItemsWithoutAd().addAll(navigationControl.getMenuItemsWithoutAd());
	}
	
	/**
	 * Refills toItems with every item of fromItems except the logout and update-profile entries.
	 * toItems must not be the same list as fromItems, because the clear would empty the source
	 * first.
	 */
	private void removeGigyaNotLoginMenuItems(ArrayList<MenuItem> toItems, ArrayList<MenuItem> fromItems) {
		toItems.clear();
		final boolean useName = true;
		for (MenuItem item : fromItems) {
    		final String name = item.getName();
			final String appRefName = item.getAppRefName();
	    	// Items that do not match a known type map to TYPE_DEFAULT, so they are kept.
	    	int originalItemType = MenuBroadcastReceiver.extractItemType(name, appRefName, useName, MenuActions.TYPE_DEFAULT);
	    	if (originalItemType == MenuActions.TYPE_GIGYA_LOGOUT || originalItemType == MenuActions.TYPE_GIGYA_UPDATE_PROFILE) {
	    		continue;
	    	}
	            
			toItems.add(item);
		}
	}
	
	public void updateMenuInDependOfGigya() {
		int status = activity.getGigiyHelper().getUserStatusWithoutOfSkipFlag();
		// A logged-in user gets the full saved lists back; any other status gets the lists without
		// the logout and profile entries. Both the normal and the ad-free lists are rebuilt the
		// same way.
		if (status == GigyaHelper.STATUS_LOGGED_IN) {
			navigationControl.getMenuItems().clear();
			navigationControl.getMenuItems().addAll(originalItems.getMenuItems());
			
			navigationControl.getMenuItemsWithoutAd().clear();
			navigationControl.getMenuItemsWithoutAd().addAll(originalItems.getMenuItemsWithoutAd());
	    	
		} else {
	    	removeGigyaNotLoginMenuItems(navigationControl.getMenuItems(), originalItems.getMenuItems());
	    	removeGigyaNotLoginMenuItems(navigationControl.getMenuItemsWithoutAd(), originalItems.getMenuItemsWithoutAd());
		}
		// The menu is redrawn from the lists that were just rebuilt.
		getController().reloadMenuItems();
	}
	
	public MenuItem getMenuItemWithPosition(final String menuPosition) {
		// Returns the first item whose base menu position matches, ignoring case. It gives null
		// for an empty position, a missing navigation control or no match. Only getMenuItems is
		// searched, not the ad-free list.
		if(TextUtils.isEmpty(menuPosition) || navigationControl==null){
			return null;
		}
		for (MenuItem menuItem : navigationControl.getMenuItems()) {
			if(menuPosition.equalsIgnoreCase(menuItem.getBaseMenuPosition())){
				return menuItem;
			}
		}
		return null;
	}
	
	public void swipeAndBack() {
		// The control stored under ITEMS must be a MenuItemsControl, otherwise the cast throws.
		MenuItemsControl itemsControl = (MenuItemsControl) this.getControls().get(Controls.ITEMS);
		itemsControl.swipeAndBack();
	}
	
	/**
	 * Strategy for one menu layout. MenuController forwards the open, close and swipe calls to it,
	 * and the implementation is expected to update the shared state through
	 * menuController.setState.
	 */
	public static abstract class Controller {

		protected MenuController menuController;
		protected Activity activity;
		protected View container;

		public Controller(MenuController menuController, Activity activity) {
			this.menuController = menuController;
			this.activity = activity;
		}
		
		public NavigationControl getNavigationControl() {
			return menuController.getNavigationControl();
		}

		public abstract void createMenu();

		public abstract void reloadMenuItems();

		public abstract void fillFromNavigationControl();

		public abstract void clearMenu();

		public abstract void openMenu();

		public abstract void closeMenu();
		
		public abstract void setMenuOpen();
		
		public abstract void setMenuClose();

		public abstract boolean supportCustomSwipe();

		public abstract void updateSwipe(float currentX);

		public abstract void completeSwipe(int toState);

	}
	
	
	/**
	 * Adds a listener that menu item views can use for their clicks.
	 */
	public static abstract class ControllerWithOnClickListener extends Controller {
		public ControllerWithOnClickListener(MenuController menuController, Activity activity) {
			super(menuController, activity);
		}

		public abstract View.OnClickListener getOnMenuItemClickListener();
	}

	/**
	 * Fallback that logs a warning on every call. Its open and close methods still set the state
	 * directly, so isOpen and the toggle keep working without a visible menu.
	 */
	private static class ControllerStub extends Controller {

		public ControllerStub(MenuController menuController, Activity activity) {
			super(menuController, activity);
		}

		private void log() {
			LogFactory.get().w("This is stub!");
		}

		@Override
		public void createMenu() {
			log();
			this.fillFromNavigationControl();
		}

		@Override
		public void reloadMenuItems() {
			log();
		}

		@Override
		public void fillFromNavigationControl() {
			log();
		}

		@Override
		public void clearMenu() {
			log();
		}

		@Override
		public void openMenu() {
			log();
			menuController.setState(MenuState.OPEN);
		}

		@Override
		public void closeMenu() {
			log();
			menuController.setState(MenuState.CLOSE);
		}
		
		@Override
		public void setMenuOpen() {
			log();
			menuController.setState(MenuState.OPEN);
		}
		
		@Override
		public void setMenuClose() {
			log();
			menuController.setState(MenuState.CLOSE);
		}

		@Override
		public boolean supportCustomSwipe() {
			log();
			return false;
		}

		@Override
		public void updateSwipe(float currentX) {
			log();
		}

		@Override
		public void completeSwipe(int toState) {
			log();
		}

	}

	@Override
	public int handleBackPressed(Activity activity) {
		// Back is consumed only for MainActivity while the menu is open or opening; that closes
		// the menu instead of leaving the screen.
		if (activity instanceof MainActivity) {
			if (isOpenOrOpening()) {
				closeMenu();
				return BACK_HANDLED;
			}
		}
		return BACK_NOT_HANDLED;
	}

	/**
	 * Lets the controller clear its menu when this object is finalized.
	 */
	@Override public void finalize() {
		super.finalize();
		
		this.controller.clearMenu();
	}

	public Controller getController() {
		return controller;
	}
	
	/**
	 * Places this controller in the menu category of UiManager.
	 */
	@Override
	public int getCategory() {
		return UiManager.CATEGORY_MENU;
	}
}
