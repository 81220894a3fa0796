package stubs;

// Stand-in for the app's API server: takes the presence reports over HTTPS on 127.0.0.1, keeps the
// live sessions per channel and prints each report. Its certificate is made when first needed in
// API_KEYSTORE (default target/api-stub.p12, password changeit).
// Start: API_PORT=8443 java stubs/ApiServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    /** The live presence sessions, per channel id. */
    public static final Map<String, Set<String>> live = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(System.getenv().getOrDefault("API_PORT", "8443")));
        System.out.println("API: https://localhost:" + server.getAddress().getPort());
    }

    public static HttpsServer start(int port) throws Exception {
        File file = new File(System.getenv().getOrDefault("API_KEYSTORE", "target/api-stub.p12"));
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            new ProcessBuilder("keytool", "-genkeypair", "-keystore", file.getPath(), "-storepass", "changeit",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/mobile/v1/stream-presence/", ApiServer::handle);
        server.start();
        return server;
    }

    public static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes());
        String sessionId = field(body, "sessionId");
        String channelId = field(body, "channelId");
        int status = 404;
        if (sessionId != null && channelId != null && path.endsWith("/heartbeat")) {
            live.computeIfAbsent(channelId, id -> ConcurrentHashMap.newKeySet()).add(sessionId);
            status = 200;
        } else if (sessionId != null && path.endsWith("/stop")) {
            live.values().forEach(sessions -> sessions.remove(sessionId));
            status = 200;
        }
        System.out.println("API " + exchange.getRequestMethod() + " " + path + " " + body + " -> " + status + ", live: " + live);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return match.find() ? match.group(1) : null;
    }
}
