package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, not the real media server: serves on localhost what the screens' remote track entries
 * name, so that they can be played, downloaded and expanded here.
 *
 *   /stream        a live station: an endless WAV tone, sent at its own pace
 *   /7.html        the station's Shoutcast-style status page; its listener counts are the
 *                  connections /stream really has
 *   /files/NAME    a short WAV tone to download (NAME.wav)
 *   /playlist.m3u  the expandable entry: an M3U list of the station and the files
 *
 * Run: java stubs/host/mediahost/MediaHost.java [port]   (port 8746 by default)
 */
public final class MediaHost {
    public static final int PORT = 8746;
    static final int RATE = 8000;
    public static final String SONG = "Mivorio Live - Test Tone";

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = new HashSet<>();

    public MediaHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/stream", this::stream);
        // Only the first, third and fifth fields are live counts; the status, limit and title are
        // constants in this stub, unlike a Shoutcast server, which takes them from its
        // configuration and current source.
        server.createContext("/7.html", exchange -> send(exchange, "text/html", ("<html><body>" + listeners.get()
                + ",1," + peak.get() + ",100," + uniqueListeners() + "," + (RATE * 8 / 1000) + "," + SONG
                + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            send(exchange, "audio/wav", wav(330 + 110 * (name.length() % 5), RATE * 3));
        });
        server.createContext("/playlist.m3u", exchange -> send(exchange, "audio/x-mpegurl", ("#EXTM3U\n"
                + "#EXTINF:-1,Mivorio Live\nstream\n"
                + "#EXTINF:3,Harbour Bells\nfiles/harbour.wav\n"
                + "#EXTINF:3,Night Train\nfiles/night-train.wav\n").getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    private synchronized int uniqueListeners() {
        return unique.size();
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // A request for in-stream metadata is ignored and no icy-metaint header or title blocks
        // are sent, unlike a Shoutcast server, which interleaves them when the client sends
        // Icy-MetaData: 1.
        exchange.getResponseHeaders().set("icy-name", "Mivorio Live");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header(0x7ffffff0));
            byte[] second = tone(440, RATE);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 8-bit mono PCM samples of a sine tone. */
    static byte[] tone(int frequency, int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / RATE));
        }
        return data;
    }

    static byte[] header(int dataLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, dataLength + 36);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeInt(out, RATE);
        writeInt(out, RATE);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, dataLength);
        return out.toByteArray();
    }

    static byte[] wav(int frequency, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header(samples));
        out.writeBytes(tone(frequency, samples));
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >>> (8 * i));
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : PORT;
        new MediaHost(port);
        System.out.println("Media host stand-in on http://localhost:" + port + "/ (stream, 7.html, files/, playlist.m3u)");
    }
}
