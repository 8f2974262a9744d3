package com.mirabex.media;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Shadow AudioTrack that also accepts 16-bit PCM written as shorts and counts the samples that reach it.
 */
@Implements(AudioTrack.class)
public class PcmRecordingAudioTrack extends ShadowAudioTrack {
    /**
     * Static and shared by all tracks; tests reset it before counting.
     */
    public static final AtomicLong SAMPLES = new AtomicLong();

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        SAMPLES.addAndGet(sizeInShorts);
        return sizeInShorts;
    }
}
