// Stand-in for the outside full-text engine: the search-engine REST calls the core makes, kept in memory.
package kd.bos.standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.standin.Settings;

/**
 * A full-text engine on localhost at the setting es.port, answering the REST calls the core makes:
 * {@code HEAD/PUT/DELETE /INDEX}, {@code PUT /INDEX/_doc/ID}, {@code POST /INDEX/_search},
 * {@code /INDEX/_count} and {@code /INDEX/_delete_by_query}. Queries are a {@code bool} of
 * {@code must} / {@code filter} clauses: {@code term} (equal), {@code terms} (one of) and
 * {@code match} (shares a word; the score is the number of shared words).
 */
public final class FulltextServer {
    private static HttpServer server;
    private static final Map<String, Map<String, JSONObject>> INDEXES = new ConcurrentHashMap<>();

    private FulltextServer() {
    }

    /** Starts the server on the setting es.port (0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(Settings.get("es.port"))), 0);
                load();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", FulltextServer::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "fulltext-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            Settings.set("es.port", String.valueOf(server.getAddress().getPort()));
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            INDEXES.clear();
        }
    }

    /** The file that keeps the indexes (setting servers.dir), or null when they live in memory only. */
    private static java.io.File file() {
        String dir = Settings.get("servers.dir");
        return dir == null || dir.isEmpty() ? null : new java.io.File(dir, "fulltext.json");
    }

    private static void load() throws IOException {
        java.io.File f = file();
        if (f != null && f.exists()) {
            JSONObject all = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            all.forEach((index, docs) -> {
                Map<String, JSONObject> map = new ConcurrentHashMap<>();
                ((JSONObject) docs).forEach((id, doc) -> map.put(id, (JSONObject) doc));
                INDEXES.put(index, map);
            });
        }
    }

    /** Writes every index to the file after a change. */
    private static synchronized void save() throws IOException {
        java.io.File f = file();
        if (f != null) {
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), JSON.toJSONString(INDEXES).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().replaceAll("^/+", "").split("/");
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String index = path[0];
        Map<String, JSONObject> docs = INDEXES.get(index);
        JSONObject resp = new JSONObject();
        if (path.length == 1) {
            if ("PUT".equals(method)) {
                if (docs != null) {
                    send(ex, 400, error("resource_already_exists_exception", "index " + index + " exists"));
                    return;
                }
                INDEXES.put(index, new ConcurrentHashMap<>());
                resp.put("acknowledged", true);
                resp.put("index", index);
            } else if ("DELETE".equals(method)) {
                if (INDEXES.remove(index) == null) {
                    send(ex, 404, error("index_not_found_exception", "no such index " + index));
                    return;
                }
                resp.put("acknowledged", true);
            } else {
                send(ex, docs == null ? 404 : 200, docs == null ? error("index_not_found_exception", "no such index " + index) : "{}");
                return;
            }
            save();
            send(ex, 200, resp.toJSONString());
            return;
        }
        // A write to an index that does not exist gets 404 here, unlike Elasticsearch, which by
        // default creates the index on the first document written to it.
        if (docs == null) {
            send(ex, 404, error("index_not_found_exception", "no such index " + index));
            return;
        }
        JSONObject req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        switch (path[1]) {
            case "_doc":
                resp.put("_id", path[2]);
                // A stored document is seen by the next search, count or delete-by-query at once,
                // unlike Elasticsearch, where it becomes searchable only after the index
                // refreshes.
                resp.put("result", docs.put(path[2], req) == null ? "created" : "updated");
                break;
            case "_search": {
                List<Object[]> hits = find(docs, req.getJSONObject("query"));
                hits.sort((a, b) -> Float.compare((Float) b[1], (Float) a[1]));
                int size = req.getIntValue("size") > 0 ? req.getIntValue("size") : 10;
                JSONArray list = new JSONArray();
                for (Object[] hit : hits.subList(0, Math.min(size, hits.size()))) {
                    JSONObject h = new JSONObject();
                    h.put("_id", hit[0]);
                    h.put("_score", hit[1]);
                    h.put("_source", docs.get((String) hit[0]));
                    list.add(h);
                }
                JSONObject total = new JSONObject();
                total.put("value", hits.size());
                JSONObject outer = new JSONObject();
                outer.put("total", total);
                outer.put("hits", list);
                resp.put("hits", outer);
                break;
            }
            case "_count":
                resp.put("count", find(docs, req.getJSONObject("query")).size());
                break;
            case "_delete_by_query": {
                List<Object[]> hits = find(docs, req.getJSONObject("query"));
                hits.forEach(h -> docs.remove((String) h[0]));
                resp.put("deleted", hits.size());
                break;
            }
            default:
                send(ex, 400, error("illegal_argument_exception", "unknown endpoint " + path[1]));
                return;
        }
        if ("_doc".equals(path[1]) || "_delete_by_query".equals(path[1])) {
            save();
        }
        send(ex, "created".equals(resp.getString("result")) ? 201 : 200, resp.toJSONString());
    }

