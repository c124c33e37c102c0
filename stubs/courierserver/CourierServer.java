/*
 * Stand-in for the courier server, which cannot be had here: a small HTTPS server that the tests
 * start in-process. It answers GET /functions/istherenotifications, the one call of the app's
 * NotificationService, from the notices and disabled couriers its caller gives it.
 */
package courierserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CourierServer {
    private static final DateTimeFormatter DATE_LAST_CHECK =
            DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);

    private final HttpsServer server;
    private final Map<String, Queue<Map<String, String>>> pending = new HashMap<>();
    private final Set<String> disabled = new HashSet<>();
    private final List<Map<String, String>> requests = new ArrayList<>();

    /** Listens on the address with the key pair of the PKCS12 key store. */
    public CourierServer(InetSocketAddress address, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/functions/istherenotifications", this::isThereNotifications);
        server.start();
    }

    /** Queues a notice (message, subtext, tickertext, contenttitle, pageloadname) for a courier. */
    public synchronized void addNotice(String courierId, Map<String, String> notice) {
        pending.computeIfAbsent(courierId, id -> new ArrayDeque<>()).add(notice);
    }

    /** The courier's notifications are turned off on the server. */
    public synchronized void disable(String courierId) {
        disabled.add(courierId);
    }

    /** The query parameters of every request received, in order. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void isThereNotifications(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String courierId = query.get("courierid");
        String answer = null;
        synchronized (this) {
            requests.add(query);
            if ("GET".equals(exchange.getRequestMethod()) && courierId != null && !courierId.isEmpty()
                    && isDate(query.get("datelastcheck"))) {
                boolean off = disabled.contains(courierId);
                Queue<Map<String, String>> queue = pending.get(courierId);
                Map<String, String> notice = off || queue == null ? null : queue.poll();
                Map<String, Object> reply = new HashMap<>();
                reply.put("result", notice != null);
                if (notice != null) {
                    reply.putAll(notice);
                }
                if (off) {
                    reply.put("disablenotifications", true);
                }
                answer = new Gson().toJson(reply);
            }
        }
        byte[] body = (answer == null ? "Bad request" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isDate(String value) {
        try {
            return value != null && LocalDateTime.parse(value, DATE_LAST_CHECK) != null;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
