/*
 * Tries to load and initialize the MP3 decoder class. It returns true with a null error, or, after
 * logging, false with whatever Throwable stopped it, linkage errors included.
 */
package com.mirabex.media;

import android.util.Pair;

import com.axhive.logging.LogFactory;

/**
 * Checks that the MP3 decoder the player needs is present.
 */
public class LibraryLoader {
    private static final String DECODER_CLASS = "javazoom.jl.decoder.Decoder";

    public static Pair<Boolean, Throwable> testIsNativeLibraryLoaded() {
        try {
            Class.forName(DECODER_CLASS, true, LibraryLoader.class.getClassLoader());
            return new Pair<Boolean, Throwable>(true, null);
        } catch (Throwable t) {
            LogFactory.get().e(LibraryLoader.class, "Decoder is not available", t);
            return new Pair<Boolean, Throwable>(false, t);
        }
    }
}
