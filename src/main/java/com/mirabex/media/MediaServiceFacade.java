/*
 * Binds to MediaPlayerService once, when constructed, and registers one receiver for its state,
 * buffering and error broadcasts. Every command goes through run(): while no service is bound it
 * is queued in pending. When the service connects, onServiceConnected first pushes the remembered
 * volume and mute setting into it, then replays the queue in call order. Getters read live values
 * from a bound service and otherwise fall back to the cached state and audio context, or to null
 * or zero. This object's monitor guards service, pending and the cached fields, while queued
 * commands and Listener calls run outside it.
 */
package com.mirabex.media;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's handle on MediaPlayerService: binds to it, passes commands (queued until the service is bound) and turns
 * the service's broadcasts into Listener calls.
 */
@Singleton
public class MediaServiceFacade {

    /**
     * After the package name: the signature permission (declared in the manifest) that the app's receivers ask of
     * senders before Android 13, where a receiver can't be registered as not exported.
     */
    public static final String NOT_EXPORTED_PERMISSION_SUFFIX = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * Called from the broadcast receiver, so on the main thread; stopContext is -1 and position 0
     * when the broadcast carries no such extra, and url or error is null when absent.
     */
    public interface Listener {
        void onStateChanged(int state, int audioContext, int stopContext, int position, String url);

        void onBuffering(int percent);

        void onError(String error);
    }

