/*
 * Bound playback service: clients get it through LocalBinder and call play, pause, resume, stop
 * and seekTo, each under the service lock. Each play or resume creates a new PlayerThread. The
 * thread opens a local file, an asset or a network source (a reconnecting stream behind a
 * ReadAhead buffer), decodes MP3 frames and writes the PCM to a facade taken from the shared
 * AudioTrackPool. It reports back through synchronized callbacks that ignore any thread that is no
 * longer the current player, so a cancelled thread cannot change state. State, buffering, errors
 * and metadata go out as broadcasts limited to this app, and the notification is foreground while
 * buffering or playing.
 */
package com.mirabex.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;
import com.mirabex.media.utils.NetworkReconectingStream;
import com.mirabex.media.utils.NetworkStreamProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Plays a live stream or an episode (MP3, over HTTP or from a file): reads, decodes and writes PCM through an
 * AudioTrackPool, and reports state, buffering, stream metadata and errors by broadcast.
 */
public class MediaPlayerService extends Service {
    public static final String BUFFER_PERCENT = "BUFFER_PERCENT";
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_CONTEXT = "EXTRA_CONTEXT";
    public static final String EXTRA_STOP_CONTEXT = "EXTRA_STOP_CONTEXT";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    public static final String EXTRA_METADATA = "EXTRA_METADATA";
    public static final String EXTRA_RAW_METADATA = "EXTRA_RAW_METADATA";
    public static final String EXTRA_AD_URL = "ad_url";

    /**
     * Sent as EXTRA_STATE. Only pause() enters PAUSED, and it ends the player thread instead of
     * halting it.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_PAUSED = 3;

    /**
     * Sent as EXTRA_STOP_CONTEXT with STATE_STOPPED; transitions that are not stops send -1.
     */
    public static final int STOP_BY_USER = 0;
    public static final int STOP_COMPLETED = 1;
    public static final int STOP_REPLACED = 2;
    public static final int STOP_ERROR = 3;
    public static final int STOP_DESTROYED = 5;

    /**
     * Any other audio context counts as seekable content: its length is read for the duration, the
     * reconnecting stream is told it is not live, and resume returns to the paused position.
     */
    public static final int CONTEXT_STREAM = 0;

    /**
     * These are not final. initializeStaticValues sets them, so a host can call it with its own
     * package before playback to rename every action.
     */
    public static String AFTER_NOTIFICATION_ACTION;
    public static String METADATA_RECEIVED;
    public static String SHOW_TRITON_BANNER_ACTION;
    public static String STATE_CHANGED_ACTION;
    public static String BUFFERING_ACTION;
    public static String ERROR_ACTION;

    /**
     * Notification defaults, which IMediaNotifications replaces with any non-zero icon or non-null
     * text it returns.
     */
    public static int ICON_FOR_NOTIFICATION_RES = android.R.drawable.ic_media_play;
    public static String DEFAULT_NOTIFICATION_TITLE = "";

    private static final String CHANNEL_ID = "media_player";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Passed to NetworkStreamProvider when a network source is opened.
     */
    private static final int MAX_CONNECT_ERRORS = 3;
    /** The user's buffer settings (KB, as strings) and what plays when they are not set. */
    public static final String PREF_TOTAL_BUFFER_SIZE = "pref_total_buffer_size";
    public static final String PREF_BUFFER_START_PLAY = "pref_buffer_start_play";
    public static final String PREF_BUFFER_RESUME_DOWNLOAD = "pref_buffer_resume_download";
    /**
     * Fallbacks in KB, used when a preference is missing or not an integer; bufferSetting
     * multiplies them by 1024.
     */
    private static final int DEFAULT_TOTAL_BUFFER_KB = 1024;
    private static final int DEFAULT_START_PLAY_KB = 32;
    private static final int DEFAULT_RESUME_DOWNLOAD_KB = 512;
    /**
     * Evaluates to 88200 bytes; together with MAX_SAMPLES_TO_WRITE (2304) it configures the pool
     * created in onCreate.
     */
    private static final int TRACK_BUFFER_BYTES = 44100 * 2 * 2 / 2;
    private static final int MAX_SAMPLES_TO_WRITE = 1152 * 2;

