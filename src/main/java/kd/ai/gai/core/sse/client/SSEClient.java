/*
 * Posts the configured body once and reads the reply as lines on a pool thread, so request()
 * returns at once. Consecutive "data:" lines are joined into one event, and a blank line hands
 * that event to the listener. A non-200 status turns the whole body into an error. The stop flag
 * in the session cache is checked at each line read. For every run, the listener gets zero or more
 * onEvent calls, at most one onError, and then onComplete.
 */
package kd.ai.gai.core.sse.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Posts a request to a server-sent-events endpoint and hands each event's data to a listener, in
 * the background. Reading stops when the stream ends or the chat session is stopped; the listener
 * hears of errors, and then always of the end.
 */
public class SSEClient {
    private static final Log log = LogFactory.getLog(SSEClient.class);
    /** The session cache key that marks a stopped answer. */
    private static final String CANCELLED = "flowCancelled";
    /**
     * One client is shared by all instances. Its 10-second limit covers only connecting; the
     * request below sets its own 3-minute timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final SSEConfig config;
    private final SSEEventListener listener;
    private final Context context;

    public SSEClient(SSEConfig config, SSEEventListener listener, Context context) {
        this.config = config;
        this.listener = listener;
        this.context = context;
    }

    /** Starts the request; the events reach the listener from a background thread. */
    public void request() {
        ThreadPools.executeOnce("gai-sse", this::read);
    }

    private boolean stopped() {
        // With no context there is no session to check, so reading never stops early.
        return context != null && "true".equals(FlowCacheData.getCache(context.getChatSessionId(), CANCELLED));
    }

    private void read() {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(config.endpoint))
                    .timeout(Duration.ofMinutes(3))
                    .POST(HttpRequest.BodyPublishers.ofString(config.requestBody == null ? "" : config.requestBody, StandardCharsets.UTF_8));
            // A restricted header name makes builder.header throw IllegalArgumentException, which
            // reaches onError like any failure.
            config.headers.forEach(builder::header);
            HttpResponse<java.io.InputStream> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
                if (response.statusCode() != 200) {
                    // The error body's lines are appended with no separator between them, so the
                    // exception message carries the server's text on one line.
                    StringBuilder text = new StringBuilder();
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        text.append(line);
                    }
                    throw new IOException("server answered " + response.statusCode() + ": " + text);
                }
                // Example: the lines "data: a", "data:b" and "" deliver onEvent("a\nb", 0). Lines
                // such as "event:" or ":comment" are ignored.
                StringBuilder data = new StringBuilder();
                int index = 0;
                for (String line = reader.readLine(); line != null && !stopped(); line = reader.readLine()) {
                    if (line.isEmpty()) {
                        if (data.length() > 0) {
                            // index counts only delivered events, from 0, so empty blocks take no
                            // number.
                            listener.onEvent(data.toString(), index++);
                            data.setLength(0);
                        }
                    } else if (line.startsWith("data:")) {
                        if (data.length() > 0) {
                            data.append('\n');
                        }
                        // trim drops both leading and trailing spaces of the value.
                        data.append(line.substring(5).trim());
                    }
                }
                // Flushes a last event that the stream ended without a blank line after, unless
                // the session was stopped.
                if (data.length() > 0 && !stopped()) {
                    listener.onEvent(data.toString(), index);
                }
            }
        } catch (IOException | RuntimeException e) {
            log.warn("sse request to {} failed: {}", config.endpoint, e.getMessage());
            listener.onError(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            listener.onError(e);
        } finally {
            listener.onComplete();
        }
    }

    /** Where the request goes, what it posts and with which headers. */
    public static class SSEConfig {
        private String endpoint;
        private String requestBody;
        /**
         * Repeated headers(...) calls merge their maps; a later value for a key replaces the
         * earlier one.
         */
        private final Map<String, String> headers = new HashMap<>();

        public SSEConfig endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public SSEConfig requestBody(String requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public SSEConfig headers(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }
    }

    /** Hears the events of a stream: each event's data with its position, an error, the end. */
    public interface SSEEventListener {
        void onEvent(String data, int id);

        void onError(Throwable throwable);

        void onComplete();
    }
}
