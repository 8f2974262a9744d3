/*
 * Drives MediaPlayerService end to end against Mp3TestServer, with the PcmRecordingAudioTrack
 * shadow counting each PCM sample that reaches the AudioTrack. A receiver registered in setUp
 * turns the service's broadcasts into lists of titles, states, stop contexts, errors and buffering
 * percents. await polls those lists or the sample count while idling the main looper, since
 * broadcasts are delivered only when it runs. The tests cover live ICY streams, episodes played to
 * the end or from an offset, pause/resume/stop through MediaServiceFacade, the start-play buffer
 * setting, capture files and an unreachable server.
 */
package com.mirabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmRecordingAudioTrack.class)
public class MediaPlayerServiceTest {
    private Mp3TestServer server;
    private Application app;
    private MediaPlayerService service;
    private final List<String> titles = new ArrayList<String>();
    private final List<Integer> states = new ArrayList<Integer>();
    private final List<Integer> stopContexts = new ArrayList<Integer>();
    private final List<String> errors = new ArrayList<String>();
    private final List<Integer> buffering = new ArrayList<Integer>();
    /**
     * Time of the first buffering broadcast, used to measure how long playback waited before
     * starting.
     */
    private long bufferingSince;

    @Before
    public void setUp() throws Exception {
        // 40 frames is the episode length that the sample counts below are built on.
        server = new Mp3TestServer("Artist - Song", 40);
        app = RuntimeEnvironment.getApplication();
        // The counter is static and shared across tests, so it is reset first.
        PcmRecordingAudioTrack.SAMPLES.set(0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaPlayerService.METADATA_RECEIVED);
        filter.addAction(MediaPlayerService.STATE_CHANGED_ACTION);
        filter.addAction(MediaPlayerService.ERROR_ACTION);
        filter.addAction(MediaPlayerService.BUFFERING_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (MediaPlayerService.METADATA_RECEIVED.equals(action)) {
                    titles.add(intent.getStringExtra(MediaPlayerService.EXTRA_METADATA));
                } else if (MediaPlayerService.STATE_CHANGED_ACTION.equals(action)) {
                    states.add(intent.getIntExtra(MediaPlayerService.EXTRA_STATE, -1));
                    stopContexts.add(intent.getIntExtra(MediaPlayerService.EXTRA_STOP_CONTEXT, -1));
                } else if (MediaPlayerService.ERROR_ACTION.equals(action)) {
                    errors.add(intent.getStringExtra(MediaPlayerService.EXTRA_ERROR));
                } else {
                    // Any action not matched above is the buffering one; only the first buffering
                    // broadcast sets bufferingSince.
                    bufferingSince = buffering.isEmpty() ? System.currentTimeMillis() : bufferingSince;
                    buffering.add(intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1));
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Creates the service and runs its lifecycle through onCreate.
        service = Robolectric.setupService(MediaPlayerService.class);
    }

    @After
    public void tearDown() {
        service.stop();
        server.stop();
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Polls for up to 15 s, idling the main looper each round so pending broadcasts reach the
     * receiver. One last idle before the assertion delivers anything still queued when the loop
     * ended.
     */
    private void await(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.met());
    }

    @Test
    public void liveStreamIsDecodedToTheAudioTrackAndItsTitleBroadcast() throws Exception {
        service.play(server.url("/stream"), MediaPlayerService.CONTEXT_STREAM, 0, false);
        await(new Condition() {
            public boolean met() {
                // Waits for the title and at least 100 frames of samples, 100 × 1152 = 115200, out
                // of the 200 frames the server sends.
                return !titles.isEmpty() && PcmRecordingAudioTrack.SAMPLES.get() >= 100 * Mp3TestServer.SAMPLES_PER_FRAME;
            }
        });
        assertEquals("Artist - Song", titles.get(0));
        assertEquals(MediaPlayerService.STATE_PLAYING, service.getState());
        assertTrue(buffering.contains(100));
        // The first state broadcast must be buffering, coming before any playing one.
        assertEquals(Integer.valueOf(MediaPlayerService.STATE_BUFFERING), states.get(0));
        assertTrue(states.contains(MediaPlayerService.STATE_PLAYING));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void episodePlaysToItsEndAndReportsCompletion() throws Exception {
        service.play(server.url("/episode.mp3"), 1, 0, false);
        await(new Condition() {
            public boolean met() {
                return stopContexts.contains(MediaPlayerService.STOP_COMPLETED);
            }
        });
        // Playing to the end must deliver every frame exactly once: 40 × 1152 = 46080 samples.
        assertEquals(40L * Mp3TestServer.SAMPLES_PER_FRAME, PcmRecordingAudioTrack.SAMPLES.get());
        assertEquals(MediaPlayerService.STATE_STOPPED, service.getState());
    }

    @Test
    public void episodeStartsAtTheRequestedPosition() throws Exception {
        int frameMs = 26;
        // 30 frames of 26 ms plus 5 ms gives 785 ms. The test expects playback to skip the first
        // 30 of the 40 frames and deliver the other 10, which is 11520 samples.
        service.play(server.url("/episode.mp3"), 1, 30 * frameMs + 5, false);
        await(new Condition() {
            public boolean met() {
                return stopContexts.contains(MediaPlayerService.STOP_COMPLETED);
            }
        });
        assertEquals(10L * Mp3TestServer.SAMPLES_PER_FRAME, PcmRecordingAudioTrack.SAMPLES.get());
    }

    @Test
    public void pauseResumeAndStopThroughTheFacade() throws Exception {
        // Registers the service's binder with the shadow application so the facade's bindService
        // connects to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.onBind(new Intent(app, MediaPlayerService.class)));
        final MediaServiceFacade facade = new MediaServiceFacade(app);
        facade.play(server.url("/stream"), MediaPlayerService.CONTEXT_STREAM, 0, false);
        await(new Condition() {
            public boolean met() {
                return facade.getState() == MediaPlayerService.STATE_PLAYING;
            }
        });
        facade.pause();
        await(new Condition() {
            public boolean met() {
                return facade.getState() == MediaPlayerService.STATE_PAUSED;
            }
        });
        // The first sleep lets writes already under way finish; after it, the sample count must
        // stay unchanged for another 300 ms while paused.
        Thread.sleep(200);
        long afterPause = PcmRecordingAudioTrack.SAMPLES.get();
        Thread.sleep(300);
        assertEquals(afterPause, PcmRecordingAudioTrack.SAMPLES.get());

        facade.resume();
        await(new Condition() {
            public boolean met() {
                return facade.getState() == MediaPlayerService.STATE_PLAYING;
            }
        });
        facade.stop();
        await(new Condition() {
            public boolean met() {
                return facade.getState() == MediaPlayerService.STATE_STOPPED;
            }
        });
        // A user stop is reported as STOP_BY_USER and must also drop the foreground state, unlike
        // the live playback test where it stays.
        assertEquals(Integer.valueOf(MediaPlayerService.STOP_BY_USER), stopContexts.get(stopContexts.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void episodeOverHttpHasItsDurationAndStartsAfterTheStartPlayBufferOfTheSettings() throws Exception {
        // Raises the start-play buffer in the default preferences so the wait before playback is
        // long enough to measure.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MediaPlayerService.PREF_BUFFER_START_PLAY, "100").commit();
        final int[] duration = new int[1];
        service.play(server.url("/slow.mp3"), 1, 0, false);
        await(new Condition() {
            public boolean met() {
                // The duration is sampled on every poll and the largest value kept, because it may
                // only become known partway through loading.
                duration[0] = Math.max(duration[0], service.getDuration());
                return states.contains(MediaPlayerService.STATE_PLAYING);
            }
        });
        // 102400 bytes / 417 per frame is about 246 frames, which at 5 ms each is about 1.23 s;
        // the 900 ms bound leaves room for timing slack.
        assertTrue("100 KB of frames sent every 5 ms take 1.2 s", System.currentTimeMillis() - bufferingSince > 900);
        // 300 frames × 26.12 ms is about 7836 ms, with 1 ms tolerance.
        assertEquals(Mp3TestServer.SLOW_FRAMES * 26.12, duration[0], 1);
    }

    @Test
    public void capturesOfAStreamInOneSecondGoToTwoFiles() throws Exception {
        // Both captures use the same URL and the same value 0 and are made within one second. The
        // test expects each one to get its own file, holding exactly its 1 or 2 bytes.
        AudioSaverStream first = new AudioSaverStream(new ByteArrayInputStream(new byte[]{1}), app, "http://radio/s", 0);
        AudioSaverStream second = new AudioSaverStream(new ByteArrayInputStream(new byte[]{2, 2}), app, "http://radio/s", 0);
        first.read(new byte[4], 0, 4);
        second.read(new byte[4], 0, 4);
        first.close();
        second.close();
        assertEquals(1, first.getFile().length());
        assertEquals(2, second.getFile().length());
    }

    @Test
    public void unreachableStreamEndsInTheErrorBroadcast() throws Exception {
        // With the server stopped before play, the connection fails. The test expects an error
        // broadcast, a STOP_ERROR stop context and no samples written.
        server.stop();
        service.play(server.url("/stream"), MediaPlayerService.CONTEXT_STREAM, 0, false);
        await(new Condition() {
            public boolean met() {
                return !errors.isEmpty();
            }
        });
        assertEquals(MediaPlayerService.STATE_STOPPED, service.getState());
        assertEquals(Integer.valueOf(MediaPlayerService.STOP_ERROR), stopContexts.get(stopContexts.size() - 1));
        assertEquals(0, PcmRecordingAudioTrack.SAMPLES.get());
    }
}
