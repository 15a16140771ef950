// Stand-in for the vendor's cloud platform (account binding, one-time codes) and its official knowledge service (answers over server-sent events), on localhost.
package kd.bos.standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.standin.Settings;

/**
 * The cloud platform knows which users have bound a cloud account (setting knowledge.cloud.users)
 * and issues one-time codes to them; the knowledge service takes a code and a question and streams
 * an answer made from the question (thinking first when asked), ending with its sources.
 */
public final class KnowledgeServer {
    private static HttpServer server;
    /** The codes issued and not used yet: code to user id. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    private KnowledgeServer() {
    }

    /** Starts the server on the setting knowledge.port (0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server != null) {
            Settings.set("knowledge.port", String.valueOf(server.getAddress().getPort()));
            return server.getAddress().getPort();
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(Settings.get("knowledge.port"))), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/cloud/relation", KnowledgeServer::relation);
        server.createContext("/cloud/identity2code", KnowledgeServer::identity2code);
        server.createContext("/openapi/cosmic/gpt/prompt-call", KnowledgeServer::promptCall);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "knowledge-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        int port = server.getAddress().getPort();
        Settings.set("knowledge.port", String.valueOf(port));
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static boolean bound(String userId) {
        String users = Settings.get("knowledge.cloud.users");
        return userId != null && users != null && Arrays.asList(users.split(",")).contains(userId);
    }

    private static void relation(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String userId = query != null && query.startsWith("userId=") ? query.substring("userId=".length()) : null;
        JSONObject answer = new JSONObject();
        answer.put("bound", bound(userId));
        send(ex, 200, "application/json", answer.toJSONString());
    }

    private static void identity2code(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        String userId = req.getString("userId");
        if (!bound(userId)) {
            answer.put("success", false);
            answer.put("message", "user " + userId + " has no cloud account");
        } else {
            String code = UUID.randomUUID().toString().replace("-", "");
            CODES.put(code, userId);
            JSONObject data = new JSONObject();
            data.put("code", code);
            answer.put("success", true);
            answer.put("data", data);
        }
        send(ex, 200, "application/json", answer.toJSONString());
    }

    private static void promptCall(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String code = query != null && query.startsWith("auth_code=") ? query.substring("auth_code=".length()) : null;
        if (code == null || CODES.remove(code) == null) {
            send(ex, 401, "application/json", "{\"message\":\"unknown auth_code\"}");
            return;
        }
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String question = req.getString("question");
        String questionId = UUID.randomUUID().toString().replace("-", "");
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            if (req.getBooleanValue("enableDeepseek")) {
                event(out, questionId, "Looking up: " + question, true, false, null);
            }
            String[] words = ("Official answer to: " + question).split("(?<= )");
            for (int i = 0; i < words.length; i++) {
                JSONArray source = null;
                if (i == words.length - 1) {
                    JSONObject doc = new JSONObject();
                    doc.put("title", "Knowledge: " + question);
                    doc.put("url", "http://localhost:" + server.getAddress().getPort() + "/kb/" + Math.abs(question.hashCode()));
                    doc.put("order", 1);
                    source = new JSONArray();
                    source.add(doc);
                }
                event(out, questionId, words[i], false, i == words.length - 1, source);
            }
        }
    }

    private static void event(OutputStream out, String questionId, String message, boolean think, boolean end,
                              JSONArray source) throws IOException {
        long pause = Long.parseLong(Settings.get("model.chunk.ms"));
        if (pause > 0) {
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        JSONObject data = new JSONObject();
        data.put("questionId", questionId);
        data.put("message", message);
        data.put("isThink", think);
        data.put("answerEnd", end);
        if (source != null) {
            data.put("source", source);
        }
        out.write(("data: " + data.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
