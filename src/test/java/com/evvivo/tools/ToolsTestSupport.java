package com.evvivo.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test images made at run time, a loopback HTTP server, and a bounded wait for the loader. */
final class ToolsTestSupport {
    /**
     * Fully opaque, so decoded and drawn pixels compare exactly with this value.
     */
    static final int COLOR = 0xFF123456;

    /** 100x60 of COLOR. */
    static Bitmap icon() {
        Bitmap b = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(COLOR);
        return b;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality, so decoding gives COLOR back in every pixel.
        icon().compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes png() into the cache directory and returns its file: URL.
     */
    static URL file(Context ctx, String name) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), png());
        return f.toURI().toURL();
    }

    /** Serves png() on 127.0.0.1 and counts the requests; the caller stops it. */
    static HttpServer serve(AtomicInteger hits) throws IOException {
        final byte[] data = png();
        // Port 0 takes any free port; base() reads the one actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            // The body length is sent up front, then the body, then close ends the exchange.
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits at most about 10 s for the background loads, running the main looper's posts if idle is set. */
    static void await(BooleanSupplier done, boolean idle) throws InterruptedException {
        // 5000 rounds of a 2 ms sleep is about 10 s, plus the time spent idling.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 5000);
            Thread.sleep(2);
            if (idle) {
                // Posts to the main looper run here only when it is idled.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
