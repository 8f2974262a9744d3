/*
 * Configures the app's managed controllers, registers them with the shared ObjectManager and
 * starts them. A screen fills a Builder with its views and helpers and calls prepareAll.
 * prepareAll sets up the audio service controller only when none is registered and initialized,
 * and the vertical UI controller only when a RecyclerView was given. It then runs the step on
 * every registered object. prepareAudioServiceController and prepareNotificationManager each set
 * up a single object outside that path; the second works through UiManager, not ObjectManager.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.NotificationPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

@Singleton
public class ObjectManagerHelper
{
	@Inject
	private ObjectManager objectManager;

	@Inject
	private Provider<AudioServiceController> audioServiceControllerProvider;

	@Inject
	private Provider<UiManager> uiManagerProvider;

	@Inject
	private DataManager dataManager;

	@Inject
	private AdManager adManager;

	/**
	 * Passed as the untyped initializer to the audio controller's configure, so all four values
	 * reach it in one argument.
	 */
	public static class AudioServiceInitializer
	{
		private final StorageDAO storageDAO;
		private final AdMaster adMaster;
		private final StationProfile stationProfile;
		private final SliderMaster sliderMaster;

		public AudioServiceInitializer(StorageDAO storageDAO, AdMaster adMaster, StationProfile stationProfile,
									   SliderMaster sliderMaster)
		{
			this.storageDAO = storageDAO;
			this.adMaster = adMaster;
			this.stationProfile = stationProfile;
			this.sliderMaster = sliderMaster;
		}

		public StorageDAO getStorageDAO()
		{
			return storageDAO;
		}

		public AdMaster getAdMaster()
		{
			return adMaster;
		}

		public StationProfile getStationProfile()
		{
			return stationProfile;
		}

		public SliderMaster getSliderMaster()
		{
			return sliderMaster;
		}
	}

	/**
	 * Collects the inputs for prepareAll. Every setter is optional and returns the builder for
	 * chaining; unset fields stay null and rssHeadlines stays 0. The step given to create reaches
	 * every registered object's initialize.
	 */
	public static class Builder
	{
		private final Context context;
		private final ObjectManagerHelper helper;
		private final int step;
		private StorageDAO storageDAO;
		private HandlerWrapper handlerWrapper;
		private PageMaster pageMaster;
		private RecyclerView recyclerView;
		private ViewGroup tempViewHolder;
		private ViewGroup adMarvelHidedLayout;
		private ChangeMultistationHelper changeMultistationHelper;
		private int rssHeadlines;

		private Builder(Context context, ObjectManagerHelper helper, int step)
		{
			this.context = context;
			this.helper = helper;
			this.step = step;
		}

		public static Builder create(Context context, ObjectManagerHelper helper, int step)
		{
			return new Builder(context, helper, step);
		}

		public Builder setStorageDAO(StorageDAO storageDAO)
		{
			this.storageDAO = storageDAO;
			return this;
		}

		public Builder setHandlerWrapper(HandlerWrapper handlerWrapper)
		{
			this.handlerWrapper = handlerWrapper;
			return this;
		}

		public Builder setPageMaster(PageMaster pageMaster)
		{
			this.pageMaster = pageMaster;
			return this;
		}

		public Builder setRecyclerView(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
			return this;
		}

		public Builder setTempViewHolder(ViewGroup tempViewHolder)
		{
			this.tempViewHolder = tempViewHolder;
			return this;
		}

		public Builder setAdMarvelHidedLayout(ViewGroup adMarvelHidedLayout)
		{
			this.adMarvelHidedLayout = adMarvelHidedLayout;
			return this;
		}

		public Builder setChangeMultistationHelper(ChangeMultistationHelper changeMultistationHelper)
		{
			this.changeMultistationHelper = changeMultistationHelper;
			return this;
		}

		public Builder setRssHeadlines(int rssHeadlines)
		{
			this.rssHeadlines = rssHeadlines;
			return this;
		}

		/**
		 * Ends the chain; the helper reads this builder's private fields directly.
		 */
		public void prepareAll()
		{
			helper.prepareAll(this);
		}
	}

	public ObjectManager manager()
	{
		return objectManager;
	}

	/**
	 * Unlike prepareAll, this passes the step only to the audio controller, not to every
	 * registered object, and it initializes the controller even if it was initialized before.
	 */
	public void prepareAudioServiceController(Context context, int step, boolean reinitialize, StorageDAO storageDAO,
											  AdMaster adMaster, StationProfile profile, SliderMaster slider)
	{
		configureAudioServiceController(context, reinitialize, storageDAO, adMaster, profile, slider).initialize(context, step);
	}

	private AudioServiceController configureAudioServiceController(Context context, boolean reinitialize,
			StorageDAO storageDAO, AdMaster adMaster, StationProfile profile, SliderMaster slider)
	{
		AudioServiceController controller = audioServiceControllerProvider.get();
		// With reinitialize, an initialized controller is disposed before it is configured again;
		// otherwise configure runs on it as it stands.
		if (reinitialize && controller.isInitialized())
		{
			controller.dispose();
		}
		LogFactory.get().i(ObjectManagerHelper.class, "prepare audio service controller");
		controller.configure(context, new AudioServiceInitializer(storageDAO, adMaster, profile, slider));
		// If the provider returns the object already registered under this name, register keeps
		// it; a different object replaces the old one, and register disposes the old one.
		objectManager.register(controller);
		return controller;
	}

	public void prepareNotificationManager(Context context, int step, boolean reinitialize)
	{
		UiManager uiManager = uiManagerProvider.get();
		NotificationPlayer player = (NotificationPlayer) uiManager.playerOfClass(UiManager.CATEGORY_RADIO, NotificationPlayer.class);
		// With reinitialize, an existing notification player is removed and a fresh one takes its
		// place; without it, an existing player is left untouched.
		if (player != null && reinitialize)
		{
			uiManager.removePlayer(UiManager.CATEGORY_RADIO, player);
			player = null;
		}
		if (player == null)
		{
			LogFactory.get().i(ObjectManagerHelper.class, "prepare notification player, step " + step);
			// The player gets the application context rather than the caller's, and a handler
			// bound to the main looper.
			Context appContext = context.getApplicationContext();
			uiManager.registerPlayer(new NotificationPlayer(), appContext, audioServiceControllerProvider.get(),
					new HandlerWrapper(appContext, new Handler(Looper.getMainLooper())));
		}
	}

	private void prepareAll(Builder builder)
	{
		ObjectManager.ManagedObject audio = objectManager.get(ObjectManager.AUDIO_SERVICE_CONTROLLER);
		StationProfile profile = dataManager.getStationProfile();
		// The audio controller is set up here only when none is registered under its name or the
		// registered one is not initialized, and only when storage and a station profile are both
		// present. Otherwise this step is skipped silently, and any existing controller still gets
		// the step below.
		if ((audio == null || !audio.isInitialized()) && builder.storageDAO != null && profile != null)
		{
			// Slider data is read from storage, and ad data is taken from AdManager as it is at
			// this moment.
			SliderMaster slider = builder.storageDAO.restoreData(SliderMaster.class);
			configureAudioServiceController(builder.context, false, builder.storageDAO, adManager.getAdMaster(),
					profile, slider);
		}
		if (builder.recyclerView != null)
		{
			// Taken from the context's injector and configured with everything the builder
			// collected; values never set are passed as null.
			VerticalUiController verticalUi = RoboGuice.getInjector(builder.context).getInstance(VerticalUiController.class);
			verticalUi.configure(builder.context, new VerticalUiController.ControllerInitializer(
					builder.recyclerView,
					builder.tempViewHolder,
					builder.adMarvelHidedLayout,
					builder.pageMaster,
					builder.handlerWrapper,
					builder.changeMultistationHelper,
					builder.rssHeadlines));
			objectManager.register(verticalUi);
		}
		// Runs last, so both controllers configured above are registered before the step reaches
		// them; objects registered earlier get the step too.
		objectManager.initialize(builder.context, builder.step);
	}
}
