/*
 * Switches the app to another station of a multistation setup on a background thread, then hands
 * the UI back to the main thread once loading finishes. ChangeStationTo starts a worker that
 * restores the stored MultistationMaster, finds the requested station and builds a
 * StationLoaderHelper from this helper's injected dependencies. The loader's callbacks come back
 * here to replace the podcast audio controller, show errors and call runMainActivity.
 * runMainActivity closes the progress dialog and runs the caller's finish hook. The isComplete
 * flag is shared with the loader and HandlerWrapper through closableEntity. setContext must be
 * called before a change, because dialogs, toasts and string lookups all use that activity.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.AnalyticsHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.concurrent.Executors;

public class ChangeMultistationHelper {
	
				
	/**
	 * Activity used for the progress dialog, error boxes, toasts and string resources, and passed
	 * to the loader; it must be set before ChangeStationTo.
	 */
	private BaseActivity context;	
	private HandlerWrapper handlerWrapper;
	private StationProfile stationProfile; 
	
	
	@Inject
	private OmnitureHelper omnitureHelper;
	@Inject
	private TrafficHelper trafficHelper;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private AnalyticsHelper analyticsHelper;
	@Inject
	private UiManager uiManager;	
	@Inject
	private DataManager dataManager; 
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private AdIdProviderHelper adIdProviderHelper;
	@Inject	
	private StorageDAO storageDAO;	
	@Inject
	private InterstitialController interstitialController;
	@Inject
	@Named("current_master")	
	private AtlasCache currentMasterAtlasCache;
	@Inject
	private AdManager adManager;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;  
	@Inject
	private ImageLoader imageLoader;
	@Inject 
	private ImageDecoder imageDecoder;
	@Inject
	private Config config;
	@Inject
	private ObjectManagerHelper objectManager;

	/**
	 * Reports "closed" once isComplete turns true, and is shared by the HandlerWrapper and
	 * StationLoaderHelper built for each change, so both see the same end state.
	 */
	private ClosableEntity closableEntity = new ClosableEntity()
	{
		@Override
		public boolean isClosed() {
			return isComplete;
		}
	};
	
	/**
	 * Only ever set to true, so after one successful change a later runMainActivity on the same
	 * helper instance only logs an error.
	 */
	private boolean isMainActivityCalled = false; 
	
	
	private ProgressDialog progressDialog;

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}
		
	public void setContext(BaseActivity context) {
		this.context = context;
	}
	
	
	/**
	 * Returns at once; the whole change runs on a new thread, and UI work is posted back to the
	 * main looper through handlerWrapper.
	 */
	public void ChangeStationTo(final Context appContext, final HandlerWrapper myHandler, final String stationId)
	{
				
		Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {doChangeStationTo(appContext, stationId);}
        });

        worker.start();		
	}
		
	
	/**
	 * Optional hook, posted to the main thread after loading; changeComplete is only queued after
	 * it, so without this hook isComplete stays false.
	 */
	private Runnable beforeLoadigFinish = null;
	private Runnable beforeStartLoading = null;

	/**
	 * Backs closableEntity; reset at the start of each change and set only by changeComplete.
	 */
	private boolean isComplete = false;

	private void doChangeStationTo(final Context appContext, String stationId)
	{
		isComplete = false;
		// Created anew for each change on the main looper, so runMainActivity and showErrorDialog
		// may only be used after a change has started.
		handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), closableEntity);

		// Runs synchronously on the worker thread, not on the main thread, before any data is
		// read.
		if (beforeStartLoading != null)
		{
			beforeStartLoading.run();
		}
		
		// A missing master means the app is not configured as multistation, and the change is
		// refused with an error box.
		MultistationMaster multistationMaster = storageDAO.restoreData(MultistationMaster.class);
		if (multistationMaster != null)
		{
			MultistationItem nextStation = multistationMaster.getStationByStationId(stationId);
			if (nextStation != null)
			{
				final String nextStationDisplayName = nextStation.getDisplayStationName();

				// Posted rather than called because this code runs on the worker thread and the
				// dialog must be created on the main thread.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						ShowProgressDialog(nextStationDisplayName);
					}
				});
				
				// Each change gets a fresh loader wired with every dependency this helper received
				// by injection, plus the same closableEntity.
				final StationLoaderHelper loaderHelper = new StationLoaderHelper(appContext, closableEntity) ;

				
				
				loaderHelper.setStationProfile(stationProfile);
				loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);			
				loaderHelper.setImageLoader(imageLoader);
				loaderHelper.setCurrentMasterAtlasCache(currentMasterAtlasCache);
				loaderHelper.setImageDecoder(imageDecoder);
				loaderHelper.setConfig(config);
				
				
				loaderHelper.setContext(context);
				loaderHelper.setInterstitialController(interstitialController);
				loaderHelper.setAdManager(adManager);
				loaderHelper.setAdSyncController(adSyncController);
				loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
				loaderHelper.setStorageDAO(storageDAO);
				loaderHelper.setDataManager(dataManager);
				loaderHelper.setUiManager(uiManager);
				loaderHelper.setAnalyticsHelper(analyticsHelper);
				loaderHelper.setTestingHelper(testingHelper);
				loaderHelper.setTrafficHelper(trafficHelper);
				loaderHelper.setOmnitureHelper(omnitureHelper);
				
				// A new pool of four threads is made for every change.
				loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
				
				
				loaderHelper.setMultistationMaster(multistationMaster);		
				
				
				// When the loader asks to continue the multistation start, it is sent straight
				// back into loading the station list.
				loaderHelper.setContinueStartMultistation(new Runnable()
				{
					@Override
					public void run() {
						
						loaderHelper.loadMultiStations();
					}				
				});
							
				
				// Parameters arrive as an array: index 0 StationProfile, index 1 SliderMaster,
				// index 2 AdMaster; the old controller is disposed before a new one is prepared
				// from these values.
				loaderHelper.setOnSliderMasterLoaded(new RunnableWithParams<Object[]>() {
					@Override
					public void run() {
						StationProfile stationProfile = (StationProfile)getParam()[0]; 										
						SliderMaster slider =(SliderMaster)getParam()[1];		
						AdMaster adMaster = (AdMaster)getParam()[2];
												
						// podcast stations need a fresh audio controller for the new slider
						if (stationProfile != null && stationProfile.getStationType() == 3 && slider != null)
						{
							AudioServiceController controller = (AudioServiceController) objectManager.manager().get(ObjectManager.AUDIO_SERVICE_CONTROLLER);
							controller.dispose();
							objectManager.prepareAudioServiceController(context, 1, false, storageDAO, adMaster, stationProfile, slider);							
						}
					}					
				});
				
				
				// Continues with whatever profile the loader now holds, not the field set through
				// setStationProfile.
				loaderHelper.setContinueStartMaster (new Runnable()
				{
					@Override
					public void run() {						
						loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
					}					
				});
				

				loaderHelper.setOpenMainActivity(new Runnable(){
					@Override
					public void run() {
						runMainActivity();						
					}					
				});
				
				
				// Runs the connection error toast against the stored activity.
				loaderHelper.setOnShowErrorMessage(new Runnable(){
					@Override
					public void run() {
						CustomToast.showToast(context, R.string.connection_error);
					}					
				});
				
				
				loaderHelper.setStationProfileImageLoaded(new StationLoaderHelper.LoadImageComplete() 
				{
					@Override
					public void onComplete(Object sender, String path) 
					{
						
					}
				});
				
				// Starts the actual load; every further step reaches this class only through the
				// callbacks set above.
				loaderHelper.useSelectedMultiStation(nextStation);
										
			}
			else
			{
				// The station id is not in the stored list; the tag goes to the log and the
				// localized message to the user.
				showErrorDialog(context.getString(R.string.multistation_change_station_error_message), "fail to change: can`t find station = " + stationId + ", in Stations list");
			}
		}
		else
		{
			showErrorDialog(context.getString(R.string.multistation_change_station_is_not_multistation), "fail to change: can`t load MultistationMaster");
		}								
	}

	

	/**
	 * True only when the config property is exactly "1"; a missing property gives false.
	 */
	public boolean isMultistation()
	{
        return "1".equals(config.getProperty("multistation"));		
	}
		
	
	private void changeComplete()
	{
		isComplete = true;
	}


	public void setBeforeLoadigFinish(Runnable beforeLoadigFinish) {
		this.beforeLoadigFinish = beforeLoadigFinish;
	}


	public void setBeforeStartLoading(Runnable beforeStartLoading) {
		this.beforeStartLoading = beforeStartLoading;
	}


	/**
	 * Guarded so a second call on this helper only logs an error. The UI steps are posted to the
	 * main thread: close the dialog, dispose an initialized audio controller, then queue
	 * beforeLoadigFinish followed by changeComplete, so the hook runs before the change is marked
	 * complete.
	 */
	public void runMainActivity() {
		
		if (!isMainActivityCalled)
		{					
			isMainActivityCalled = true;
			
		handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					HideProgressDialog();
					System.gc();

					AudioServiceController controller = (AudioServiceController) objectManager.manager().get(ObjectManager.AUDIO_SERVICE_CONTROLLER);
					if (controller.isInitialized())
					{
						controller.dispose();
					}
					
					// Both are posted rather than run inline, so they run after anything already
					// queued on the main looper.
					if (beforeLoadigFinish != null)
					{
						handlerWrapper.post(beforeLoadigFinish);
						handlerWrapper.post(new Runnable() {							
							@Override
							public void run() {
								changeComplete();		
							}
						});
						
					}															
				}
		});
	}
		else
		{				
			LogFactory.get().e(InterstitialController.class, "Multistation: Problem! - Main activity calls twice!!!");
		}
	}
							
	
	/**
	 * Logs the technical tag at once on the calling thread, but shows the message box later on the
	 * main thread.
	 */
	private void showErrorDialog(final String message, String message_tag)
	{						
		LogFactory.get().e(ChangeMultistationHelper.class, message_tag);
		
	    handlerWrapper.post(new Runnable() {
	     @Override
	     public void run() {
	    	 DialogUtils.showMessageBox(context, message);
	        }
	    });
	}
		
	
		
	/**
	 * Any earlier dialog is dismissed first so at most one is shown. The dialog cannot be
	 * cancelled by the user and is only closed by runMainActivity. Its message is the label
	 * resource followed directly by the station name, centered horizontally.
	 */
	private void ShowProgressDialog(String ch_name) {
		
		HideProgressDialog();
		
		progressDialog = ProgressDialog.show(context, context.getString(R.string.load_station_message_header), context.getString(R.string.load_station_message_label) + ch_name);
	    progressDialog.setCancelable(false);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	    TextView txt = (TextView)progressDialog.findViewById(android.R.id.message);
	    txt.setGravity(Gravity.CENTER_HORIZONTAL);
	}
		
		 
	/**
	 * Clearing the reference makes repeated calls harmless.
	 */
	private void HideProgressDialog() {
	    if (progressDialog != null) {
	    	progressDialog.dismiss();
	    	progressDialog = null;
	    }
	}
}
