package kd.ai.gai.core.service.llm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * Calls a chat model of a model-service instance over its OpenAI-style HTTP API, and knows the
 * sampling parameters of each answer style.
 */
public class LlmService {
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final boolean stream;
    /** The tokens the model counted for the last answer ("usage"), 0 when it gave none. */
    private int totalTokens;

    public LlmService(LLM llm, boolean stream) {
        this.stream = stream;
    }

    /**
     * The model parameters of a style, each {name, min, max, value, ranger, desc, title}
     * (ranger 0..3: which ends of [min, max] are closed), and under "max_tokens" the name this
     * model gives its reply-length parameter. A new object on each call.
     */
    public JSONObject getTypeParam(LlmStyle style) {
        double temperature;
        double topP;
        switch (style == null ? LlmStyle.BALANCE : style) {
            case CREATIVITY:
                temperature = 1.0;
                topP = 0.9;
                break;
            case PRECISION:
                temperature = 0.2;
                topP = 0.5;
                break;
            default:
                temperature = 0.7;
                topP = 0.8;
        }
        JSONObject params = new JSONObject(true);
        params.put("temperature", param("温度", "0", "2", temperature, "3",
                "值越高回答越发散，越低越确定。取值范围为", "温度 temperature"));
        params.put("top_p", param("核采样", "0", "1", topP, "1",
                "只从累计概率达到该值的候选词中采样。取值范围为", "核采样 top_p"));
        params.put("max_tokens", "max_tokens");
        return params;
    }

    private static JSONObject param(String name, String min, String max, double value, String ranger,
                                    String desc, String title) {
        JSONObject p = new JSONObject(true);
        p.put("name", name);
        p.put("min", min);
        p.put("max", max);
        p.put("value", value);
        p.put("ranger", ranger);
        p.put("desc", desc);
        p.put("title", title);
        return p;
    }

    /** The plain values of a style's parameters (name to number), as sent to the model. */
    public JSONObject getParamValues(LlmStyle style, String customStyle) {
        JSONObject values = new JSONObject(true);
        LlmStyle base = style == LlmStyle.CUSTOM || style == null ? LlmStyle.BALANCE : style;
        for (Map.Entry<String, Object> e : getTypeParam(base).entrySet()) {
            if (e.getValue() instanceof JSONObject) {
                values.put(e.getKey(), ((JSONObject) e.getValue()).get("value"));
            }
        }
        if (style == LlmStyle.CUSTOM && customStyle != null && !customStyle.isEmpty()) {
            values.putAll(JSON.parseObject(customStyle));
        }
        return values;
    }

    /**
     * One answer of the prompt's model, waited for: the prompt (its {{name}} variables filled from
     * the given values, then the chunks of its repositories nearest to the input) is the system
     * message, the given history (role, content) follows, then the user's input. The model's
     * instance is the prompt's service number, else the first enabled instance of its model. A
     * failed call is tried again up to retryTimes more times; the last failure is thrown.
     */
    public static kd.ai.gai.core.domain.llm.base.Result2User syncGpt(kd.ai.gai.core.domain.dto.Prompt prompt,
            Map<String, String> variables, List<Map<String, String>> history, String input, int retryTimes) {
        Map<String, Object> service = kd.ai.gai.core.service.AiccService.queryLlmAiccService(prompt.getServiceNumber());
        if (service.isEmpty()) {
            for (Map<String, Object> candidate : kd.ai.gai.core.service.AiccService.getLlmList()) {
                if (prompt.getLlm() != null && prompt.getLlm() == LLM.parse(String.valueOf(candidate.get("llm")))) {
                    service = candidate;
                    break;
                }
            }
        }
        if (service.isEmpty()) {
            throw new kd.bos.exception.KDBizException("no enabled model service for " + prompt.getLlm());
        }
        String system = prompt.getPrompt() == null ? "" : prompt.getPrompt();
        if (variables != null) {
            for (Map.Entry<String, String> v : variables.entrySet()) {
                system = system.replace("{{" + v.getKey() + "}}", v.getValue() == null ? "" : v.getValue());
            }
        }
        system = kd.ai.gai.core.service.RepoService.withPassages(system, prompt.getRepoIds(), input);
        List<Map<String, String>> messages = new java.util.ArrayList<>();
        messages.add(java.util.Map.of("role", "system", "content", system));
        if (history != null) {
            messages.addAll(history);
        }
        messages.add(java.util.Map.of("role", "user", "content", input == null ? "" : input));
        LlmService llm = new LlmService(prompt.getLlm(), false);
        JSONObject params = llm.getParamValues(prompt.getLlmStyle(), prompt.getCustomStyle());
        IOException last = null;
        for (int attempt = 0; attempt <= Math.max(0, retryTimes); attempt++) {
            try {
                kd.ai.gai.core.domain.llm.base.Result2User result = new kd.ai.gai.core.domain.llm.base.Result2User();
                result.setContent(kd.ai.gai.core.trace.TraceLogWriter.chat(null, llm, service, messages, params, null, () -> false));
                return result;
            } catch (IOException e) {
                last = e;
            }
        }
        throw new kd.bos.exception.KDBizException("the model service did not answer: " + last.getMessage());
    }

