/*
 * Records from a fake microphone through AudioRecorderHelper and checks the WAV file it writes
 * byte by byte. It then plays the file back into the PcmRecordingAudioTrack shadow and expects
 * every recorded sample to arrive. The listener's count of received samples is the reference that
 * both the file and the playback are checked against.
 */
package com.mirabex.media.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.mirabex.media.PcmRecordingAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmRecordingAudioTrack.class)
public class AudioRecorderHelperTest {
    private final AtomicInteger received = new AtomicInteger();
    private final List<String> events = new ArrayList<String>();

    @After
    public void tearDown() {
        // The source provider is static shadow state, so it is cleared to keep it out of other
        // tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void microphoneIsRecordedToAWavFileThatPlaysBack() throws Exception {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    private int next = 0;

                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        for (int i = 0; i < size; i++) {
                            // A ramp that wraps at 1000 makes every sample's value predictable
                            // from its position in the recording.
                            data[offset + i] = (short) (next++ % 1000);
                        }
                        try {
                            // The 5 ms pause per read paces the fake microphone, so the wait loop
                            // below stops recording partway through.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return size;
                    }
                };
            }
        });
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "message.wav");
        AudioRecorderHelper helper = new AudioRecorderHelper(wav.getPath(), wav.getPath(), new AudioRecorderHelper.StatusListener() {
            @Override
            public void onReceiveData(short[] data, int count) {
                received.addAndGet(count);
            }

            @Override
            public void onStopRecord(boolean byLimit) {
                events.add("stop " + byLimit);
            }

            @Override
            public void onEncoded(boolean encodedByOverflow) {
                events.add("encoded " + encodedByOverflow);
            }
        });

        assertTrue(helper.startRecord());
        long end = System.currentTimeMillis() + 5000;
        // Waits for at least 20000 samples or 5 s, whichever comes first.
        while (received.get() < 20000 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        helper.stopRecordAudio();
        int recorded = received.get();
        assertTrue(recorded >= 20000);
        // The test expects a manual stop to report no onStopRecord event. It also expects encoding
        // to have finished, not by overflow, by the time stopRecordAudio returns.
        assertEquals("[encoded false]", events.toString());

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 2 bytes per 16-bit sample; for example, 20000 samples give 40044
        // bytes.
        assertEquals(44 + recorded * 2, file.capacity());
        assertEquals("RIFF", new String(file.array(), 0, 4, "US-ASCII"));
        assertEquals("data", new String(file.array(), 36, 4, "US-ASCII"));
        // In the canonical WAV header the sample rate sits at offset 24 and the data length at
        // offset 40, both little-endian.
        assertEquals(44100, file.getInt(24));
        assertEquals(recorded * 2, file.getInt(40));
        // 1500 samples cover one wrap of the ramp at 1000.
        for (int i = 0; i < 1500; i++) {
            assertEquals(i % 1000, file.getShort(44 + i * 2));
        }

        // Both counters are reset so that playback is measured on its own.
        PcmRecordingAudioTrack.SAMPLES.set(0);
        received.set(0);
        assertTrue(helper.startPlay());
        end = System.currentTimeMillis() + 5000;
        while (PcmRecordingAudioTrack.SAMPLES.get() < recorded && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        helper.stopPlayAudio();
        // Playback must deliver exactly the recorded number of samples, and no limit stop may have
        // been reported.
        assertEquals(recorded, PcmRecordingAudioTrack.SAMPLES.get());
        assertFalse(events.contains("stop true"));
    }
}
