/*
 * Singleton that owns one Adman instance and relays its lifecycle to an
 * InstreamaticModuleListener. initAdman builds the instance, and startAdmanService launches
 * InstreamaticService through the activity context. That service registers itself on this Adman,
 * starts it, and rebroadcasts each event as an int code. The receiver returned by
 * getInstreamaticReceiver decodes those codes into listener callbacks once the caller registers
 * it. The isLoading flag is shared across these paths: it blocks a second service start until a
 * failure, a completion or doneAdman clears it.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.axhive.logging.LogFactory;
import com.instreamatic.adman.Adman;
import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.Region;
import com.instreamatic.adman.Type;
import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.module.IAdmanModule;
import com.instreamatic.adman.voice.AdmanVoice;

public class InstreamaticModule {

	private static final InstreamaticModule ourInstance = new InstreamaticModule();
	private Adman adman;

	private Context activityContext;

	private boolean isLoading = false;
	private InstreamaticModuleListener listener;

	public static InstreamaticModule getInstance() {
		return ourInstance;
	}

	private InstreamaticModule() {
		super();
	}

	public void initAdman(Context context, String type, int siteId, String region) {
		// Skips and resets any earlier instance before building a new one, so only one Adman is
		// live at a time.
		if (adman != null) doneAdman();

		// The strings are upper-cased and matched to enum constants, so "voice" becomes VOICE; an
		// unknown name makes valueOf throw IllegalArgumentException.
		final AdmanRequest request = new AdmanRequest.Builder().setType(Type.valueOf(type.toUpperCase())).setSiteId(siteId).setRegion(Region.valueOf(region.toUpperCase())).build();
		adman = new Adman(context, request);
		adman.bindModule(new AdmanVoice(context));
		LogFactory.get().i("InstreamaticAA", "InitAdman");

	}


	public void setEventListener(AdmanEvent.Listener listener) {
		// Ignored while no Adman exists, so call it after initAdman; listeners on a replaced
		// instance are not carried over.
		if (adman != null) adman.addListener(listener);
	}


	public BroadcastReceiver getInstreamaticReceiver() {
		return intreamaticBroadcastReceiver;
	}

	public void bindAdmanModule(IAdmanModule module) {
		// Has no null check, so initAdman must run first.
		adman.bindModule(module);
	}

	public void setActivityContext(Context activityContext) {
		this.activityContext = activityContext;
	}

	public void startAdmanService() {
		LogFactory.get().i("InstreamaticAA", "startService");

		// A repeat call while a load is in progress does nothing.
		if (!isLoading) {
			LogFactory.get().i("InstreamaticAA", "is not Loading, start service");
			isLoading = true;
			// Requires setActivityContext to have been called.
			final Intent intent = new Intent(activityContext, InstreamaticService.class);
			activityContext.startService(intent);

		}

	}

	public void startAdman() {
		if (adman != null) {
			LogFactory.get().i("InstreamaticAA", "startAdman");
			// Set here as well, because startAdman can be called directly without the service.
			isLoading = true;
			adman.start();
		} else {
			LogFactory.get().e("InstreamaticAA", "Adman == null");
			// With no Adman there is nothing to start, so the failure is reported immediately.
			if (listener != null) listener.onError();
		}
	}

	public void doneAdman() {
		if (adman != null) {
			LogFactory.get().i("InstreamaticAA", "doneAdman");
			adman.skip();
			adman.reset();
			isLoading = false;
			adman = null;
		}
	}

	private BroadcastReceiver intreamaticBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events arriving before setListener are dropped.
			if (intent != null && listener != null) {
				LogFactory.get().i("InstreamaticAA", "onReceive instrservice action = " + intent.getIntExtra(InstreamaticService.INSTREAMATIC_EVENT, -1));
				// A missing extra yields -1, which matches no case and is ignored.
				switch (intent.getIntExtra(InstreamaticService.INSTREAMATIC_EVENT, -1)) {
					case InstreamaticService.ADMAN_STARTED: {
						listener.onStarted();
						break;
					}
					case InstreamaticService.ADMAN_READY: {
						listener.onReady();
						break;
					}
					case InstreamaticService.ADMAN_PREPARE: {
						listener.onPrepare();
						break;
					}
					case InstreamaticService.ADMAN_NONE:
					case InstreamaticService.ADMAN_FAILED: {
						listener.onError();
						isLoading = false;
						break;
					}
					case InstreamaticService.ADMAN_COMPLETED: {
						listener.onCompleted();
						isLoading = false;
						break;
					}
				}
			}

		}
	};

	public void setListener(InstreamaticModuleListener listener) {
		this.listener = listener;
	}
}