    /**
     * Sends a conversation to the model of an instance (its "url" and "llm" from the registry) and
     * returns the answer. When streaming, each chunk goes to onChunk as it comes, and the call
     * stops early once stop answers true.
     */
    public String chat(Map<String, Object> service, List<Map<String, String>> messages, Map<String, Object> params,
                       Consumer<String> onChunk, BooleanSupplier stop) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("model", service.get("llm"));
        body.put("messages", messages);
        body.put("stream", stream);
        if (params != null) {
            body.putAll(params);
        }
        HttpRequest.Builder request = chatRequest(service, body);
        HttpResponse<java.io.InputStream> response;
        try {
            response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
            if (response.statusCode() != 200) {
                String text = in.lines().reduce("", String::concat);
                JSONObject error = text.startsWith("{") ? JSON.parseObject(text).getJSONObject("error") : null;
                throw new IOException("model service " + service.get("number") + " answered " + response.statusCode()
                        + (error == null ? "" : ": " + error.getString("message")));
            }
            if (!stream) {
                JSONObject answer = JSON.parseObject(in.lines().reduce("", String::concat));
                totalTokens = usage(answer);
                return answer.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
            }
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                if (stop != null && stop.getAsBoolean()) {
                    break;
                }
                if (!line.startsWith("data:")) {
                    continue;
                }
                String data = line.substring(5).trim();
                if ("[DONE]".equals(data)) {
                    break;
                }
                JSONObject part = JSON.parseObject(data);
                totalTokens = Math.max(totalTokens, usage(part));
                JSONArray choices = part.getJSONArray("choices");
                String content = choices == null || choices.isEmpty() ? null
                        : choices.getJSONObject(0).getJSONObject("delta").getString("content");
                if (content != null && !content.isEmpty()) {
                    answer.append(content);
                    if (onChunk != null) {
                        onChunk.accept(content);
                    }
                }
            }
            return answer.toString();
        }
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    private static int usage(JSONObject answer) {
        JSONObject usage = answer == null ? null : answer.getJSONObject("usage");
        return usage == null ? 0 : usage.getIntValue("total_tokens");
    }

    /** The POST of a chat request body to an instance's chat-completions address, with its key. */
    private static HttpRequest.Builder chatRequest(Map<String, Object> service, JSONObject body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(service.get("url") + "/chat/completions"))
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8));
        Object apiKey = service.get("apikey");
        if (apiKey != null && !apiKey.toString().isEmpty()) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        return request;
    }

    /**
     * One answer, waited for, to a conversation whose messages may carry tool calls and tool
     * results; the functions offered go in the request's "tools" field. Returns the answer's
     * message: {role, content} and, when the model calls functions, "tool_calls" (each {id,
     * function: {name, arguments}}).
     */
    public JSONObject answer(Map<String, Object> service, List<? extends Map<String, ?>> messages, JSONArray tools,
                             Map<String, Object> params) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("model", service.get("llm"));
        body.put("messages", messages);
        body.put("stream", false);
        if (tools != null && !tools.isEmpty()) {
            body.put("tools", tools);
        }
        if (params != null) {
            body.putAll(params);
        }
        HttpRequest.Builder request = chatRequest(service, body);
        HttpResponse<String> response;
        try {
            response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        JSONObject answer = response.body().startsWith("{") ? JSON.parseObject(response.body()) : null;
        if (response.statusCode() != 200 || answer == null) {
            JSONObject error = answer == null ? null : answer.getJSONObject("error");
            throw new IOException("model service " + service.get("number") + " answered " + response.statusCode()
                    + (error == null ? "" : ": " + error.getString("message")));
        }
        totalTokens = usage(answer);
        return answer.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
    }
}
