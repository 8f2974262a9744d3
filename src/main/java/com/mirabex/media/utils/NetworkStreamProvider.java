/*
 * Opens an HTTP stream from a URL with retries and reads from it, optionally through an
 * AudioSaverStream. tryCreateStream asks for ICY metadata, follows 301 and 302 redirects by hand,
 * records the metadata interval, content type and length, and keeps the input stream for read.
 * Failed attempts are retried, with at least two seconds between their starts, until maxErrors
 * attempts in a row have failed. read, closeStream and clearStream then act on the stream held
 * from the last successful connect.
 */
package com.mirabex.media.utils;

import android.content.Context;

import com.mirabex.media.AudioSaverStream;
import com.axhive.logging.LogFactory;
import com.axhive.utils.TesterServiceAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NetworkStreamProvider implements ReconnectingStreamProvider {
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int RECONNECTION_TIMEOUT = 2000;
    private static final boolean DEBUG = false;
    private String url;
    private InputStream stream = null;
    private int maxErrors;
    /**
     * Value of the icy-metaint header, or 0 when the server sends none.
     */
    private int metaDataOffset;
    /**
     * Failed attempts since the last success; it is reset to 0 on connect, so maxErrors bounds
     * consecutive failures.
     */
    private int nowErrors;
    /**
     * Counts successful connects, the first one included.
     */
    private int reconnections;
    private String contentType;
    /**
     * Stays -1 until a connect; URLConnection also gives -1 when the length is unknown.
     */
    private long contentLength = -1;
    /**
     * Lock for contentType reads and writes only; no other field is guarded by it.
     */
    private Object contentTypeLocker = new Object();

    private static final boolean SET_EMPTY_USER_AGENT = false;
    private static final boolean SET_TK5_USER_AGENT = false;
    private Context context;
    private AudioSaverStream saverStream = null;
    /**
     * Chosen at each successful connect; read uses it to pick between the saver and the raw
     * stream.
     */
    private boolean saveStream;

    public NetworkStreamProvider(String url, int maxErrors, Context context) {
        this.url = url;
        this.maxErrors = maxErrors;
        this.context = context;
        metaDataOffset = 0;
        nowErrors = 0;
        reconnections = 0;
    }

    @Override
    public boolean tryCreateStream() {

        boolean isSuccess = false;

        boolean endOfCycle = false;
        while (!endOfCycle) {
            long startTime = Calendar.getInstance().getTimeInMillis();
            try {
                LogFactory.get().i(NetworkStreamProvider.class, "before opening stream");

                URLConnection connection;

                String location = "";
                boolean isRedirect = false;
                // This switch is static and applies to every HttpURLConnection in the process.
                // With it off, 301 and 302 responses come back here, so each hop is reopened with
                // the ICY header and both timeouts set again.
                HttpURLConnection.setFollowRedirects(false);

                // Local copy, so redirects change only this attempt and each retry starts again
                // from this.url.
                String url = this.url;

                // follow 301/302 redirects manually
                do {
                    connection = new URL(url).openConnection();
                    connection.addRequestProperty("Icy-MetaData", "1");

                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setReadTimeout(CONNECTION_TIMEOUT);
                    connection.connect();

                    boolean isMoved = false;
                    // The cast throws for a non-HTTP URL, which the catch below counts as a failed
                    // attempt.
                    switch (((HttpURLConnection) connection).getResponseCode()) {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            isMoved = true;
                            location = connection.getHeaderField("Location");
                            LogFactory.get().i(NetworkStreamProvider.class, "redirected from " + url + " to " + location);
                            url = location;
                    }
                    isRedirect = isMoved;

                } while (isRedirect);

                Map<String, List<String>> headers = connection.getHeaderFields();
                // A non-numeric header makes parseInt throw, which also counts as a failed
                // attempt.
                int metaDataOffset = (connection.getHeaderField("icy-metaint") == null) ? 0 : Integer.parseInt(connection.getHeaderField("icy-metaint"));

                setMetaDataOffset(metaDataOffset);

                String contentType = connection.getContentType();
                if (contentType == null) {
                    contentType = "UnknownContentType";
                }
                setContentType(contentType);
                contentLength = connection.getContentLength();

                stream = connection.getInputStream();
                isSuccess = true;
                endOfCycle = true;
                // nowErrors is reset so that the next tryCreateStream gets a full maxErrors
                // budget.
                reconnections++;
                nowErrors = 0;
                LogFactory.get().i(NetworkStreamProvider.class, "Connected to stream success. Metadata offset : " + getMetaDataOffset() + ", Content type : " + getContentType() + ", url :" + this.url);
                saveStream = TesterServiceAccessor.get().isSaveStreamEnabled();
                if (saveStream) {
                    // Closes the saver from an earlier connect before wrapping the new stream.
                    if (saverStream != null) {
                        saverStream.close();
                    }
                    saverStream = new AudioSaverStream(stream, context, this.url, getMetaDataOffset());
                }
            } catch (Exception e) {
                LogFactory.get().e(NetworkReconectingStream.class, "Can`t connect to url=" + this.url, e);
                stream = null;
                nowErrors++;
                // With maxErrors at 3, the third failure in a row ends the loop with false; a
                // maxErrors of 0 or less still allows one attempt.
                if (nowErrors >= maxErrors) {
                    LogFactory.get().i(NetworkStreamProvider.class, "too many errors");
                    isSuccess = false;
                    endOfCycle = true;
                } else {
                    LogFactory.get().i(NetworkStreamProvider.class, "reconnecting");
                    long endTime = Calendar.getInstance().getTimeInMillis();
                    // Pads the pause so attempts start at least 2000 ms apart. An attempt that
                    // failed after 500 ms waits 1500 ms, while one that hit the 10 s timeout
                    // retries at once.
                    if (endTime - startTime < RECONNECTION_TIMEOUT) {
                        try {
                            Thread.sleep(RECONNECTION_TIMEOUT - (endTime - startTime));
                        } catch (InterruptedException e1) {
                            LogFactory.get().e(NetworkReconectingStream.class, "Interrupted while reconnecting", e1);
                            // An interrupt during the pause ends the retries with false.
                            return false;
                        }
                    }
                }
            }
        }

        return isSuccess;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws Exception {
        // Reads go through the saver when saving was on at the last connect; both paths need a
        // prior successful connect, since stream is null before one.
        if (saveStream) {
            return saverStream.read(b, off, len);
        } else {
            return stream.read(b, off, len);
        }
    }

    @Override
    public synchronized void closeStream() throws IOException {
        // Closes but does not null stream, so isStreamClear stays false until clearStream is
        // called.
        if (saveStream && saverStream != null) {
            saverStream.close();
            saverStream = null;
        }
        if (stream != null) {
            stream.close();
        }
    }

    @Override
    public void clearStream() {
        // Drops the reference without closing it.
        stream = null;
    }

    @Override
    public boolean isStreamClear() {
        return stream == null;
    }

    @Override
    public int getMetaDataOffset() {
        return metaDataOffset;
    }

    private void setMetaDataOffset(int metaDataOffset) {
        this.metaDataOffset = metaDataOffset;
    }

    @Override
    public int getReconnectionsCount() {
        return reconnections;
    }

    @Override
    public String getContentType() {
        synchronized (contentTypeLocker) {
            return contentType;
        }
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentType(String contentType) {
        synchronized (contentTypeLocker) {
            this.contentType = contentType;
        }
    }
}
