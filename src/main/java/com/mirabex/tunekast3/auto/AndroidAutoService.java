/*
 * Hosts the media browser service that Android Auto connects to, and routes its requests to a UI
 * controller. onCreate injects the dependencies, opens and activates a media session whose
 * callback forwards transport commands to the UI, and listens for local UiController.ACTION_UPDATE
 * broadcasts. It then makes sure the audio controller is prepared, and picks, injects and
 * registers the UI controller. Browse requests reach the UI through onLoadChildren, and the UI
 * pushes playback state and metadata back through update. The handler and the broadcast group
 * adapter are shared through getters, and reInitialize replaces both.
 */
package com.mirabex.tunekast3.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.util.List;

import roboguice.RoboGuice;

/**
 * The media browser service Android Auto connects to: the browse tree comes from the Auto UI controller (its item
 * controllers), and the media session's transport controls are handed to it; the audio plays through the app's
 * {@link AudioServiceController}. The setting androidAutoUi=TestAndroidAutoUiStub puts the test UI in its place.
 */
public class AndroidAutoService extends MediaBrowserServiceCompat
{
	/**
	 * Id of the single browse root handed to every client; PodcastsMediaItemController notifies
	 * this id when the podcast load fails.
	 */
	public static final String ROOT_ID = "root";

	/**
	 * What the service asks of the Auto UI: the children of a browse node and the transport commands.
	 */
	public interface UiInterfecce
	{
		/**
		 * The implementation must send or detach the result, as MediaBrowserServiceCompat requires
		 * of onLoadChildren.
		 */
		void getChildrenFor(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result);

		void playPause();

		void playPauseWithId(String mediaId);

		void pauseOrStop();

		void playNextItem();

		void playPreviousItem();

		void playFromQuery(String query, Bundle extras);

		/**
		 * Called from onCreate right after the controller is injected, and before registerPlayer
		 * and setupView.
		 */
		void setService(AndroidAutoService service);
	}

	@Inject
	private ObjectManagerHelper objectManagerHelper;
	@Inject
	private AudioServiceController audioServiceController;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private LocationProvider locationProvider;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private BroadcastManager broadcastManager;
	@Inject
	private UiManager uiManager;
	@Inject
	private DataManager dataManager;
	@Inject
	private AdManager adManager;
	@Inject
	private Config config;

	private MediaSessionCompat mediaSession;
	private HandlerWrapper handler;
	private BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter;
	/**
	 * The same object as uiController, seen through the interface; the cast in onCreate requires
	 * both UI classes to implement it.
	 */
	private UiInterfecce ui;
	/**
	 * Nulled in onDestroy; updateReceiver copies it to a local first, so a broadcast arriving
	 * after that is dropped.
	 */
	private UiController uiController;

	/**
	 * Forwards each local update broadcast to the UI controller after remapping its category;
	 * intents whose category or action reads as negative are ignored.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int category = UiController.Category.fromIntent(intent);
			int action = UiController.Action.fromIntent(intent);
			UiController current = uiController;
			if (current != null && category >= 0 && action >= 0)
			{
				current.onMessage(categoryOfAudio(category), action, intent.getExtras());
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		LogFactory.get().i(AndroidAutoService.class, "Android Auto service created");
		// Injection must come first, because config, uiManager and the other injected fields are
		// used below.
		RoboGuice.getBaseApplicationInjector(getApplication()).injectMembers(this);
		// Handler on the main looper, so work posted through it runs on the UI thread whatever
		// thread posts it.
		handler = new HandlerWrapper(this, new Handler(Looper.getMainLooper()));
		broadcastGroupAdapter = new BroadcastManager.BroadcastGroupAdapter(this);

		mediaSession = new MediaSessionCompat(this, AndroidAutoService.class.getSimpleName());
		mediaSession.setCallback(new SessionCallback());
		// Lets the session receive media buttons and transport controls, which SessionCallback
		// forwards to the UI.
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		// The token is set in onCreate, so connecting browsers, AutoHelper.connectMediaController
		// included, get this session.
		setSessionToken(mediaSession.getSessionToken());
		mediaSession.setActive(true);

		// Registered before the UI controller exists; until uiController is set, updateReceiver
		// drops broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(UiController.ACTION_UPDATE));

		// Prepared before the UI is registered, because uiManager.registerPlayer receives the
		// audio controller.
		prepareAudioServiceController();
		// The test stub is picked only when the androidAutoUi property equals the stub's simple
		// class name; any other value, or none, gives AutoUiController.
		uiController = TestAndroidAutoUiStub.class.getSimpleName().equals(config.getProperty("androidAutoUi"))
				? new TestAndroidAutoUiStub() : new AutoUiController();
		RoboGuice.getBaseApplicationInjector(getApplication()).injectMembers(uiController);
		// Throws ClassCastException if the chosen controller doesn't implement UiInterfecce.
		ui = (UiInterfecce) uiController;
		ui.setService(this);
		uiManager.registerPlayer(uiController, this, audioServiceController, handler);
		uiController.setupView();
	}

	private void prepareAudioServiceController()
	{
		// Prepares the audio controller only when the object manager holds none or the one it
		// holds isn't initialized; an initialized one is reused as is.
		ObjectManager.ManagedObject audio = objectManagerHelper.manager().get(ObjectManager.AUDIO_SERVICE_CONTROLLER);
		if (audio == null || !audio.isInitialized())
		{
			objectManagerHelper.prepareAudioServiceController(this, 4, false, storageDAO, adManager.getAdMaster(),
					dataManager.getStationProfile(), null);
		}
	}

	/**
	 * The audio controller sends weather and traffic events as the radio's, and its errors (40) without the audio they
	 * belong to; the Auto UI dispatches them by the audio playing.
	 */
	private int categoryOfAudio(int category)
	{
		// Only categories 10 and 40 are remapped, by the audio controller's raw context: weather
		// gives 60, traffic 50, an episode or podcast-app context 20, and anything else 10. For
		// example, an error (40) while an episode plays is dispatched as 20.
		if (category == 10 || category == 40)
		{
			switch (audioServiceController.getRawAudioServiceContext())
			{
				case AudioServiceController.CONTEXT_WEATHER:
					return 60;
				case AudioServiceController.CONTEXT_TRAFFIC:
					return 50;
				case AudioServiceController.CONTEXT_EPISODE:
				case AudioServiceController.CONTEXT_PODCAST_APP:
					return 20;
				default:
					return 10;
			}
		}
		return category;
	}

