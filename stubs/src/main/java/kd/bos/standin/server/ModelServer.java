// Stand-in for the outside model service: an OpenAI-style chat-completions and embeddings endpoint on localhost.
package kd.bos.standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.standin.Settings;

/**
 * Answers from what it is sent: a chat answer names the model, repeats the last user message and
 * the system instructions (streamed word by word, model.chunk.ms apart, when asked); offered tools
 * are called by the tool rule (see toolCall, toolAnswer); an embedding is a fixed-length vector hashed from the words.
 * Models it does not know (setting model.names) get a 404 error; model.dim.MODEL sets one model's vector width.
 */
public final class ModelServer {
    private static HttpServer server;

    private ModelServer() {
    }

    /** Starts the server on the setting model.port (0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (server != null) {
            Settings.set("model.port", String.valueOf(server.getAddress().getPort()));
            return server.getAddress().getPort();
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(Settings.get("model.port"))), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/v1/chat/completions", ModelServer::chat);
        server.createContext("/v1/embeddings", ModelServer::embeddings);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "model-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        int port = server.getAddress().getPort();
        Settings.set("model.port", String.valueOf(port));
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static boolean known(String model) {
        return model != null && Arrays.asList(Settings.get("model.names").split(",")).contains(model);
    }

    /**
     * The answer to a conversation: the model's name, the last user message and the system
     * instructions; a last user message that is a JSON object is answered as that object with the
     * model's name under "model".
     */
    static String answer(String model, JSONArray messages) {
        String last = "";
        String system = null;
        for (int i = 0; i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.getString("role"))) {
                last = m.getString("content");
            } else if ("system".equals(m.getString("role"))) {
                system = m.getString("content");
            }
        }
        if (last != null && last.trim().startsWith("{")) {
            try {
                JSONObject json = JSON.parseObject(last);
                json.put("model", model);
                return json.toJSONString();
            } catch (RuntimeException e) {
                // not JSON after all: answered as text
            }
        }
        return model + " answers: " + last + (system == null || system.isEmpty() ? "" : " (following: " + system + ")");
    }

    /** The index of the question: the newest user message that is not a ReAct observation. */
    private static int question(JSONArray messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.getString("role")) && !String.valueOf(m.getString("content")).startsWith("Observation:")) {
                return i;
            }
        }
        return -1;
    }

    /** The tool names a ReAct system message lists ("Action: ... one of [a, b]"). */
    private static List<String> reactTools(JSONArray messages) {
        for (int i = 0; i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            java.util.regex.Matcher list = java.util.regex.Pattern.compile("Action: [^\\n]*one of \\[([^\\]]*)]")
                    .matcher(String.valueOf(m.getString("content")));
            if ("system".equals(m.getString("role")) && list.find()) {
                return Arrays.asList(list.group(1).split("\\s*,\\s*"));
            }
        }
        return List.of();
    }

    /**
     * The tool rule: when the request offers tools (in "tools", or listed ReAct-style in the system
     * message) and the question names one of them, and no tool has answered since, a call of the
     * first one it names, its arguments the question's name=value pairs. A ReAct call is answered
     * as text (Action / Action Input lines): the call is then {content} with that text.
     */
    static JSONObject toolCall(JSONArray tools, JSONArray messages) {
        int q = question(messages);
        if (q < 0 || q < messages.size() - 1) {
            return null;
        }
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; tools != null && i < tools.size(); i++) {
            names.add(tools.getJSONObject(i).getJSONObject("function").getString("name"));
        }
        boolean react = names.isEmpty();
        if (react) {
            names.addAll(reactTools(messages));
        }
        String text = messages.getJSONObject(q).getString("content");
        String named = null;
        int at = Integer.MAX_VALUE;
        for (String name : names) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![\\w-])" + java.util.regex.Pattern.quote(name) + "(?![\\w-])").matcher(text);
            if (!name.isEmpty() && m.find() && m.start() < at) {
                named = name;
                at = m.start();
            }
        }
        if (named == null) {
            return null;
        }
        JSONObject arguments = new JSONObject(true);
        java.util.regex.Matcher pair = java.util.regex.Pattern.compile("([\\w.-]+)=(\"[^\"]*\"|\\S+)").matcher(text);
        while (pair.find()) {
            String value = pair.group(2);
            Object parsed;
            try {
                parsed = value.startsWith("\"") ? value.substring(1, value.length() - 1) : JSON.parse(value);
            } catch (RuntimeException e) {
                parsed = value;
            }
            arguments.put(pair.group(1), parsed == null ? value : parsed);
        }
        JSONObject call = new JSONObject(true);
        if (react) {
            call.put("content", "Thought: the question asks for " + named + "\nAction: " + named + "\nAction Input: " + arguments.toJSONString());
            return call;
        }
        JSONObject function = new JSONObject(true);
        function.put("name", named);
        function.put("arguments", arguments.toJSONString());
        call.put("id", "call_" + Integer.toHexString(text.hashCode()) + "_" + messages.size());
        call.put("type", "function");
        call.put("function", function);
        return call;
    }

    /**
     * The answer once tools have answered the question: the model's name, the question and each
     * tool result since ("tool" messages, or ReAct observations, then as a Final Answer).
     */
    static String toolAnswer(String model, JSONArray messages) {
        int q = question(messages);
        StringBuilder results = new StringBuilder();
        boolean react = false;
        for (int i = q + 1; q >= 0 && i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String content = String.valueOf(m.getString("content"));
            if ("tool".equals(m.getString("role")) || "user".equals(m.getString("role")) && content.startsWith("Observation:")) {
                react |= !"tool".equals(m.getString("role"));
                results.append(results.length() == 0 ? "" : "; ").append(content.replaceFirst("^Observation:\\s*", ""));
            }
        }
        if (results.length() == 0) {
            return null;
        }
        String answer = model + " answers: " + messages.getJSONObject(q).getString("content") + " (tool result: " + results + ")";
        return react ? "Thought: I know the answer\nFinal Answer: " + answer : answer;
    }

    private static void chat(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String model = req.getString("model");
        if (!known(model)) {
            send(ex, 404, "application/json", error("model " + model + " not found"));
            return;
        }
        JSONArray messages = req.getJSONArray("messages");
        JSONObject call = toolCall(req.getJSONArray("tools"), messages);
        String answer = call != null ? call.getString("content") : toolAnswer(model, messages);
        if (answer != null) {
            call = null;
        }
        if (call == null && answer == null) {
            answer = (reactTools(messages).isEmpty() ? "" : "Thought: I know the answer\nFinal Answer: ") + answer(model, messages);
        }
        if (Boolean.TRUE.equals(req.getBoolean("stream")) && call == null) {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                String[] words = answer.split("(?<= )");
                long pause = Long.parseLong(Settings.get("model.chunk.ms"));
                for (String w : words) {
                    if (pause > 0) {
                        try {
                            Thread.sleep(pause);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    JSONObject delta = new JSONObject();
                    delta.put("content", w);
                    out.write(("data: " + chunk(model, delta, null) + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                JSONObject last = JSON.parseObject(chunk(model, new JSONObject(), "stop"));
                last.put("usage", usage(req, answer));
                out.write(("data: " + last + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        JSONObject message = new JSONObject();
        message.put("role", "assistant");
        message.put("content", answer);
        if (call != null) {
            message.put("tool_calls", List.of(call));
            answer = call.toJSONString();
        }
        JSONObject choice = new JSONObject();
        choice.put("index", 0);
        choice.put("message", message);
        choice.put("finish_reason", call != null ? "tool_calls" : "stop");
        JSONObject resp = new JSONObject();
        resp.put("id", "chatcmpl-" + System.nanoTime());
        resp.put("object", "chat.completion");
        resp.put("model", model);
        resp.put("choices", List.of(choice));
        resp.put("usage", usage(req, answer));
        send(ex, 200, "application/json", resp.toJSONString());
    }

    /** The tokens of a call, counted as the words of the messages sent and of the answer. */
    private static JSONObject usage(JSONObject req, String answer) {
        JSONObject usage = new JSONObject();
        int prompt = req.getJSONArray("messages").toJSONString().split("\\s+").length;
        int completion = answer.split("\\s+").length;
        usage.put("prompt_tokens", prompt);
        usage.put("completion_tokens", completion);
        usage.put("total_tokens", prompt + completion);
        return usage;
    }

    private static String chunk(String model, JSONObject delta, String finish) {
        JSONObject choice = new JSONObject();
        choice.put("index", 0);
        choice.put("delta", delta);
        choice.put("finish_reason", finish);
        JSONObject c = new JSONObject();
        c.put("object", "chat.completion.chunk");
        c.put("model", model);
        c.put("choices", List.of(choice));
        return c.toJSONString();
    }

    private static void embeddings(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!known(req.getString("model"))) {
            send(ex, 404, "application/json", error("model " + req.getString("model") + " not found"));
            return;
        }
        Object input = req.get("input");
        List<Object> texts = input instanceof JSONArray ? (JSONArray) input : List.of(String.valueOf(input));
        JSONArray data = new JSONArray();
        for (int i = 0; i < texts.size(); i++) {
            JSONObject item = new JSONObject();
            item.put("object", "embedding");
            item.put("index", i);
            String dim = Settings.get("model.dim." + req.getString("model"));
            item.put("embedding", embed(String.valueOf(texts.get(i)), Integer.parseInt(dim == null ? Settings.get("model.dim") : dim)));
            data.add(item);
        }
        JSONObject resp = new JSONObject();
        resp.put("object", "list");
        resp.put("model", req.getString("model"));
        resp.put("data", data);
        send(ex, 200, "application/json", resp.toJSONString());
    }

    /** A unit vector with one bucket per word hash: texts sharing words lie close. */
    public static float[] embed(String text, int dim) {
        float[] v = new float[dim];
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                v[Math.floorMod(word.hashCode(), dim)] += 1f;
            }
        }
        double norm = 0;
        for (float f : v) {
            norm += f * f;
        }
        if (norm > 0) {
            for (int i = 0; i < dim; i++) {
                v[i] = (float) (v[i] / Math.sqrt(norm));
            }
        }
        return v;
    }

    private static String error(String message) {
        JSONObject err = new JSONObject();
        err.put("message", message);
        err.put("type", "invalid_request_error");
        JSONObject resp = new JSONObject();
        resp.put("error", err);
        return resp.toJSONString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
