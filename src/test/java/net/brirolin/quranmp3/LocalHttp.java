/*
 * Serves fixed bodies from an in-memory map on the loopback address, so tests can hand the app
 * feeds without a network. One handler takes every path: it records the request's Accept header,
 * then answers 200 with the stored type and body, or 404 with no body. serve may add or replace a
 * page while the server runs.
 */
package net.brirolin.quranmp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A small HTTP server on 127.0.0.1 for the feeds, files and stream status pages the tests serve. */
final class LocalHttp implements AutoCloseable {

    /** The port the shipped Podcast37168 feed URL names. */
    static final int FEED_PORT = 8080;

    private final HttpServer server;
    /**
     * Maps a path to {content type, byte[] body}. It is a concurrent map because the server's
     * handler reads it while the test thread calls serve.
     */
    final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    /** Last Accept header received, per path. */
    final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();

    LocalHttp(int port) throws IOException {
        // Port 0 lets the system pick a free port, which url then reports; backlog 0 takes the
        // system default. A port already in use throws BindException here.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            if (accept != null)
                acceptHeaders.put(path, accept);
            Object[] page = pages.get(path);
            if (page == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = (byte[]) page[1];
                exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    LocalHttp serve(String path, String contentType, byte[] body) {
        pages.put(path, new Object[] {contentType, body});
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
