// Stand-in for the outside content-check (moderation) service: flags a text that holds a word of the setting contentcheck.words.
package kd.bos.standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.standin.Settings;

/**
 * A content-check server on localhost at the setting contentcheck.port: {@code POST /check} with
 * {@code {"text": ...}} answers {@code {"flagged": bool, "words": [...]}}, the words being those of
 * the comma-separated setting contentcheck.words that the text holds (ignoring case).
 */
public final class ContentCheckServer {
    private static HttpServer server;

    private ContentCheckServer() {
    }

    /** Starts the server (port 0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                        Integer.parseInt(Settings.get("contentcheck.port"))), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/check", ContentCheckServer::handle);
            server.start();
        }
        Settings.set("contentcheck.port", String.valueOf(server.getAddress().getPort()));
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String text = req == null || req.getString("text") == null ? "" : req.getString("text").toLowerCase(Locale.ROOT);
        JSONArray hits = new JSONArray();
        String words = Settings.get("contentcheck.words");
        for (String word : words == null ? new String[0] : words.split(",")) {
            if (!word.isBlank() && text.contains(word.trim().toLowerCase(Locale.ROOT))) {
                hits.add(word.trim());
            }
        }
        JSONObject resp = new JSONObject(true);
        resp.put("flagged", !hits.isEmpty());
        resp.put("words", hits);
        byte[] bytes = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
