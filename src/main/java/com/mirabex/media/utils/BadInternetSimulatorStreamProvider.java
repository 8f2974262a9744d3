/*
 * Throttles reads from a network stream so that they look like a poor connection. Each read picks
 * a target rate: 5000 bytes per second, or, on about one call in five, a random rate from 256 up
 * to 512. It returns at most that many bytes and sleeps long enough for them to seem to arrive at
 * that rate. Bytes fetched from the parent beyond that cap are kept in a private buffer, and later
 * calls serve them before the network is read again.
 */
package com.mirabex.media.utils;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class BadInternetSimulatorStreamProvider extends NetworkStreamProvider {

    private static int MAX_BYTES_PER_SECONDS = 5000 /* in bytes / second */;
    private static int SLOWDOWN_PROBABILITY = 20 /* in percents 0-100 */;
    private static int SLOWDOWN_MIN_BYTES_PER_SECONDS = 256 /* in bytes / second */;
    private static int SLOWDOWN_MAX_BYTES_PER_SECONDS = 512 /* in bytes / second */;
    /**
     * Bytes read from the parent but not yet returned, with used indexing the next one to hand
     * out; null means the next call reads from the network.
     */
    private byte[] internalBuffer = null;
    private int used = 0;

    public BadInternetSimulatorStreamProvider(String url, int maxErrors, Context context) {
        super(url, maxErrors, context);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws Exception {
        // simulate slow down

        int resultSpeed = MAX_BYTES_PER_SECONDS;

        // with some probability there is a big slowdown
        if (Math.random() * 100 < SLOWDOWN_PROBABILITY) {
            // Gives a value in [256, 512), since Math.random is below 1 and the cast truncates.
            resultSpeed = (int) (SLOWDOWN_MIN_BYTES_PER_SECONDS
                    + Math.random() * (SLOWDOWN_MAX_BYTES_PER_SECONDS - SLOWDOWN_MIN_BYTES_PER_SECONDS));
        }

        int gotData;
        int delay;
        // The buffer is empty, so fetch up to len bytes from the parent into a fresh array of len
        // bytes.
        if (internalBuffer == null) {
            internalBuffer = new byte[len];
            long before = System.currentTimeMillis();
            int actuallyGotData = super.read(internalBuffer, 0, len);
            // A negative count from the parent is passed straight through and leaves the buffer
            // empty.
            if (actuallyGotData < 0) {
                internalBuffer = null;
                return actuallyGotData;
            }
            long after = System.currentTimeMillis();
            gotData = Math.min(actuallyGotData, resultSpeed);
            // Delay in ms for gotData at the chosen rate, minus the time the network read already
            // took. For example, 5000 bytes at 5000 per second gives 1000 ms, and if the read took
            // 300 ms the sleep is 700 ms; a negative result means no sleep.
            delay = (int) (((float) gotData / resultSpeed) * 1000) - (int) (after - before);

            System.arraycopy(internalBuffer, 0, b, off, gotData);
            if (gotData < actuallyGotData) {
                // Keep only the bytes actually read. For example, 8192 read with a cap of 5000
                // leaves used at 5000 and 3192 bytes for later calls.
                internalBuffer = Arrays.copyOf(internalBuffer, actuallyGotData);
                used = gotData;
            } else {
                internalBuffer = null;
            }
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag and reports zero bytes for this call.
                    Thread.currentThread().interrupt();
                    gotData = 0;
                }
            }

            // The logged rate divides the bytes by sleep time plus network time, using at least 1
            // ms so there is no division by zero.
            int speed = (int) ((long) gotData * 1000 / Math.max(Math.max(delay, 0) + (after - before), 1));
            Log.i(BadInternetSimulatorStreamProvider.class.getSimpleName(), "(n) Speed = " + (speed) + " delay = " + delay);

        } else {
            // Buffered bytes remain, so serve the smallest of what is left, the caller's len and
            // the rate cap. The full delay is slept because no network time was spent.
            gotData = Math.min(Math.min(internalBuffer.length - used, len), resultSpeed);
            delay = (int) (((float) gotData / resultSpeed) * 1000);

            System.arraycopy(internalBuffer, used, b, off, gotData);
            used += gotData;
            if (used == internalBuffer.length) {
                internalBuffer = null;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                gotData = 0;
            }

            int speed = (int) ((long) gotData * 1000 / Math.max(delay, 1));
            Log.i(BadInternetSimulatorStreamProvider.class.getSimpleName(), "(i) Speed = " + (speed) + " delay = " + delay);
        }

        return gotData;
    }
}
