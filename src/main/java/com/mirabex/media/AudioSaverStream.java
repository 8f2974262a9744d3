/*
 * Wraps an input stream so each read hands the caller the bytes unchanged while copying them into
 * a new .mp3 file in a saved_streams folder, in app-specific external storage or in internal
 * storage when that is unavailable. The constructor opens the file, and read(byte[],int,int)
 * passes each chunk to save. When metaDataOffset is positive, save walks the ICY layout
 * (metaDataOffset audio bytes, one length byte, then length×16 metadata bytes) and writes only the
 * audio. After a failed create or write, output is null and reads pass through without saving.
 */
package com.mirabex.media;

import android.content.Context;

import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Passes a stream through unchanged while writing its audio bytes (ICY metadata blocks left out) to a file.
 */
public class AudioSaverStream extends InputStream {
    private static final String FOLDER = "saved_streams";

    private final InputStream stream;
    private final int metaDataOffset;
    private OutputStream output;
    private File file;
    private int audioBytesLeft;
    /**
     * -1 means the parser is in the audio part, and any other value counts metadata bytes still to
     * skip. audioBytesLeft counts the audio bytes left before the next length byte.
     */
    private int metaBytesLeft = -1;

    public AudioSaverStream(InputStream stream, Context context, String url, int metaDataOffset) {
        this.stream = stream;
        this.metaDataOffset = metaDataOffset;
        this.audioBytesLeft = metaDataOffset;
        File dir = context.getExternalFilesDir(FOLDER);
        if (dir == null) {
            dir = new File(context.getFilesDir(), FOLDER);
        }
        dir.mkdirs();
        // The name is the local time plus the URL's hash in hex, and createTempFile adds a random
        // part, so two saves of one URL in the same second still get distinct files.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_"
                + Integer.toHexString(url.hashCode()) + "_";
        try {
            file = File.createTempFile(name, ".mp3", dir);
            output = new FileOutputStream(file);
            LogFactory.get().i(AudioSaverStream.class, "Saving stream " + url + " to " + file);
        } catch (IOException e) {
            LogFactory.get().e(AudioSaverStream.class, "Can't create " + file, e);
            // With output null, read still returns data but never calls save.
            output = null;
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Masks to 0–255 so a data byte of 0xFF is not taken for the -1 end marker.
        return n <= 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = stream.read(b, off, len);
        if (n > 0 && output != null) {
            save(b, off, n);
        }
        return n;
    }

    private void save(byte[] b, int off, int n) {
        try {
            // A non-positive interval means no metadata is interleaved, so the whole chunk is
            // audio.
            if (metaDataOffset <= 0) {
                output.write(b, off, n);
                return;
            }
            int pos = off;
            int end = off + n;
            // The parser state lives in fields, so an audio run, a length byte or a metadata block
            // split across two reads resumes where the last read stopped. Example with
            // metaDataOffset 16000: after 16000 audio bytes, the next byte, say 2, marks 32
            // metadata bytes to skip, and then audio counting restarts at 16000.
            while (pos < end) {
                if (metaBytesLeft < 0 && audioBytesLeft > 0) {
                    int count = Math.min(audioBytesLeft, end - pos);
                    output.write(b, pos, count);
                    audioBytesLeft -= count;
                    pos += count;
                } else if (metaBytesLeft < 0) {
                    metaBytesLeft = (b[pos++] & 0xff) * 16;
                } else {
                    int count = Math.min(metaBytesLeft, end - pos);
                    metaBytesLeft -= count;
                    pos += count;
                }
                // A length byte of 0 gives an empty block, and this reset sends the parser
                // straight back to audio.
                if (metaBytesLeft == 0) {
                    metaBytesLeft = -1;
                    audioBytesLeft = metaDataOffset;
                }
            }
        } catch (IOException e) {
            LogFactory.get().e(AudioSaverStream.class, "Write to " + file + " failed", e);
            // Later reads keep passing data through, but saving stops.
            closeOutput();
        }
    }

    private void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                LogFactory.get().e(AudioSaverStream.class, "Close of " + file + " failed", e);
            }
            output = null;
        }
    }

    @Override
    public void close() {
        closeOutput();
        try {
            stream.close();
        } catch (IOException e) {
            LogFactory.get().e(AudioSaverStream.class, "Close of stream failed", e);
        }
    }
}