    static {
        initializeStaticValues("com.mirabex.media");
    }

    public static void initializeStaticValues(String packageName) {
        AFTER_NOTIFICATION_ACTION = packageName + ".media.AFTER_NOTIFICATION";
        METADATA_RECEIVED = packageName + ".media.METADATA_RECEIVED";
        SHOW_TRITON_BANNER_ACTION = packageName + ".media.SHOW_TRITON_BANNER";
        STATE_CHANGED_ACTION = packageName + ".media.STATE_CHANGED";
        BUFFERING_ACTION = packageName + ".media.BUFFERING";
        ERROR_ACTION = packageName + ".media.ERROR";
    }

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Handler mainHandler;
    private AudioTrackPool audioTrackPool;
    private PlayerThread player;
    /**
     * Guarded by the service lock, which the callbacks also take when they compare against player.
     */
    private int state = STATE_STOPPED;
    private String url;
    private int audioContext = CONTEXT_STREAM;
    private boolean loop;
    /**
     * Saved by pause, because player is null while paused and getPosition and getDuration read
     * these instead.
     */
    private int pausedPosition;
    private int pausedDuration;
    /**
     * Volatile because PlayerThread.write reads them on every frame without the lock, so a change
     * is heard from the next frame on.
     */
    private volatile float volume = 1f;
    private volatile boolean muted = false;
    /**
     * Kept for requestMetadata and as the default notification text.
     */
    private String lastMetadata;
    private String lastRawMetadata;
    private IMediaNotifications mediaNotifications;
    /**
     * Nothing resets this, so after doNotShowMoreNotifications no notification appears for the
     * rest of this service instance.
     */
    private boolean notificationsDisabled = false;
    private boolean foreground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        // There is one pool per service life. Each PlayerThread takes a facade in run and releases
        // it when it ends, and onDestroy destroys the pool.
        audioTrackPool = new AudioTrackPool(TRACK_BUFFER_BYTES, MAX_SAMPLES_TO_WRITE);
        LogFactory.get().i(MediaPlayerService.class, "Service created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only showNotification starts the service, so it outlives unbinding while playing. Not
        // sticky, so the system does not recreate it after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // Cancels the thread and broadcasts STOPPED with STOP_DESTROYED before the pool the
            // thread writes to is destroyed.
            finishPlayer(STOP_DESTROYED);
        }
        audioTrackPool.onDestroy();
        hideNotification();
        super.onDestroy();
    }

    /**
     * A running thread, or a paused item, is first broadcast as STOPPED with STOP_REPLACED, and
     * then the new thread broadcasts BUFFERING. Callbacks the old thread sends later are ignored
     * because player no longer points to it.
     */
    public synchronized void play(String url, int audioContext, int positionMs, boolean loop) {
        if (player != null) {
            finishPlayer(STOP_REPLACED);
        } else if (state == STATE_PAUSED) {
            setState(STATE_STOPPED, STOP_REPLACED, pausedPosition);
        }
        LogFactory.get().i(MediaPlayerService.class, "Play " + url + " context=" + audioContext + " position=" + positionMs);
        this.url = url;
        this.audioContext = audioContext;
        this.loop = loop;
        startPlayer(positionMs);
    }

    public synchronized void pause() {
        if (player == null || state == STATE_PAUSED) {
            return;
        }
        // Captured before player is cleared, since getPosition and getDuration read the saved
        // values from then on.
        pausedPosition = player.positionMs;
        pausedDuration = player.durationMs;
        player.cancel();
        player = null;
        // A pause is not a stop, so the stop context is -1; the notification stays but is no
        // longer ongoing.
        setState(STATE_PAUSED, -1, pausedPosition);
        showNotification(false);
    }

    public synchronized void resume() {
        if (state != STATE_PAUSED || url == null) {
            return;
        }
        // Live streams restart at the live point. Other content reopens and skips frames up to the
        // saved position: a pause at 63500 ms resumes decoding at the first frame that ends after
        // 63500 ms.
        startPlayer(audioContext == CONTEXT_STREAM ? 0 : pausedPosition);
    }

    public synchronized void stop() {
        if (state == STATE_STOPPED) {
            return;
        }
        if (player != null) {
            finishPlayer(STOP_BY_USER);
        } else {
            // Paused case: getPosition still sees STATE_PAUSED when setState evaluates it, so the
            // broadcast carries pausedPosition.
            setState(STATE_STOPPED, STOP_BY_USER);
        }
        // player is null by now, so this also calls stopSelf.
        hideNotification();
    }

    public synchronized void seekTo(int positionMs) {
        if (player != null) {
            // The thread picks this up before its next frame. A later target skips frames, while
            // an earlier one makes decode return so the source is reopened.
            player.seekTo = Math.max(0, positionMs);
        } else if (state == STATE_PAUSED) {
            // Only moves where resume starts; a live stream still resumes at 0.
            pausedPosition = Math.max(0, positionMs);
        }
    }

    public void setVolume(float volume) {
        // Clamped to 0..1, so 1.5 becomes 1, which skips scaling in write.
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public float getVolume() {
        return volume;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getAudioContext() {
        return audioContext;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized int getPosition() {
        // 0 when stopped. While playing, this is the thread's last whole millisecond, updated
        // after each frame.
        return player != null ? player.positionMs : (state == STATE_PAUSED ? pausedPosition : 0);
    }

    public synchronized int getDuration() {
        return player != null ? player.durationMs : (state == STATE_PAUSED ? pausedDuration : 0);
    }

    public synchronized String getLastMetadata() {
        return lastMetadata;
    }

    /**
     * Copies the values under the lock and broadcasts outside it; nothing is sent before the first
     * metadata arrives.
     */
    public void requestMetadata() {
        String title;
        String raw;
        synchronized (this) {
            title = lastMetadata;
            raw = lastRawMetadata;
        }
        if (title != null) {
            sendMetadata(title, raw);
        }
    }

    public synchronized void setMediaNotifications(IMediaNotifications mediaNotifications) {
        this.mediaNotifications = mediaNotifications;
    }

    public synchronized void updateNotification() {
        // Only an ongoing notification is refreshed; the paused one keeps its old text.
        if (foreground) {
            showNotification(true);
        }
    }

    public synchronized void doNotShowMoreNotifications() {
        // hideNotification also stops the service when nothing is playing, though a bound client
        // keeps it alive.
        notificationsDisabled = true;
        hideNotification();
    }

    /**
     * player is set before setState so the BUFFERING broadcast reads the new thread's position, 0.
     * Callers hold the lock, so the thread's callbacks wait until this returns.
     */
    private void startPlayer(int positionMs) {
        player = new PlayerThread(url, audioContext, positionMs, loop);
        setState(STATE_BUFFERING, -1);
        showNotification(true);
        player.start();
    }

    /**
     * Clearing player before cancel makes the finished thread's pending callbacks drop out.
     * Callers must have checked that player is non-null.
     */
    private void finishPlayer(int stopContext) {
        PlayerThread finished = player;
        player = null;
        finished.cancel();
        setState(STATE_STOPPED, stopContext, finished.positionMs);
    }

    /**
     * The position is computed before the state changes, so a paused item still reports
     * pausedPosition.
     */
    private void setState(int newState, int stopContext) {
        setState(newState, stopContext, getPosition());
    }

    /**
     * Broadcasts on every call, even when the state has not changed.
     */
    private void setState(int newState, int stopContext, int position) {
        state = newState;
        Intent intent = new Intent(STATE_CHANGED_ACTION);
        intent.putExtra(EXTRA_STATE, newState);
        intent.putExtra(EXTRA_CONTEXT, audioContext);
        intent.putExtra(EXTRA_STOP_CONTEXT, stopContext);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_URL, url);
        send(intent);
    }

    private synchronized void onBuffering(PlayerThread thread, int percent) {
        // Stale threads are dropped here and in the callbacks below, because a cancelled thread
        // may still be finishing a read.
        if (thread != player) {
            return;
        }
        Intent intent = new Intent(BUFFERING_ACTION);
        intent.putExtra(BUFFER_PERCENT, percent);
        intent.putExtra(EXTRA_CONTEXT, audioContext);
        send(intent);
    }

    private synchronized void onPlaying(PlayerThread thread) {
        // Called each time a decode pass starts the track, but only the first call broadcasts,
        // since later ones find STATE_PLAYING.
        if (thread == player && state != STATE_PLAYING) {
            setState(STATE_PLAYING, -1);
        }
    }

    private synchronized void onCompleted(PlayerThread thread) {
        if (thread != player) {
            return;
        }
        LogFactory.get().i(MediaPlayerService.class, "Completed " + url);
        // player is cleared first, so hideNotification below calls stopSelf.
        player = null;
        setState(STATE_STOPPED, STOP_COMPLETED, thread.positionMs);
        hideNotification();
    }

    private synchronized void onError(PlayerThread thread, String error) {
        if (thread != player) {
            return;
        }
        LogFactory.get().w(MediaPlayerService.class, "Playback error: " + error + " url=" + url);
        player = null;
        Intent intent = new Intent(ERROR_ACTION);
        intent.putExtra(EXTRA_ERROR, error);
        intent.putExtra(EXTRA_CONTEXT, audioContext);
        intent.putExtra(EXTRA_URL, url);
        // The error broadcast goes out before the STOPPED broadcast with STOP_ERROR.
        send(intent);
        setState(STATE_STOPPED, STOP_ERROR, thread.positionMs);
        hideNotification();
    }

    /**
     * Runs on whatever thread the reconnecting stream calls its listener from. Only the stale
     * check and the saved fields need the lock, and the broadcasts happen outside it.
     */
    private void onMetadata(PlayerThread thread, String title, String raw) {
        synchronized (this) {
            if (thread != player) {
                return;
            }
            lastMetadata = title;
            lastRawMetadata = raw;
        }
        sendMetadata(title, raw);
        // A non-empty StreamUrl field in the raw ICY metadata triggers the banner broadcast
        // carrying that value.
        String adUrl = extractField(raw, "StreamUrl");
        if (adUrl != null && adUrl.length() > 0) {
            Intent banner = new Intent(SHOW_TRITON_BANNER_ACTION);
            banner.putExtra(EXTRA_AD_URL, adUrl);
            send(banner);
        }
        updateNotification();
    }

    private void sendMetadata(String title, String raw) {
        Intent intent = new Intent(METADATA_RECEIVED);
        intent.putExtra(EXTRA_METADATA, title);
        intent.putExtra(EXTRA_RAW_METADATA, raw);
        send(intent);
    }

    /**
     * Returns the text between name=' and the next "';", or to the end when no "';" follows. For
     * raw StreamTitle='A';StreamUrl='xyz'; and name StreamUrl, start lands just past StreamUrl='
     * and the result is xyz. A null raw or a missing field gives null.
     */
    private static String extractField(String raw, String name) {
        if (raw == null) {
            return null;
        }
        int start = raw.indexOf(name + "='");
        if (start < 0) {
            return null;
        }
        start += name.length() + 2;
        int end = raw.indexOf("';", start);
        return end >= 0 ? raw.substring(start, end) : raw.substring(start);
    }

    private void send(Intent intent) {
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * With ongoing true the service goes foreground with this notification. With false it leaves
     * foreground but keeps a dismissible notification posted under the same id.
     */
    private void showNotification(boolean ongoing) {
        if (notificationsDisabled) {
            return;
        }
        int icon = ICON_FOR_NOTIFICATION_RES;
        String title = DEFAULT_NOTIFICATION_TITLE;
        String message = lastMetadata;
        if (mediaNotifications != null) {
            // A RemoteException part way through leaves the remaining fields at their defaults.
            try {
                if (mediaNotifications.getNotificationIconId() != 0) {
                    icon = mediaNotifications.getNotificationIconId();
                }
                if (mediaNotifications.getNotificationTitle() != null) {
                    title = mediaNotifications.getNotificationTitle();
                }
                if (mediaNotifications.getNotificationMessage() != null) {
                    message = mediaNotifications.getNotificationMessage();
                }
            } catch (RemoteException e) {
                LogFactory.get().e(MediaPlayerService.class, "Notification content not available", e);
            }
        }
        Intent after = new Intent(AFTER_NOTIFICATION_ACTION);
        after.setPackage(getPackageName());
        // Tapping the notification broadcasts AFTER_NOTIFICATION_ACTION to this app;
        // FLAG_IMMUTABLE exists only from API 23, hence the check.
        PendingIntent content = PendingIntent.getBroadcast(this, 0, after,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created once, named after the title at that time, or after the
            // channel id when the title is null.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title == null ? CHANNEL_ID : title,
                        NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(message).setContentIntent(content)
                .setOngoing(ongoing);
        if (ongoing) {
            if (!foreground) {
                try {
                    // Starting itself lets the service survive all clients unbinding. If the
                    // platform refuses this from the background, the error is logged and
                    // startForeground is still tried.
                    startService(new Intent(this, MediaPlayerService.class));
                } catch (RuntimeException e) {
                    LogFactory.get().e(MediaPlayerService.class, "Service can't be started from the background", e);
                }
            }
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the media playback type is passed to startForeground.
                startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }
            foreground = true;
        } else {
            if (foreground) {
                // false keeps the notification, which notify then replaces with the non-ongoing
                // version.
                stopForeground(false);
                foreground = false;
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void hideNotification() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // During playback, as after doNotShowMoreNotifications, the service is not stopped;
        // otherwise stopSelf ends it once no client is bound.
        if (player == null) {
            stopSelf();
        }
    }

    private int bufferSetting(String key, int defaultKb) {
        try {
            // The preference holds KB as text, so 256 gives 262144 bytes. A missing key reads as
            // an empty string, fails parsing and yields the default.
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(key, "")) * 1024;
        } catch (NumberFormatException e) {
            return defaultKb * 1024;
        }
    }

    /**
     * Reads the network ahead of the decoder into a buffer of the total size; when it is full, reading waits until the
     * decoder has taken it down to the resume level.
     */
    private static class ReadAhead extends InputStream implements Runnable {
        private final InputStream source;
        private final byte[] buffer;
        private final int resumeAt;
        /**
         * Ring buffer: start is the index of the oldest unread byte and count is how many bytes
         * are held, so the free space is buffer.length - count.
         */
        private int start;
        private int count;
        private boolean ended;
        private volatile boolean closed;
        /**
         * Set by the producer when the source read fails; read rethrows it only after the buffered
         * bytes are drained.
         */
        private IOException failure;

        ReadAhead(InputStream source, int size, int resumeAt) {
            this.source = source;
            // At least 4096 bytes, one producer chunk.
            this.buffer = new byte[Math.max(size, 4096)];
            // Capped one chunk below the size so a full chunk fits once the producer resumes. With
            // the defaults, 1048576 and 524288 bytes, reading stops when more than 1044480 are
            // held and restarts at 524288 or fewer.
            this.resumeAt = Math.min(resumeAt, buffer.length - 4096);
            // The producer runs until the source ends or fails, or close is called.
            new Thread(this, "MediaPlayerReadAhead").start();
        }

        @Override
        public void run() {
            byte[] chunk = new byte[4096];
            try {
                while (!closed) {
                    synchronized (this) {
                        // Waits only when less than a chunk of space is left, so put never
                        // overwrites unread bytes, and then waits all the way down to resumeAt
                        // instead of refilling one chunk at a time.
                        if (count > buffer.length - chunk.length) {
                            while (!closed && count > resumeAt) {
                                wait();
                            }
                        }
                    }
                    // Read outside the lock so the consumer can drain the buffer while the network
                    // blocks.
                    int n = source.read(chunk, 0, chunk.length);
                    if (n < 0) {
                        break;
                    }
                    put(chunk, n);
                }
            } catch (IOException e) {
                failure = e;
            } catch (InterruptedException e) {
                LogFactory.get().i(MediaPlayerService.class, "Read ahead interrupted");
            } finally {
                synchronized (this) {
                    // Setting ended wakes a blocked read and prebuffer, so neither waits forever
                    // on a finished source.
                    ended = true;
                    notifyAll();
                }
            }
        }

        private synchronized void put(byte[] chunk, int n) {
            for (int i = 0; i < n; i++) {
                // Writes after the last held byte, wrapping modulo the length.
                buffer[(start + count + i) % buffer.length] = chunk[i];
            }
            count += n;
            // Wakes readers waiting in awaitMoreThan or read.
            notifyAll();
        }

        synchronized boolean isEnded() {
            return ended;
        }

        /** Waits until more than the given bytes are buffered, or the stream ends; returns the bytes buffered. */
        synchronized int awaitMoreThan(int bytes) throws InterruptedIOException {
            try {
                while (count <= bytes && !ended && !closed) {
                    wait();
                }
            } catch (InterruptedException e) {
                // Converted so an interrupt from PlayerThread.cancel surfaces as an IOException in
                // open or in the decoder.
                throw new InterruptedIOException();
            }
            // May be no more than bytes when the stream ended or was closed; callers check isEnded
            // or their own cancel flag.
            return count;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            awaitMoreThan(0);
            if (count == 0) {
                // Once the buffer is drained, a stored failure is thrown, unless the stream was
                // closed on purpose, which reads as end of stream.
                if (failure != null && !closed) {
                    throw failure;
                }
                return -1;
            }
            int n = Math.min(len, count);
            for (int i = 0; i < n; i++) {
                b[off + i] = buffer[(start + i) % buffer.length];
            }
            // Example: with length 4096, start 4000 and n 200, indices 4000–4095 and 0–103 are
            // copied and start becomes 104.
            start = (start + n) % buffer.length;
            count -= n;
            // Lets a producer waiting for the resume level check count again.
            notifyAll();
            return n;
        }

        @Override
        public void close() throws IOException {
            // Set without the lock so it can be raised while another thread holds it; notifyAll
            // then wakes both waiting loops.
            closed = true;
            synchronized (this) {
                notifyAll();
            }
            source.close();
        }
    }

    /**
     * One play session: it opens the source, decodes and writes, and repeats when a backward seek
     * or loop restarts the source. Fields shared with the service are volatile because the service
     * accesses them under its own lock, not the thread's.
     */
    private class PlayerThread extends Thread implements NetworkReconectingStream.MetadataListener {
        private final String url;
        private final int audioContext;
        private final int startPosition;
        private final boolean loop;
        private volatile boolean cancelled = false;
        /**
         * Volatile because cancel closes it from a separate thread.
         */
        private volatile InputStream input;
        volatile int positionMs;
        volatile int durationMs;
        /**
         * -1 means no pending seek; the service writes this and decode consumes it.
         */
        volatile int seekTo = -1;
        /**
         * Stays -1 for live streams, which then get no duration.
         */
        private long contentLength = -1;
        /**
         * Reused across frames to hold volume-scaled samples, and only ever grows.
         */
        private short[] scaled = new short[0];

        PlayerThread(String url, int audioContext, int startPosition, boolean loop) {
            super("MediaPlayer");
            this.url = url;
            this.audioContext = audioContext;
            this.startPosition = startPosition;
            this.loop = loop;
        }

        /**
         * The interrupt wakes a wait in ReadAhead. Closing runs on its own thread because cancel
         * is called under the service lock, and a network close there could block it.
         */
        void cancel() {
            cancelled = true;
            interrupt();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    closeInput();
                }
            }, "MediaPlayerClose").start();
        }

        @Override
        public void run() {
            AudioTrackPool.AudioTrackFacade track = audioTrackPool.getFacade();
            try {
                int skipTo = startPosition;
                boolean again;
                do {
                    again = false;
                    // Reset because each pass reopens from the start and recounts the position
                    // while skipping to skipTo.
                    positionMs = 0;
                    input = open();
                    if (input == null) {
                        if (!cancelled) {
                            // null comes from a failed connection or from a cancel during open,
                            // and only the first is reported.
                            onError(this, "Can't connect to " + url);
                        }
                        return;
                    }
                    int restartAt = decode(track, skipTo);
                    closeInput();
                    // decode returns a position of 0 or more for a backward seek, and -1 at end of
                    // data or on cancel.
                    if (restartAt >= 0) {
                        skipTo = restartAt;
                        again = true;
                    } else if (loop) {
                        skipTo = 0;
                        again = true;
                    }
                } while (again && !cancelled);
                if (!cancelled) {
                    onCompleted(this);
                }
            } catch (Exception e) {
                if (!cancelled) {
                    onError(this, e.toString());
                }
            } finally {
                // The facade returns to the pool on every exit path, and closeInput is repeated
                // because an early return skips the call in the loop.
                track.release();
                closeInput();
            }
        }

        private InputStream open() throws IOException {
            if (url.startsWith("/") || url.startsWith("file:")) {
                File file = new File(url.startsWith("file:") ? url.substring("file:".length()).replaceFirst("^//", "") : url);
                // A known length lets decode compute the duration.
                contentLength = file.length();
                return new BufferedInputStream(new FileInputStream(file));
            }
            if (url.startsWith("asset:///")) {
                return new BufferedInputStream(getAssets().open(url.substring("asset:///".length())));
            }
            NetworkStreamProvider provider = new NetworkStreamProvider(url, MAX_CONNECT_ERRORS, MediaPlayerService.this);
            if (cancelled || !provider.tryCreateStream()) {
                return null;
            }
            if (audioContext != CONTEXT_STREAM) {
                contentLength = provider.getContentLength();
            }
            InputStream stream = new NetworkReconectingStream(provider, audioContext == CONTEXT_STREAM, this);
            // Stored before the ReadAhead is built so a cancel in between can still close the
            // network stream. It is then replaced by the ReadAhead, whose close also closes the
            // source.
            input = stream;
            ReadAhead ahead = new ReadAhead(stream, bufferSetting(PREF_TOTAL_BUFFER_SIZE, DEFAULT_TOTAL_BUFFER_KB),
                    bufferSetting(PREF_BUFFER_RESUME_DOWNLOAD, DEFAULT_RESUME_DOWNLOAD_KB));
            input = ahead;
            // Blocks until the start-play amount is buffered.
            return prebuffer(ahead, bufferSetting(PREF_BUFFER_START_PLAY, DEFAULT_START_PLAY_KB));
        }

        private InputStream prebuffer(ReadAhead ahead, int startPlay) throws IOException {
            int buffered = 0;
            int lastPercent = -1;
            // Also stops when the source ends early or on cancel; a start-play value of 0 or less
            // skips the wait.
            while (buffered < startPlay && !cancelled && !ahead.isEnded()) {
                buffered = ahead.awaitMoreThan(buffered);
                int percent = Math.min(100, (int) (buffered * 100L / startPlay));
                // Reports only when the tens digit changes. With 32768 bytes to wait for, 4096
                // buffered gives 12% and is sent, while 5000 gives 15%, in the same tens, and is
                // not.
                if (percent / 10 != lastPercent / 10) {
                    lastPercent = percent;
                    onBuffering(this, percent);
                }
            }
            // Ensures a 100% report even when the wait ended early.
            if (lastPercent < 100) {
                onBuffering(this, 100);
            }
            return ahead;
        }

        private int decode(AudioTrackPool.AudioTrackFacade track, int skipTo) throws Exception {
            // A new bitstream and decoder for each pass, since the source was reopened.
            Bitstream bitstream = new Bitstream(input);
            Decoder decoder = new Decoder();
            boolean started = false;
            float position = 0;
            while (!cancelled) {
                int target = seekTo;
                if (target >= 0) {
                    seekTo = -1;
                    // Going back needs earlier bytes, so decode returns the target and run reopens
                    // the source; going forward only raises skipTo.
                    if (target < position) {
                        return target;
                    }
                    skipTo = target;
                }
                Header header;
                try {
                    header = bitstream.readFrame();
                } catch (Exception e) {
                    if (cancelled) {
                        return -1;
                    }
                    throw e;
                }
                // A null header means the data ended.
                if (header == null) {
                    return -1;
                }
                // Computed once, from the first header, when the byte length is known.
                if (durationMs == 0 && contentLength > 0) {
                    durationMs = (int) header.total_ms((int) contentLength);
                }
                float frameMs = header.ms_per_frame();
                // Frames ending at or before skipTo are skipped without decoding. With 26 ms
                // frames and skipTo 1000, 38 frames are skipped, reaching 988 ms, and the 39th,
                // ending at 1014, is played.
                if (position + frameMs <= skipTo) {
                    position += frameMs;
                    positionMs = (int) position;
                    bitstream.closeFrame();
                    continue;
                }
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                // The track is set up from the first decoded frame's sample rate and channel
                // count, which is also when the service learns that playback started.
                if (!started) {
                    track.init(output.getSampleFrequency(), output.getChannelCount(), 0);
                    track.play();
                    started = true;
                    onPlaying(this);
                }
                write(track, output.getBuffer(), output.getBufferLength());
                position += frameMs;
                positionMs = (int) position;
            }
            return -1;
        }

        private void write(AudioTrackPool.AudioTrackFacade track, short[] pcm, int length) {
            // Read once per frame. Muted scales every sample to 0, so data keeps flowing as
            // silence.
            float gain = muted ? 0f : volume;
            short[] data = pcm;
            if (gain < 1f) {
                // Example: gain 0.5 turns a sample of 1000 into 500, while at gain 1 the decoder's
                // buffer is written as is.
                if (scaled.length < length) {
                    scaled = new short[length];
                }
                for (int i = 0; i < length; i++) {
                    scaled[i] = (short) (pcm[i] * gain);
                }
                data = scaled;
            }
            int offset = 0;
            while (offset < length && !cancelled) {
                // Writes in pieces no larger than the facade's limit; a non-positive result or a
                // cancel drops the rest of the frame.
                int written = track.write(data, offset, Math.min(length - offset, track.getMaxSamplesToWrite()));
                if (written <= 0) {
                    break;
                }
                offset += written;
            }
        }

        private void closeInput() {
            InputStream in = input;
            // Cleared before closing, so later calls find nothing to close.
            input = null;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogFactory.get().e(MediaPlayerService.class, "Close of input failed", e);
                }
            }
        }

        @Override
        public void onMetadata(String streamTitle, String rawMetadata) {
            // Passes this thread so the service can drop metadata from a replaced thread.
            MediaPlayerService.this.onMetadata(this, streamTitle, rawMetadata);
        }
    }
}
