/*
 * Stand-in for the SDK's ad server (an ad service is not rebuilt here). One HTTPS server on
 * 127.0.0.1:443 answers for the three hosts the SDK names: adserver.example (banner),
 * ads-manager.example (interstitial) and ads.example (rewarded). It serves get_ad.php from
 * stubs/inventory.tsv, rotating through the ads of each type and domain, records track.php,
 * click.php (then redirects to the ad) and track_duration.php, and serves stubs/media/.
 * Every request is printed. A test can hold a request, so that its answer arrives late.
 *
 * Run: java stubs/server/adserver/AdServer.java [stubs folder]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final Path dir;
    private final List<Map<String, String>> inventory = new ArrayList<>();
    private final Map<String, Integer> rotation = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    private HttpsServer server;

    public AdServer(Path dir) throws IOException {
        this.dir = dir;
        List<String> lines = Files.readAllLines(dir.resolve("inventory.tsv"));
        String[] columns = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            Map<String, String> ad = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                if (i < cells.length && !cells[i].isEmpty()) ad.put(columns[i], cells[i]);
            }
            inventory.add(ad);
        }
    }

    public static void main(String[] args) throws Exception {
        AdServer adServer = new AdServer(Paths.get(args.length > 0 ? args[0] : "stubs"));
        adServer.start();
        System.out.println("Ad server stand-in listening on https://127.0.0.1:443");
    }

    public synchronized void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("adserver.p12").toFile())) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Forgets the recorded requests and starts every rotation from its first ad again. */
    public synchronized void reset() {
        requests.clear();
        rotation.clear();
        held.values().forEach(CountDownLatch::countDown);
        held.clear();
    }

    /** Keeps the next request for the path (such as "/media/a.png") unanswered until the latch opens. */
    public CountDownLatch hold(String path) {
        CountDownLatch gate = new CountDownLatch(1);
        held.put(path, gate);
        return gate;
    }

    /** Each request as host, path and query, for example "ads.example/track.php?ad_id=r1&...". */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String request = host + path + (query == null ? "" : "?" + query);
        requests.add(request);
        System.out.println("[ad server] GET " + request);
        Map<String, String> params = parse(query);
        try {
            CountDownLatch gate = held.remove(path);
            if (gate != null) gate.await();
            if (path.equals("/get_ad.php")) {
                getAd(exchange, params.get("domain"), params.get("type"));
            } else if (path.equals("/track.php") || path.equals("/track_duration.php")) {
                boolean complete = params.containsKey("ad_id") && params.containsKey("device_id")
                        && (path.equals("/track.php") || params.containsKey("duration"));
                send(exchange, complete ? 200 : 400, "text/plain", (complete ? "ok" : "missing field").getBytes());
            } else if (path.equals("/click.php")) {
                Map<String, String> ad = findAd(params.get("ad_id"));
                if (ad == null || !params.containsKey("device_id")) {
                    send(exchange, 404, "text/plain", "unknown ad".getBytes());
                } else {
                    exchange.getResponseHeaders().set("Location", ad.get("redirect"));
                    send(exchange, 302, "text/plain", new byte[0]);
                }
            } else if (path.startsWith("/media/") && Files.isRegularFile(dir.resolve("media").resolve(path.substring(7)))) {
                Path file = dir.resolve("media").resolve(path.substring(7));
                send(exchange, 200, path.endsWith(".mp4") ? "video/mp4" : "image/png", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private void getAd(HttpExchange exchange, String domain, String type) throws IOException {
        if (domain == null || domain.isEmpty() || type == null) {
            send(exchange, 400, "text/plain", "domain and type are required".getBytes());
            return;
        }
        List<Map<String, String>> ads = new ArrayList<>();
        for (Map<String, String> ad : inventory) {
            if (type.equals(ad.get("type")) && domain.equals(ad.get("domain"))) ads.add(ad);
        }
        StringBuilder json = new StringBuilder("{");
        if (ads.isEmpty()) {
            json.append("\"status\":\"0\",\"message\":\"no ad\"");
        } else {
            Map<String, String> ad;
            synchronized (this) {
                int next = rotation.getOrDefault(type + " " + domain, 0);
                rotation.put(type + " " + domain, next + 1);
                ad = ads.get(next % ads.size());
            }
            json.append("\"status\":\"1\"");
            for (Map.Entry<String, String> field : ad.entrySet()) {
                if (field.getKey().equals("type") || field.getKey().equals("domain")) continue;
                json.append(",\"").append(field.getKey()).append("\":");
                json.append(field.getKey().equals("rating") ? field.getValue() : quote(field.getValue()));
            }
        }
        send(exchange, 200, "application/json", json.append("}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, String> findAd(String adId) {
        for (Map<String, String> ad : inventory) {
            if (ad.get("ad_id").equals(adId)) return ad;
        }
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