    /** The ids and scores of the documents meeting the query (null: every document, score 1). */
    private static List<Object[]> find(Map<String, JSONObject> docs, JSONObject query) {
        List<Object[]> hits = new ArrayList<>();
        JSONObject bool = query == null ? null : query.getJSONObject("bool");
        List<JSONObject> clauses = new ArrayList<>();
        if (bool != null) {
            for (String kind : new String[]{"must", "filter"}) {
                Object c = bool.get(kind);
                if (c instanceof JSONArray) {
                    ((JSONArray) c).forEach(o -> clauses.add((JSONObject) o));
                } else if (c instanceof JSONObject) {
                    clauses.add((JSONObject) c);
                }
            }
        } else if (query != null && !query.containsKey("match_all")) {
            clauses.add(query);
        }
        for (Map.Entry<String, JSONObject> doc : docs.entrySet()) {
            float score = 1f;
            boolean ok = true;
            for (JSONObject clause : clauses) {
                float s = test(clause, doc.getValue());
                if (s <= 0) {
                    ok = false;
                    break;
                }
                // Each match clause replaces the score, so with several match clauses the last one
                // decides, unlike Elasticsearch, which adds up the scores of the must clauses;
                // term and terms clauses leave the score alone.
                if (clause.containsKey("match")) {
                    score = s;
                }
            }
            if (ok) {
                hits.add(new Object[]{doc.getKey(), score});
            }
        }
        return hits;
    }

    private static float test(JSONObject clause, JSONObject doc) {
        if (clause.containsKey("term")) {
            Map.Entry<String, Object> e = clause.getJSONObject("term").entrySet().iterator().next();
            Object v = e.getValue() instanceof JSONObject ? ((JSONObject) e.getValue()).get("value") : e.getValue();
            return String.valueOf(v).equals(String.valueOf(doc.get(e.getKey()))) ? 1f : 0f;
        }
        if (clause.containsKey("terms")) {
            Map.Entry<String, Object> e = clause.getJSONObject("terms").entrySet().iterator().next();
            for (Object v : (JSONArray) e.getValue()) {
                if (String.valueOf(v).equals(String.valueOf(doc.get(e.getKey())))) {
                    return 1f;
                }
            }
            return 0f;
        }
        if (clause.containsKey("match")) {
            Map.Entry<String, Object> e = clause.getJSONObject("match").entrySet().iterator().next();
            Object v = e.getValue() instanceof JSONObject ? ((JSONObject) e.getValue()).get("query") : e.getValue();
            Set<String> words = words(String.valueOf(v));
            words.retainAll(words(String.valueOf(doc.get(e.getKey()))));
            return words.size();
        }
        throw new IllegalArgumentException("query not understood: " + clause);
    }

    /** The words of a text; each CJK character counts as a word. */
    static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.isEmpty()) {
                continue;
            }
            if (w.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
                w.codePoints().forEach(c -> words.add(new String(Character.toChars(c))));
            } else {
                words.add(w);
            }
        }
        return words;
    }

    private static String error(String type, String reason) {
        JSONObject err = new JSONObject(new LinkedHashMap<>());
        err.put("type", type);
        err.put("reason", reason);
        JSONObject resp = new JSONObject();
        resp.put("error", err);
        return resp.toJSONString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, "HEAD".equals(ex.getRequestMethod()) ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!"HEAD".equals(ex.getRequestMethod())) {
                out.write(bytes);
            }
        }
    }
}
