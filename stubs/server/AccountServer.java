// Stand-in for the account server (the OAuth2 endpoints that AccountRepository calls), served over the JDK's
// HTTP server on a loopback port.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issues auth codes and tokens, and refreshes tokens it issued. Form fields are read from the
 * query and the body whatever the method.
 */
public final class AccountServer {
    /**
     * Each request merges the query and body fields into one map, with body values winning on
     * duplicate keys, and answer routes it by path. A scopes call mints a code that can be
     * redeemed once. Redeeming that code, or sending a refresh token that was issued, returns a
     * fresh token set numbered from the shared counter. Other paths get 404 with no body. Codes
     * and refresh tokens are kept in concurrent sets that every handler thread shares.
     */
    private static final long EXPIRES_IN_SECONDS = 3600;
    private final HttpServer server;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts on the given loopback port; 0 picks a free one.
     */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(parseForm(body));
        String answer = answer(path, form);
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> form) {
        switch (path) {
            case "/oauth2/user-credentials/scopes":
                String code = "code-" + counter.incrementAndGet();
                codes.add(code);
                return "{\"code\":\"" + code + "\"}";
            case "/oauth2/user-credentials/issued-token":
                return codes.remove(String.valueOf(form.get("code"))) ? issueTokens()
                        : "{\"error\":\"invalid_grant\"}";
            case "/oauth2/auth/token":
                return refreshTokens.contains(String.valueOf(form.get("refresh_token")))
                        ? issueTokens() : "{\"error\":96008}";
            default:
                return null;
        }
    }

    private String issueTokens() {
        int n = counter.incrementAndGet();
        refreshTokens.add("refresh-" + n);
        return "{\"access_token\":\"access-" + n + "\",\"refresh_token\":\"refresh-" + n
                + "\",\"openId\":\"open-" + n + "\",\"expires_in\":" + EXPIRES_IN_SECONDS + "}";
    }

    /**
     * Decodes form fields or a query; the course server reads its query with it too.
     */
    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