    private final Context context;
    /**
     * Null until the first onServiceConnected and again after onServiceDisconnected; every write
     * happens under this object's monitor.
     */
    private MediaPlayerService service;
    /**
     * Filled by run() while service is null and emptied by onServiceConnected; after a disconnect,
     * new commands gather here again until the service connects anew.
     */
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private Listener listener;
    /**
     * Last values seen in a state broadcast (audioContext is also set by play), returned by the
     * getters while no service is bound.
     */
    private int state = MediaPlayerService.STATE_STOPPED;
    private int audioContext = MediaPlayerService.CONTEXT_STREAM;
    private String episodeAudioUrl = "";
    /**
     * Kept so that settings made before binding, or between bindings, reach the service in
     * onServiceConnected.
     */
    private float volume = 1f;
    private boolean muted = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            List<Runnable> queued;
            // The service is set before the queue is copied, so any command issued from here on
            // runs at once instead of joining the queue; the copy lets the queued commands run
            // after the monitor is released.
            synchronized (MediaServiceFacade.this) {
                service = ((MediaPlayerService.LocalBinder) binder).getService();
                // Volume and mute are applied before any queued command, so a queued play starts
                // at the chosen level.
                service.setVolume(volume);
                service.setMuted(muted);
                queued = new ArrayList<Runnable>(pending);
                pending.clear();
            }
            LogFactory.get().i(MediaServiceFacade.class, "Media service bound");
            for (Runnable command : queued) {
                command.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (MediaServiceFacade.this) {
                // With service null again, commands queue and the getters return cached values.
                service = null;
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read once into a local so that a concurrent setListener cannot null it between the
            // check and the call.
            Listener l = listener;
            if (MediaPlayerService.STATE_CHANGED_ACTION.equals(action)) {
                synchronized (MediaServiceFacade.this) {
                    // A missing state extra counts as STATE_STOPPED, while a missing context extra
                    // keeps the previous audio context.
                    state = intent.getIntExtra(MediaPlayerService.EXTRA_STATE, MediaPlayerService.STATE_STOPPED);
                    audioContext = intent.getIntExtra(MediaPlayerService.EXTRA_CONTEXT, audioContext);
                }
                if (l != null) {
                    l.onStateChanged(state, audioContext, intent.getIntExtra(MediaPlayerService.EXTRA_STOP_CONTEXT, -1),
                            intent.getIntExtra(MediaPlayerService.EXTRA_POSITION, 0),
                            intent.getStringExtra(MediaPlayerService.EXTRA_URL));
                }
            } else if (MediaPlayerService.BUFFERING_ACTION.equals(action)) {
                if (l != null) {
                    l.onBuffering(intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0));
                }
            } else if (MediaPlayerService.ERROR_ACTION.equals(action)) {
                if (l != null) {
                    l.onError(intent.getStringExtra(MediaPlayerService.EXTRA_ERROR));
                }
            }
        }
    };

    @Inject
    public MediaServiceFacade(Application application) {
        // Guice entry point; the Application is passed on as a plain Context.
        this((Context) application);
    }

    public MediaServiceFacade(Context context) {
        // The application context is kept, so the receiver and the binding are tied to the app
        // rather than to whatever component was passed; a null application context falls back to
        // the given one.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaPlayerService.STATE_CHANGED_ACTION);
        filter.addAction(MediaPlayerService.BUFFERING_ACTION);
        filter.addAction(MediaPlayerService.ERROR_ACTION);
        // From Android 13 the receiver is registered as not exported; before that, senders must
        // hold the permission built from the package name and the suffix constant.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter,
                    this.context.getPackageName() + NOT_EXPORTED_PERMISSION_SUFFIX, null);
        }
        // Binding is asynchronous and BIND_AUTO_CREATE starts the service if needed; commands sent
        // before onServiceConnected arrives wait in pending.
        this.context.bindService(new Intent(this.context, MediaPlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void run(Runnable command) {
        // The check and the queuing happen under the monitor, so a command cannot slip in between
        // the connect's copy and clear; the command itself runs outside the monitor.
        synchronized (this) {
            if (service == null) {
                pending.add(command);
                return;
            }
        }
        command.run();
    }

    public synchronized boolean isReady() {
        return service != null;
    }

    /**
     * Runs the runnable now when bound, or after binding, in turn with the other queued commands.
     */
    public void whenReady(Runnable runnable) {
        run(runnable);
    }

    public void play(final String url, final int audioContext, final int positionMs, final boolean loop) {
        synchronized (this) {
            // Stored at once, so getAudioContext reports the requested context even while the play
            // command is still queued.
            this.audioContext = audioContext;
        }
        run(new Runnable() {
            @Override
            public void run() {
                service.play(url, audioContext, positionMs, loop);
            }
        });
    }

    public void pause() {
        run(new Runnable() {
            @Override
            public void run() {
                service.pause();
            }
        });
    }

    public void resume() {
        run(new Runnable() {
            @Override
            public void run() {
                service.resume();
            }
        });
    }

    public void stop() {
        run(new Runnable() {
            @Override
            public void run() {
                service.stop();
            }
        });
    }

    public void seekTo(final int positionMs) {
        run(new Runnable() {
            @Override
            public void run() {
                service.seekTo(positionMs);
            }
        });
    }

    /**
     * The value is kept even while unbound and applied on the next connect.
     */
    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (service != null) {
            service.setVolume(volume);
        }
    }

    public synchronized float getVolume() {
        return volume;
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
        if (service != null) {
            service.setMuted(muted);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int getState() {
        // Before the first broadcast, and while unbound, this is STATE_STOPPED.
        return service != null ? service.getState() : state;
    }

    public synchronized int getAudioContext() {
        return service != null ? service.getAudioContext() : audioContext;
    }

    public synchronized String getUrl() {
        return service != null ? service.getUrl() : null;
    }

    public synchronized int getPosition() {
        return service != null ? service.getPosition() : 0;
    }

    public synchronized int getDuration() {
        return service != null ? service.getDuration() : 0;
    }

    public synchronized void setEpisodeAudioUrl(String episodeAudioUrl) {
        // Null is stored as an empty string, so the getter never returns null.
        this.episodeAudioUrl = episodeAudioUrl == null ? "" : episodeAudioUrl;
    }

    public synchronized String getEpisodeAudioUrl() {
        return episodeAudioUrl;
    }

    public void requestMetadataEnabled() {
        run(new Runnable() {
            @Override
            public void run() {
                service.requestMetadata();
            }
        });
    }

    /**
     * The closure holds the notifications object until the service is bound.
     */
    public void setMediaNotifications(final IMediaNotifications notifications) {
        run(new Runnable() {
            @Override
            public void run() {
                service.setMediaNotifications(notifications);
            }
        });
    }

    public void updateNotification() {
        run(new Runnable() {
            @Override
            public void run() {
                service.updateNotification();
            }
        });
    }

    public void doNotShowMoreNotifications() {
        run(new Runnable() {
            @Override
            public void run() {
                service.doNotShowMoreNotifications();
            }
        });
    }
}
