package com.wellaren;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The forum module's server address in the app data is this port on this machine.
 */
public final class TestSupport {

    public static final int FORUM_PORT = 18765;

    private TestSupport() {
    }

    /** Runs the main looper until the background work the condition waits for is done. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** A forum that gives set answers by call name, for answers the stand-in's data never gives. */
    public static final class FakeForum {
        public final Map<String, String> answers = new HashMap<String, String>();
        private final HttpServer server;

        public FakeForum() throws IOException {
            answers.put("login", "{\"success\":true,\"data\":{\"session\":\"s1\"}}");
            server = HttpServer.create(new InetSocketAddress("localhost", FORUM_PORT), 0);
            server.createContext("/", exchange -> {
                String answer = answers.get(exchange.getRequestURI().getPath().substring(1));
                byte[] bytes = (answer == null ? "{\"success\":false}" : answer).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        public void stop() {
            server.stop(0);
        }
    }
}