	@Override
	public void onDestroy()
	{
		LogFactory.get().i(AndroidAutoService.class, "Android Auto service destroyed");
		// The receiver is removed first, so no broadcast reaches the UI controller while it is
		// being torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		if (uiController != null)
		{
			uiManager.removePlayer(uiController.getCategory(), uiController);
			uiController = null;
		}
		broadcastManager.unregisterGroup(broadcastGroupAdapter);
		mediaSession.setActive(false);
		mediaSession.release();
		// The handler is disposed only after the UI controller that used it has been removed.
		handler.dispoce();
		super.onDestroy();
	}

	/**
	 * Drops what the loaded station registered (its handler's work and broadcast receivers) before another station
	 * is loaded.
	 */
	public void reInitialize()
	{
		LogFactory.get().i(AndroidAutoService.class, "Android Auto service reinitialize");
		// Old registrations are dropped before the new adapter and handler are made; an object
		// that kept the old ones from the getters still holds the unregistered group and the
		// disposed handler.
		broadcastManager.unregisterGroup(broadcastGroupAdapter);
		broadcastGroupAdapter = new BroadcastManager.BroadcastGroupAdapter(this);
		handler.dispoce();
		handler = new HandlerWrapper(this, new Handler(Looper.getMainLooper()));
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
	{
		LogFactory.get().i(AndroidAutoService.class, "Browser root asked by " + clientPackageName);
		// Every client gets the same root with no extras, whatever package asks.
		return new BrowserRoot(ROOT_ID, null);
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
	{
		// Delegates entirely to the UI, which must send or detach the result.
		ui.getChildrenFor(parentId, result);
	}

	/**
	 * Either argument may be null to leave that part of the session unchanged;
	 * MediaItemController.showState passes null metadata when it has no display info.
	 */
	public void update(PlaybackStateCompat state, MediaMetadataCompat metadata)
	{
		if (state != null)
		{
			mediaSession.setPlaybackState(state);
		}
		if (metadata != null)
		{
			mediaSession.setMetadata(metadata);
		}
	}

	public MediaSessionCompat getMediaSession()
	{
		return mediaSession;
	}

	public AudioServiceController getAudioServiceController()
	{
		return audioServiceController;
	}

	public StorageDAO getStorageDAO()
	{
		return storageDAO;
	}

	public MirabexHttpUtils getMirabexHttpUtils()
	{
		return mirabexHttpUtils;
	}

	public LocationProvider getLocationProvider()
	{
		return locationProvider;
	}

	public ObjectManagerHelper getObjectManager()
	{
		return objectManagerHelper;
	}

	public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter()
	{
		return broadcastGroupAdapter;
	}

	public HandlerWrapper getHandler()
	{
		return handler;
	}

	public TestingHelper getTestingHelper()
	{
		return testingHelper;
	}

	/**
	 * onPlay maps to playPause, and both onPause and onStop map to pauseOrStop, so the UI decides
	 * what each press does.
	 */
	private class SessionCallback extends MediaSessionCompat.Callback
	{
		@Override
		public void onPlay()
		{
			ui.playPause();
		}

		@Override
		public void onPause()
		{
			ui.pauseOrStop();
		}

		@Override
		public void onStop()
		{
			ui.pauseOrStop();
		}

		@Override
		public void onSkipToNext()
		{
			ui.playNextItem();
		}

		@Override
		public void onSkipToPrevious()
		{
			ui.playPreviousItem();
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras)
		{
			// The extras are dropped; only the media id reaches the UI.
			ui.playPauseWithId(mediaId);
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras)
		{
			// A null query becomes an empty string and null extras become an empty bundle, so the
			// UI never receives null.
			ui.playFromQuery(query == null ? "" : query, extras == null ? new Bundle() : extras);
		}
	}
}
