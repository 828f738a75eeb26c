/*
 * Serves a fixed 256 KB body over HTTP on a free loopback port, handling each request on a pooled
 * thread. It records every Range header it honours, so tests can check that a download resumed
 * instead of starting over.
 */
package com.multi.downloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 that serves the same bytes at every path and answers a Range
 * header unless ranged is cleared. It sends 4 KB at a time; while hold is set it waits after each, so that a download
 * stays unfinished until the test lets it go.
 */
public class TestServer implements AutoCloseable {

    public final byte[] body = new byte[256 * 1024];
    public final List<String> ranges = new CopyOnWriteArrayList<String>();
    public volatile boolean hold;
    public volatile boolean ranged = true;
    private final HttpServer server;

    public TestServer() throws IOException {
        for (int i = 0; i < body.length; i++) {
            // Every byte depends on its index, so a chunk written at the wrong offset, or skipped,
            // fails an array comparison.
            body[i] = (byte) (i * 31 + i / 255);
        }
        // Port 0 lets the system pick a free port; url reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = ranged ? exchange.getRequestHeaders().getFirst("Range") : null;
            int from = 0;
            if (range != null) {
                ranges.add(range);
                // Keeps only the digits, so bytes=1234- gives 1234, and Content-Range then reads
                // bytes 1234-262143/262144.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // For that example this is a 206 with 260910 bytes; without a range it is a 200 with
            // all 262144.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    out.flush();
                    // The first chunk is flushed before the wait, so a held client still receives
                    // some bytes.
                    while (hold) {
                        Thread.sleep(5);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Clearing hold first lets handler threads leave their wait loops before the server stops.
        hold = false;
        server.stop(0);
    }
}
