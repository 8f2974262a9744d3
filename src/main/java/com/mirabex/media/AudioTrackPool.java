/*
 * Hands out lightweight facades that share one Android AudioTrack at a time, reusing a pooled
 * track per sample rate and channel count instead of building a new one for each stream. A facade
 * becomes the owner when its init runs with an id different from the current one; that activation
 * pauses the previous track and then finds or creates the track for the new format. play and write
 * act only for the owning facade, and release hands ownership back without freeing the track.
 * onDestroy stops and frees every pooled track, after which all calls return early.
 */
package com.mirabex.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

public class AudioTrackPool {
    private static final boolean ADDITIONAL_LOGS = false;

    /**
     * Pooled tracks keyed by format; a track stays here after its facade is released, so a later
     * facade with the same rate and channel count reuses it.
     */
    private Map<AudioTrackParams, AudioTrack> tracks = new HashMap<AudioTrackPool.AudioTrackParams, AudioTrack>();
    private boolean destroyed = false;

    /**
     * Id of the facade that owns currentAudioTrack; -1 means none, and ids from getFacade start at
     * 0, so -1 never matches a real facade.
     */
    private int currentFacadeId = -1;
    private int nextFacadeId = 0;
    private AudioTrack currentAudioTrack = null;
    private AudioTrackParams currentAudioTrackParams = null;
    private final int sampleBufferSize;
    private final int maxSamplesToWrite;
    /**
     * Kept from the latest init and used only when a new track is built on API 16 or later.
     */
    private int sessionId;

    public AudioTrackPool(int sampleBufferSize, int maxSamplesToWrite) {
        this.sampleBufferSize = sampleBufferSize;
        this.maxSamplesToWrite = maxSamplesToWrite;
    }

    /**
     * Makes the track for params current, creating and pooling it when missing; if the result is
     * uninitialized the whole pool is rebuilt once, and on a second failure no track is current.
     */
    private void activateAudioTrack(AudioTrackParams params) {
        // Always pauses the outgoing track, even when params match, so the new owner starts from
        // an empty, paused track and must call play.
        if (currentAudioTrack != null) {
            stopAudioTrack(currentAudioTrack);
        }
        // Same format as the current track: the paused track is kept as is and no map lookup
        // happens.
        if (currentAudioTrackParams == null || !currentAudioTrackParams.equals(params)) {
            if ( !tracks.containsKey(params) ) {

                // API 16 and later use the constructor that takes the audio session id; older
                // devices use the older channel constants and get no session.
                if (Build.VERSION.SDK_INT >= 16) {
                    AudioTrack track = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            params.sampleRate,
                            params.channelsCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            sampleBufferSize,
                            AudioTrack.MODE_STREAM,
                            sessionId);
                    tracks.put(params, track);
                } else {
                    AudioTrack track = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            params.sampleRate,
                            params.channelsCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            sampleBufferSize,
                            AudioTrack.MODE_STREAM);
                    tracks.put(params, track);
                }
            }
            // Either the pooled track or the one just created; it is not yet known to be usable,
            // which the state check below covers.
            currentAudioTrack = tracks.get(params);
            currentAudioTrackParams = params;

            // Uninitialized track: drop the whole pool and try to build a fresh track once
            if(currentAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                LogFactory.get().w(AudioTrackPool.class, "AudioTrack problem: state = STATE_UNINITIALIZED, try re-create AudioTrack. Params=" + params);

                // stop is called only on initialized tracks because AudioTrack.stop throws
                // IllegalStateException on one that was never initialized; release is called on
                // every track.
                for (AudioTrack track : tracks.values()) {
                    if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                        track.stop();
                    }
                    track.release();
                }
                tracks.clear();
                currentAudioTrack.release();


