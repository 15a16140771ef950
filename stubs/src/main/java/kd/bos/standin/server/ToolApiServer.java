// Stand-in for the outside HTTP APIs that tools call: answers every request on localhost with what it was sent.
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
 * status code.
 */
public final class ToolApiServer {
    private static HttpServer server;

    private ToolApiServer() {
    }

    /** Starts the server on the setting toolapi.port (0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server != null) {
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
        byte[] bytes = out.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
