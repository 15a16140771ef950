/*
 * Sends a list of texts in one request to the embeddings endpoint of the model-service instance
 * that instance picks for this object's model, and turns the data array of the answer into
 * vectors. embedding makes the call, embed turns its lists into float arrays, and cosine compares
 * two such arrays. A missing instance, a network failure or a status other than 200 is thrown as a
 * KDBizException, not returned.
 */
package kd.ai.gai.core.service.embedding;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccService;
import kd.bos.exception.KDBizException;

/**
 * Vectorises texts with an embedding model: the enabled model-service instance of that model,
 * called OpenAI-style at {@code url/embeddings}.
 */
public class EmbeddingService {
    /**
     * Shared by every instance; connects within 10 seconds, and each request adds a 60-second
     * timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final LLM llm;

    EmbeddingService(LLM llm) {
        this.llm = llm;
    }

    /** One vector per text, in the texts' order. */
    public Result4Embedding embedding(List<String> texts) {
        // Looked up before any request is built, so a model without an instance fails without
        // network traffic.
        Map<String, Object> service = instance();
        JSONObject body = new JSONObject(true);
        // The model name of the instance, not of the enum, is what the endpoint receives.
        body.put("model", service.get("llm"));
        body.put("input", texts);
        // The instance's url is taken as the base, with "/embeddings" appended to it.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(service.get("url") + "/embeddings"))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8));
        // A null or empty API key sends no Authorization header.
        Object apiKey = service.get("apikey");
        if (apiKey != null && !apiKey.toString().isEmpty()) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        HttpResponse<String> response;
        try {
            response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("embedding model " + service.get("number") + " unreachable: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("embedding interrupted");
        }
        // Only 200 is accepted; the message carries the status and the body of the answer.
        if (response.statusCode() != 200) {
            throw new KDBizException("embedding model " + service.get("number") + " answered " + response.statusCode() + ": " + response.body());
        }
        // Vectors are taken in the order of the data entries; no index field in them is read.
        JSONArray data = JSON.parseObject(response.body()).getJSONArray("data");
        List<List<Float>> vectors = new ArrayList<>(texts.size());
        for (int i = 0; i < data.size(); i++) {
            vectors.add(data.getJSONObject(i).getJSONArray("embedding").toJavaList(Float.class));
        }
        Result4Embedding result = new Result4Embedding();
        result.setVectorList(vectors);
        return result;
    }

    /** The vectors as float arrays. */
    public List<float[]> embed(List<String> texts) {
        List<float[]> result = new ArrayList<>(texts.size());
        // Each Float is unboxed into a new array, one array per text.
        for (List<Float> v : embedding(texts).getVectorList()) {
            float[] a = new float[v.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = v.get(i);
            }
            result.add(a);
        }
        return result;
    }

    /** The cosine of two vectors (0 when one is all zeros). */
    public static double cosine(float[] a, float[] b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        // Only the shorter length is summed, so arrays of length 3 and 5 compare their first 3
        // components. For a = (1, 0) and b = (1, 1): dot 1, na 1, nb 2, giving 1 / sqrt(2), about
        // 0.707.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        // A zero norm gives 0 instead of the NaN of 0 / 0.
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    private Map<String, Object> instance() {
        // The name is used only in the error message.
        String key = llm.name();
        for (Map<String, Object> service : AiccService.getServiceList()) {
            // The first entry of the service list whose llm parses to this model is used.
            if (LLM.parse((String) service.get("llm")) == llm) {
                return service;
            }
        }
        throw new KDBizException("no enabled model-service instance of the embedding model " + key);
    }
}
