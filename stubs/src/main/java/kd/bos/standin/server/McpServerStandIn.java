// Stand-in for an outside MCP server: the MCP SDK's server over HTTP with server-sent events on localhost, with tools that answer from their arguments.
package kd.bos.standin.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.standin.Settings;
import reactor.core.publisher.Mono;

/**
 * Listens on the setting mcp.port: GET /sse opens a session (its first event names the message
 * endpoint), POST /mcp/message?sessionId=... carries the client's JSON-RPC messages, answered on
 * the session's event stream. When the setting mcp.key is set, /sse wants it in the X-Api-Key
 * header. Tools: echo {text} answers the text; add {a, b} answers the sum; weather {city, days}
 * answers one line per day naming the city; fail {reason} answers an error with the reason.
 */
public final class McpServerStandIn {
    private static HttpServer http;
    private static McpSyncServer mcp;

    private McpServerStandIn() {
    }

    /** Starts the server on the setting mcp.port (0 picks a free port, written back to the setting). */
    public static synchronized int start() {
        if (http != null) {
            Settings.set("mcp.port", String.valueOf(http.getAddress().getPort()));
            return http.getAddress().getPort();
        }
        Provider provider = new Provider();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(Settings.get("mcp.port"))), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/sse", provider::sse);
        http.createContext("/mcp/message", provider::message);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mcp-server");
            t.setDaemon(true);
            return t;
        }));
        mcp = McpServer.sync(provider)
                .serverInfo("standin-mcp", "1.0")
                .capabilities(McpSchema.ServerCapabilities.builder().tools(false).build())
                .tool(new McpSchema.Tool("echo", "Answers the text it is given",
                        "{\"type\":\"object\",\"properties\":{\"text\":{\"type\":\"string\",\"description\":\"the text\"}},\"required\":[\"text\"]}"),
                        (ex, args) -> text(String.valueOf(args.get("text")), false))
                .tool(new McpSchema.Tool("add", "Adds two numbers",
                        "{\"type\":\"object\",\"properties\":{\"a\":{\"type\":\"number\"},\"b\":{\"type\":\"number\"}}}"),
                        (ex, args) -> add(args))
                .tool(new McpSchema.Tool("weather", "The weather of a city for some days",
                        "{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\",\"description\":\"the city\"},"
                                + "\"days\":{\"type\":\"array\",\"items\":{\"type\":\"number\"}}}}"),
                        (ex, args) -> weather(args))
                .tool(new McpSchema.Tool("fail", "Always answers an error",
                        "{\"type\":\"object\",\"properties\":{\"reason\":{\"type\":\"string\"}}}"),
                        (ex, args) -> text("failed: " + args.get("reason"), true))
                .build();
        http.start();
        int port = http.getAddress().getPort();
        Settings.set("mcp.port", String.valueOf(port));
        return port;
    }

    public static synchronized void stop() {
        if (mcp != null) {
            mcp.close();
            mcp = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private static McpSchema.CallToolResult text(String text, boolean error) {
        return new McpSchema.CallToolResult(List.of(new McpSchema.TextContent(text)), error);
    }

    private static McpSchema.CallToolResult add(Map<String, Object> args) {
        try {
            double sum = Double.parseDouble(String.valueOf(args.get("a"))) + Double.parseDouble(String.valueOf(args.get("b")));
            return text(sum == Math.rint(sum) ? String.valueOf((long) sum) : String.valueOf(sum), false);
        } catch (NumberFormatException e) {
            return text("a and b must be numbers", true);
        }
    }

    private static McpSchema.CallToolResult weather(Map<String, Object> args) {
        Object city = args.get("city");
        if (city == null || String.valueOf(city).isBlank()) {
            return text("city is required", true);
        }
        StringBuilder sb = new StringBuilder();
        Object days = args.get("days");
        List<?> list = days instanceof List ? (List<?>) days : List.of(1);
        for (Object day : list) {
            sb.append(sb.length() == 0 ? "" : "\n").append(city).append(", day ").append(day).append(": forecast for ").append(city);
        }
        return text(sb.toString(), false);
    }

    /** The SDK's server transport on the JDK's HTTP server. */
    private static final class Provider implements McpServerTransportProvider {
        private final ObjectMapper mapper = new ObjectMapper();
        private final Map<String, Session> sessions = new ConcurrentHashMap<>();
        private McpServerSession.Factory factory;

        @Override
        public void setSessionFactory(McpServerSession.Factory factory) {
            this.factory = factory;
        }

        @Override
        public Mono<Void> notifyClients(String method, Object params) {
            return Mono.fromRunnable(() -> sessions.values().forEach(s -> s.session.sendNotification(method, params).block()));
        }

        @Override
        public Mono<Void> closeGracefully() {
            return Mono.fromRunnable(() -> sessions.values().forEach(Session::end));
        }

        void sse(HttpExchange ex) throws IOException {
            String key = Settings.get("mcp.key");
            if (key != null && !key.isEmpty() && !key.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                byte[] body = "unauthorized".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(401, body.length);
                ex.getResponseBody().write(body);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            String id = UUID.randomUUID().toString();
            Session s = new Session(id, ex.getResponseBody(), this);
            s.session = factory.create(s);
            sessions.put(id, s);
            try {
                s.write("endpoint", "/mcp/message?sessionId=" + id);
                s.closed.await(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                sessions.remove(id);
                ex.close();
            }
        }

        void message(HttpExchange ex) throws IOException {
            String query = ex.getRequestURI().getQuery();
            String id = query == null ? null : query.replaceFirst(".*sessionId=([^&]*).*", "$1");
            Session s = id == null ? null : sessions.get(id);
            if (s == null || !"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                McpSchema.JSONRPCMessage msg = McpSchema.deserializeJsonRpcMessage(mapper, body);
                ex.sendResponseHeaders(202, -1);
                ex.close();
                s.session.handle(msg).subscribe();
            } catch (IOException | IllegalArgumentException e) {
                ex.sendResponseHeaders(400, -1);
                ex.close();
            }
        }
    }

    private static final class Session implements McpServerTransport {
        private final String id;
        private final OutputStream out;
        private final Provider provider;
        private final CountDownLatch closed = new CountDownLatch(1);
        private McpServerSession session;

        Session(String id, OutputStream out, Provider provider) {
            this.id = id;
            this.out = out;
            this.provider = provider;
        }

        synchronized void write(String event, String data) {
            try {
                out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                end();
            }
        }

        void end() {
            provider.sessions.remove(id);
            closed.countDown();
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
            return Mono.fromRunnable(() -> {
                try {
                    write("message", provider.mapper.writeValueAsString(message));
                } catch (IOException e) {
                    end();
                }
            });
        }

        @Override
        public <T> T unmarshalFrom(Object data, TypeReference<T> typeRef) {
            return provider.mapper.convertValue(data, typeRef);
        }

        @Override
        public Mono<Void> closeGracefully() {
            return Mono.fromRunnable(this::end);
        }
    }
}
