/*
 * Wraps the JDK's HttpServer on the loopback address so a test can serve fixed, slow or custom
 * responses at chosen paths and hand their URLs to the code under test. Handlers are added with
 * serve, serveSlowly or handle before requests arrive. close stops the server with no delay, which
 * suits try-with-resources.
 */
package com.mivorio.dev746621.app857611;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/** A local HTTP server that a test starts for the code under test to fetch from. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        this(0);
    }

    /** On a fixed port, for the remote entries that the track arrays name (localhost:8746). */
    TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A cached pool runs each exchange on its own thread, so a slow handler does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    TestServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Sends the exact length, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** 4 MiB in 64 KiB pieces, 40 ms apart: a download that runs for about 2.5 s. */
    TestServer serveSlowly(String path, String contentType) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // 64 pieces of 65536 bytes make the declared 4194304 bytes, and 64 sleeps of 40 ms
            // take about 2.56 s.
            exchange.sendResponseHeaders(200, 64 * 65536);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 64; i++) {
                    out.write(new byte[65536]);
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
    }

    TestServer handle(String path, HttpHandler handler) {
        // createContext matches requests by path prefix and throws if the same path is registered
        // twice.
        server.createContext(path, handler);
        return this;
    }

    String url(String path) {
        // Built from the bound address, so the port is the real one even when 0 was asked for.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
