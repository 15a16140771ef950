// Stand-in for the outside HTTP APIs that tools call and their token services (OAuth, the host's): answers on localhost from what it was sent.
package kd.bos.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.standin.Settings;

/**
 * Listens on the setting toolapi.port. Every request is answered with JSON naming its method,
 * path, query parameters, its Authorization and X-* headers and its body (parsed when it is
 * JSON). A path with a segment "status" followed by a code (/status/500) is answered with that
 * status code. A POST to a path ending in "token" is a token request, answered with a token
 * made from the credentials it carries.
 */
public final class ToolApiServer {
    private static HttpServer server;

    private ToolApiServer() {
    }

    /** Starts the server on the setting toolapi.port (0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server != null) {
            Settings.set("toolapi.port", String.valueOf(server.getAddress().getPort()));
            return server.getAddress().getPort();
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(Settings.get("toolapi.port"))), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", ToolApiServer::answer);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tool-api-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        int port = server.getAddress().getPort();
        Settings.set("toolapi.port", String.valueOf(port));
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject out = new JSONObject(true);
        out.put("method", ex.getRequestMethod());
        out.put("path", path);
        JSONObject query = new JSONObject(true);
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        out.put("query", query);
        JSONObject headers = new JSONObject(true);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            String name = h.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-") || name.equals("authorization") || name.equals("content-type")) {
                headers.put(name, String.join(",", h.getValue()));
            }
        }
        out.put("headers", headers);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("POST".equals(ex.getRequestMethod()) && path.toLowerCase(Locale.ROOT).endsWith("token")) {
            token(ex, body);
            return;
        }
        if (!body.isEmpty()) {
            Object parsed;
            try {
                parsed = JSON.parse(body);
            } catch (RuntimeException e) {
                parsed = body;
            }
            out.put("body", parsed);
        }
        int status = 200;
        String[] parts = path.split("/");
        for (int i = 0; i + 1 < parts.length; i++) {
            if ("status".equals(parts[i]) && parts[i + 1].matches("\\d{3}")) {
                status = Integer.parseInt(parts[i + 1]);
            }
        }
        send(ex, status, out);
    }

    /**
     * A token service (an OAuth token address, or the host's token service): the credentials come
     * as a form (client_id, client_secret, scope) or as JSON (client_id, client_secret, username,
     * accountId); the token is made from them, and missing client credentials get a 401.
     */
    private static void token(HttpExchange ex, String body) throws IOException {
        JSONObject creds;
        if (body.trim().startsWith("{")) {
            creds = JSON.parseObject(body);
        } else {
            creds = new JSONObject(true);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    creds.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        JSONObject out = new JSONObject(true);
        if (isBlank(creds.getString("client_id")) || isBlank(creds.getString("client_secret"))) {
            out.put("error", "invalid_client");
            send(ex, 401, out);
            return;
        }
        String seed = creds.getString("client_id") + ":" + creds.getString("client_secret") + ":"
                + creds.getString("username") + ":" + creds.getString("accountId") + ":" + creds.getString("scope");
        out.put("access_token", "tk-" + Integer.toHexString(seed.hashCode()) + "-" + creds.getString("client_id"));
        out.put("token_type", "Bearer");
        out.put("expires_in", 7200);
        send(ex, 200, out);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static void send(HttpExchange ex, int status, JSONObject out) throws IOException {
        byte[] bytes = out.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
