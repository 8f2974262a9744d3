/*
 * Started service that bridges Adman events into broadcasts. Each start command registers the
 * service as the module's event listener and starts the ad. Each event type is sent under
 * BROADCAST_ACTION as an int code in the INSTREAMATIC_EVENT extra, and InstreamaticModule's
 * receiver decodes it.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.instreamatic.adman.event.AdmanEvent;

public class InstreamaticService extends Service implements AdmanEvent.Listener {

	public static final String BROADCAST_ACTION = "Instreamatic_service_broadcast_action";
	public static final String INSTREAMATIC_EVENT = "Instreamatic_event";

	/**
	 * These codes must stay in step with the cases in InstreamaticModule's receiver.
	 */
	public static final int ADMAN_STARTED = 0;
	public static final int ADMAN_READY = 1;
	public static final int ADMAN_PREPARE = 2;
	public static final int ADMAN_COMPLETED = 3;
	public static final int ADMAN_FAILED = 4;
	public static final int ADMAN_NONE = 5;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If initAdman has not run, no listener is added and startAdman reports the error instead.
		InstreamaticModule.getInstance().setEventListener(this);
		InstreamaticModule.getInstance().startAdman();
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onAdmanEvent(AdmanEvent event) {
		switch (event.getType()) {
			case STARTED: {
				sendBroadcastEvent(ADMAN_STARTED);
				break;
			}
			case READY: {
				sendBroadcastEvent(ADMAN_READY);
				break;
			}
			case PREPARE: {
				sendBroadcastEvent(ADMAN_PREPARE);
				break;
			}
			case COMPLETED: {
				sendBroadcastEvent(ADMAN_COMPLETED);
				break;
			}
			case FAILED: {
				sendBroadcastEvent(ADMAN_FAILED);
				// The service stops itself only on FAILED and NONE; after the other events it
				// stays running.
				stopSelf();
				break;
			}
			case NONE: {
				sendBroadcastEvent(ADMAN_NONE);
				stopSelf();
				break;
			}
		}
	}

	private void sendBroadcastEvent(int eventCode) {
		final Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(INSTREAMATIC_EVENT, eventCode);
		sendBroadcast(intent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
}
