/*
 * Opens, reads, closes and clears one network stream, and reports its state and metadata interval
 * for NetworkReconectingStream.
 */
package com.mirabex.media.utils;

import java.io.IOException;

public interface ReconnectingStreamProvider {
    boolean tryCreateStream();

    int read(byte[] b, int off, int len) throws Exception;

    void closeStream() throws IOException;

    void clearStream();

    boolean isStreamClear();

    int getMetaDataOffset();

    int getReconnectionsCount();

    String getContentType();
}
