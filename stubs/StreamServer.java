package stubs;

// Stand-in for the radio station's stream server: serves an endless 16-bit PCM WAV tone at
// /live.wav over HTTP on 127.0.0.1, as fast as the player reads it, and 404 on any other path.
// Start: STREAM_PORT=8000 java stubs/StreamServer.java

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    static final int RATE = 8000;
    /** How many times the stream was asked for. */
    public static final AtomicInteger requests = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(System.getenv().getOrDefault("STREAM_PORT", "8000")));
        System.out.println("Stream: http://127.0.0.1:" + server.getAddress().getPort() + "/live.wav");
    }

    public static HttpServer start(int port) throws IOException {
        // Mono at RATE Hz; the RIFF and data sizes are the largest there are, as the stream never ends.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(-1);
        // One second of a 400 Hz tone, a whole number of periods, so it repeats without a click.
        ByteBuffer second = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) second.putShort((short) (8000 * Math.sin(2 * Math.PI * 400 * i / RATE)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (!exchange.getRequestURI().getPath().equals("/live.wav")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(header.array());
                while (true) out.write(second.array());
            } catch (IOException playerLeft) {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