                if (Build.VERSION.SDK_INT >= 16) {
                    // The rebuild passes no session id, so the new track does not get sessionId
                    // the way a track from the first branch does.
                    AudioTrack track = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            params.sampleRate,
                            params.channelsCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            sampleBufferSize,
                            AudioTrack.MODE_STREAM);
                    // Leaving both fields null makes play and write no-ops and makes the next
                    // activation look up params again, whatever they are.
                    if(track.getState() == AudioTrack.STATE_UNINITIALIZED){
                        currentAudioTrack = null;
                        currentAudioTrackParams = null;
                        LogFactory.get().e(AudioTrackPool.class, "AudioTrack re-created fail: state = STATE_UNINITIALIZED, again. Params=" + params);
                    } else {
                        currentAudioTrack = track;
                        tracks.put(params, track);
                        LogFactory.get().e(AudioTrackPool.class, "AudioTrack re-created successfuly");
                    }
                } else {
                    AudioTrack track = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            params.sampleRate,
                            params.channelsCount == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            sampleBufferSize,
                            AudioTrack.MODE_STREAM);
                    if(track.getState() == AudioTrack.STATE_UNINITIALIZED){
                        currentAudioTrack = null;
                        currentAudioTrackParams = null;
                        LogFactory.get().e(AudioTrackPool.class, "AudioTrack re-created fail: state = STATE_UNINITIALIZED, again. Params=" + params);
                    } else {
                        currentAudioTrack = track;
                        tracks.put(params, track);
                        LogFactory.get().e(AudioTrackPool.class, "AudioTrack re-created successfuly");
                    }
                }
            }
        }
    }

    /**
     * flush drops queued samples and pause keeps the track alive, so a later play can reuse it.
     */
    private void stopAudioTrack(AudioTrack track) {
        track.flush();
        track.pause();
    }

    /**
     * sessionId is stored before activation because activation may build a track with it; a
     * repeated init by the current owner changes nothing else, even with a new rate or channel
     * count.
     */
    private synchronized void init(int facadeId, int sampleRate, int channelsCount, int sessionId) {
        if (destroyed) {
            return;
        }
        this.sessionId = sessionId;
        if (currentFacadeId != facadeId) {
            activateAudioTrack(new AudioTrackParams(sampleRate, channelsCount));
            currentFacadeId = facadeId;
        }
    }

    private synchronized void play(int facadeId) {
        if (destroyed || currentAudioTrack == null) {
            return;
        }
        // Only logs; play is still attempted on the uninitialized track.
        if (currentAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            LogFactory.get().e(AudioTrackPool.class, "Play, TRACK IS UNINITIALIZED!!!");
        }
        if (currentFacadeId == facadeId) {
            currentAudioTrack.play();
        }
    }

    /**
     * Returns sizeInShorts unchanged when destroyed, when there is no track, or when the caller is
     * not the owner, so a caller looping until all samples are consumed does not stall.
     */
    private synchronized int write(int facadeId, short[] audioData, int offsetInShorts, int sizeInShorts) {
        if (destroyed || currentAudioTrack == null) {
            return sizeInShorts;
        }
        if (currentFacadeId == facadeId) {
            sizeInShorts = currentAudioTrack.write(audioData, offsetInShorts, sizeInShorts);
            // AudioTrack.write reports errors as negative codes; they are logged and passed to the
            // caller.
            if (sizeInShorts < 0) {
                LogFactory.get().w(AudioTrackPool.class, "write of facadeId=" + facadeId + " returns " + sizeInShorts);
            }
        }
        return sizeInShorts;
    }

    /**
     * Only the owner can release; resetting the id to -1 means the next init from any facade,
     * including this one, activates again.
     */
    private synchronized void release(int facadeId) {
        if (destroyed) {
            return;
        }
        if (currentFacadeId == facadeId) {
            if (currentAudioTrack != null) {
                stopAudioTrack(currentAudioTrack);
            }
            currentFacadeId = -1;
        }
    }

    public synchronized AudioTrackFacade getFacade() {
        // Facade ids are handed out in order starting at 0.
        return new AudioTrackFacade(nextFacadeId++);
    }

    /**
     * The destroyed flag makes every later call on the pool or its facades return at once; a
     * second call does nothing.
     */
    public synchronized void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        if (currentAudioTrack != null) {
            stopAudioTrack(currentAudioTrack);
        }
        for (AudioTrack track : tracks.values()) {
            stopAudioTrack(track);
            track.release();
        }
        tracks.clear();
    }

    public class AudioTrackFacade {
        private int facadeId;

        private AudioTrackFacade(int facadeId) {
            this.facadeId = facadeId;
        }

        public void init(int sampleRate, int channelsCount, int sessionId) {
            AudioTrackPool.this.init(facadeId, sampleRate, channelsCount, sessionId);
        }

        public void play() {
            AudioTrackPool.this.play(facadeId);
        }

        /**
         * Same value for every facade of this pool, as given to the constructor.
         */
        public int getMaxSamplesToWrite() {
            return maxSamplesToWrite;
        }

        /**
         * Locks the facade and then the pool, so writes through one facade never overlap, while
         * other facades can still reach the pool.
         */
        public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
            return AudioTrackPool.this.write(facadeId, audioData, offsetInShorts, sizeInShorts);
        }

        public synchronized void release() {
            AudioTrackPool.this.release(facadeId);
        }
    }

    private static class AudioTrackParams {
        private int sampleRate;
        private int channelsCount;

        public AudioTrackParams(int sampleRate, int channelsCount) {
            super();
            this.sampleRate = sampleRate;
            this.channelsCount = channelsCount;
        }

        @Override
        public int hashCode() {
            // Integer hash codes equal the value, so this is sampleRate plus channelsCount, e.g.
            // 44100 and 2 give 44102, the same as 44101 and 1; equals tells such keys apart.
            return Integer.valueOf(sampleRate).hashCode() + Integer.valueOf(channelsCount).hashCode();
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            // Any AudioTrackParams instance, including a subclass, compares equal when both fields
            // match.
            if (AudioTrackParams.class.isAssignableFrom(o.getClass())) {
                AudioTrackParams other = (AudioTrackParams) o;
                ret = other.channelsCount == channelsCount && other.sampleRate == sampleRate;
            }
            return ret;
        }

        @Override
        public String toString() {
            return "Samplerate=" + sampleRate + " channels=" + channelsCount;
        }
    }
}
