/*
 * Serves synthetic MP3 data from a loopback HttpServer on a free port; the server is started in
 * the constructor and shut down by stop. Every endpoint sends a body of a fixed length built by
 * frames. /stream interleaves ICY metadata only when the client asks for it, and /slow.mp3 paces
 * its frames so that buffering takes measurable time. Write errors are swallowed so each handler
 * still closes its exchange.
 */
package com.mirabex.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

/**
 * Local server for tests: /stream is a live ICY stream of MP3 frames with a StreamTitle every META_INTERVAL bytes;
 * /episode.mp3 is a plain MP3 file; /slow.mp3 is a longer one sent a frame every 5 ms.
 */
public class Mp3TestServer {
    public static final int META_INTERVAL = 4096;
    /**
     * Size of each generated frame; frames places one every FRAME_BYTES bytes, and /slow.mp3
     * writes in steps of this size.
     */
    public static final int FRAME_BYTES = 417;
    /**
     * Samples each frame decodes to; tests multiply frame counts by this to predict AudioTrack
     * totals.
     */
    public static final int SAMPLES_PER_FRAME = 1152;
    public static final int SLOW_FRAMES = 300;

    private final HttpServer server;
    private final String title;

    public Mp3TestServer(String title, final int episodeFrames) throws IOException {
        this.title = title;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // Metadata is interleaved only when the request header is exactly "1"; otherwise
                // the plain frames are sent without an icy-metaint header.
                boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
                if (icy) {
                    exchange.getResponseHeaders().add("icy-metaint", String.valueOf(META_INTERVAL));
                }
                // 200 frames are 83400 bytes: 20 full 4096-byte intervals, each followed by a
                // metadata block, and a 1480-byte tail without one.
                byte[] audio = frames(200);
                byte[] body = icy ? interleave(audio) : audio;
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // A failed write is ignored so that the exchange is still closed below.
                try {
                    out.write(body);
                } catch (IOException ignored) {
                }
                exchange.close();
            }
        });
        server.createContext("/episode.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = frames(episodeFrames);
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(body);
                } catch (IOException ignored) {
                }
                exchange.close();
            }
        });
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = frames(SLOW_FRAMES);
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    // Each frame is flushed and followed by a 5 ms pause, so the 300 frames take
                    // at least 1.5 s to send.
                    for (int i = 0; i < SLOW_FRAMES; i++) {
                        out.write(body, i * FRAME_BYTES, FRAME_BYTES);
                        out.flush();
                        Thread.sleep(5);
                    }
                } catch (IOException ignored) {
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the exchange is then closed with the body cut
                    // short.
                    Thread.currentThread().interrupt();
                }
                exchange.close();
            }
        });
        server.start();
    }

    public String url(String path) {
        // Built from the port the server was actually given, since it was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono frames without padding. */
    public static byte[] frames(int count) {
        // Only the first four bytes of each frame are set; the rest of every frame stays zero.
        byte[] data = new byte[count * FRAME_BYTES];
        for (int i = 0; i < count; i++) {
            int at = i * FRAME_BYTES;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) 0x90;
            data[at + 3] = (byte) 0xC4;
        }
        return data;
    }

    private byte[] interleave(byte[] audio) {
        // For the title Artist - Song this text is 41 bytes.
        String text = "StreamTitle='" + title + "';StreamUrl='';";
        byte[] meta = text.getBytes(Charset.forName("UTF-8"));
        // Rounds the length up to 16-byte units: (41 + 15) / 16 = 3, so the block is 1 + 48 = 49
        // bytes. The unit count goes in the first byte, and zero padding follows the text.
        int blocks = (meta.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(meta, 0, block, 1, meta.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < audio.length; pos += META_INTERVAL) {
            int n = Math.min(META_INTERVAL, audio.length - pos);
            out.write(audio, pos, n);
            // Metadata follows only full intervals, so a short final chunk gets none and the body
            // never ends with a metadata block.
            if (n == META_INTERVAL) {
                out.write(block, 0, block.length);
            }
        }
        return out.toByteArray();
    }
}
