/*
 * Presents a provider's connection as a plain InputStream of audio bytes. When the provider
 * reports a metadata interval, each run of that many audio bytes is followed by a length-prefixed
 * metadata block, which is read out, parsed for StreamTitle and handed to the listener. When the
 * provider reports a cleared stream, a read error or the end of data, and reconnect is on, the
 * provider's stream is closed, cleared and created again, and the byte count restarts. close()
 * sets a volatile flag that every loop and error path checks.
 */
package com.mirabex.media.utils;

import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Audio bytes of a provider's stream with the ICY metadata blocks taken out; a live stream that ends or fails is
 * opened again through the provider.
 */
public class NetworkReconectingStream extends InputStream {

    public interface MetadataListener {
        void onMetadata(String streamTitle, String rawMetadata);
    }

    private final ReconnectingStreamProvider provider;
    private final boolean reconnect;
    private final MetadataListener metadataListener;
    /**
     * Audio bytes between metadata blocks as given by the provider; zero or less means the stream
     * carries no metadata.
     */
    private int metaDataOffset;
    /**
     * Counts down the audio bytes left before the next metadata block.
     */
    private int audioBytesLeft;
    private volatile boolean closed = false;
    /**
     * One-byte buffer shared by read() and by readMetadata for the block's length byte.
     */
    private final byte[] single = new byte[1];

    public NetworkReconectingStream(ReconnectingStreamProvider provider, boolean reconnect, MetadataListener metadataListener) {
        this.provider = provider;
        this.reconnect = reconnect;
        this.metadataListener = metadataListener;
        resetMetadataCounter();
    }

    private void resetMetadataCounter() {
        metaDataOffset = provider.getMetaDataOffset();
        audioBytesLeft = metaDataOffset;
    }

    @Override
    public int read() throws IOException {
        int n = read(single, 0, 1);
        // Masks to 0..255 so a byte such as 0xFF is not mistaken for the -1 end marker.
        return n <= 0 ? -1 : (single[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        while (!closed) {
            int n;
            try {
                if (provider.isStreamClear()) {
                    n = -1;
                } else {
                    // With an offset of 16000, the block is read once 16000 audio bytes have been
                    // returned, and then the count restarts.
                    if (metaDataOffset > 0 && audioBytesLeft == 0) {
                        readMetadata();
                        audioBytesLeft = metaDataOffset;
                    }
                    // The read is capped so it never runs past the audio bytes into a metadata
                    // block.
                    int toRead = metaDataOffset > 0 ? Math.min(len, audioBytesLeft) : len;
                    n = provider.read(b, off, toRead);
                }
            } catch (Exception e) {
                if (closed) {
                    return -1;
                }
                LogFactory.get().e(NetworkStreamProvider.class, "Stream read failed", e);
                n = -1;
            }
            if (n > 0) {
                if (metaDataOffset > 0) {
                    audioBytesLeft -= n;
                }
                return n;
            }
            if (n == 0) {
                continue;
            }
            // Without reconnect, any end or failure ends the stream.
            if (!reconnect || closed) {
                return -1;
            }
            LogFactory.get().i(NetworkStreamProvider.class, "Stream ended, reconnecting");
            try {
                provider.closeStream();
            } catch (IOException e) {
                LogFactory.get().e(NetworkStreamProvider.class, "Close before reconnect failed", e);
            }
            provider.clearStream();
            // A failed reconnect is reported as an IOException rather than an end of stream.
            if (closed || !provider.tryCreateStream()) {
                throw new IOException("Can't reconnect to stream");
            }
            // A new connection starts a fresh interval, possibly with a different metadata offset.
            resetMetadataCounter();
        }
        return -1;
    }

    private void readMetadata() throws Exception {
        // The length byte counts 16-byte units, so a byte of 2 gives a 32-byte block, and 0 means
        // no metadata this interval.
        int length = readFully(single, 1) ? (single[0] & 0xff) * 16 : -1;
        if (length <= 0) {
            return;
        }
        byte[] meta = new byte[length];
        if (!readFully(meta, length)) {
            return;
        }
        // The block is NUL-padded; the text is cut at the first NUL. For "StreamTitle='A - B';"
        // the title is "A - B", and without a closing "';" it runs to the end.
        String raw = new String(meta, Charset.forName("UTF-8")).trim();
        int end = raw.indexOf('\0');
        if (end >= 0) {
            raw = raw.substring(0, end);
        }
        String title = null;
        int start = raw.indexOf("StreamTitle='");
        if (start >= 0) {
            start += "StreamTitle='".length();
            int stop = raw.indexOf("';", start);
            title = stop >= 0 ? raw.substring(start, stop) : raw.substring(start);
        }
        if (metadataListener != null) {
            metadataListener.onMetadata(title, raw);
        }
    }

    /**
     * Returns false when the provider hits end of stream before the buffer is full.
     */
    private boolean readFully(byte[] buffer, int length) throws Exception {
        int got = 0;
        while (got < length) {
            int n = provider.read(buffer, got, length - got);
            if (n < 0) {
                return false;
            }
            got += n;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        // The flag is set before closing, so a read failing because of this close returns -1
        // without reconnecting.
        closed = true;
        provider.closeStream();
    }
}
