/*
 * Both public calls go through withClient, which turns a tool configuration into one short-lived
 * MCP session: it collects the configured headers, lets ToolAuth add headers and query pairs,
 * splits the URL into base and SSE endpoint, and runs a single request between initialize and a
 * graceful close. toolsList then converts the library's tool schemas, recursively, into the
 * kd.ai.mcp.spec types. callApi wraps callTool so that every call, successful or failing, is
 * written by ApiCallLogWriter. The singleton holds no per-call state, only a shared Jackson
 * mapper.
 */
package kd.ai.gai.core.service.agent;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;

import kd.ai.gai.core.domain.dto.agent.MCPTool;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.mcp.spec.McpSchema;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Talks to the MCP servers of MCP tools over HTTP with server-sent events: lists a server's tools
 * and calls one. Each request opens a session with the server named by the tool configuration's
 * {@code url}, sends the configuration's headers and authentication (see {@link ToolAuth}), and closes the
 * session again.
 */
public final class MCPService {

    private static final Log log = LogFactory.getLog(MCPService.class);

    private static final MCPService INSTANCE = new MCPService();

    /**
     * Bounds each request of a session, such as listTools or callTool; INIT_TIMEOUT bounds only
     * the initialize handshake.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private static final Duration INIT_TIMEOUT = Duration.ofSeconds(15);

    /**
     * Serializes the library's CallToolResult to JSON text that fastjson then reads back.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private MCPService() {
    }

    public static MCPService getService() {
        return INSTANCE;
    }

    /**
     * The tools the server of a tool configuration offers.
     *
     * @throws RuntimeException when the server cannot be reached or answers with an error
     */
    public McpSchema.ListToolsResult toolsList(String configJson) {
        // A null result or a null tool list yields an empty list rather than an error.
        io.modelcontextprotocol.spec.McpSchema.ListToolsResult result = withClient(configJson, McpSyncClient::listTools);
        List<McpSchema.Tool> tools = new ArrayList<>();
        if (result != null && result.tools() != null) {
            for (io.modelcontextprotocol.spec.McpSchema.Tool tool : result.tools()) {
                // Only name, description and input schema are carried over; the top-level schema
                // loses its description in toSchema.
                tools.add(new McpSchema.Tool(tool.name(), tool.description(), toSchema(tool.inputSchema())));
            }
        }
        return new McpSchema.ListToolsResult(tools);
    }

    /**
     * Calls one tool of the server: {@code toolParams.operationId} names it, and
     * {@code toolParams.parameters} are its arguments. The data of the result is the server's
     * answer as a JSON object {isError, content: [...]}.
     *
     * @throws RuntimeException when the server cannot be reached or answers with an error
     */
    public BaseResult callApi(String toolConfigJson, MCPTool mcpTool) {
        long begin = System.currentTimeMillis();
        // Read before the call so the log entry has a key even when the call fails; it is null
        // when there are no tool parameters.
        String operationId = mcpTool.getToolParams() == null ? null : mcpTool.getToolParams().getString("operationId");
        JSONObject config = JSON.parseObject(toolConfigJson);
        String url = config == null ? null : config.getString("url");
        // On failure a false result carrying the exception message is logged first, then the same
        // exception is rethrown to the caller.
        try {
            return kd.ai.gai.core.trace.ApiCallLogWriter.record(operationId, operationId, url, mcpTool.getToolParams(), begin,
                callTool(toolConfigJson, mcpTool));
        } catch (RuntimeException e) {
            kd.ai.gai.core.trace.ApiCallLogWriter.record(operationId, operationId, url, mcpTool.getToolParams(), begin,
                new BaseResult(false, e.getMessage(), null));
            throw e;
        }
    }

    private BaseResult callTool(String toolConfigJson, MCPTool mcpTool) {
        // Missing tool parameters act as an empty object, so the request goes out with a null tool
        // name and no arguments.
        JSONObject toolParams = mcpTool.getToolParams() == null ? new JSONObject() : mcpTool.getToolParams();
        String operationId = toolParams.getString("operationId");
        JSONObject parameters = toolParams.getJSONObject("parameters");
        // The arguments are copied into a new map, so the request never holds the caller's
        // JSONObject.
        Map<String, Object> arguments = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
        io.modelcontextprotocol.spec.McpSchema.CallToolResult result = withClient(toolConfigJson,
            client -> client.callTool(new io.modelcontextprotocol.spec.McpSchema.CallToolRequest(operationId, arguments)));
        JSONObject data;
        try {
            // OrderedField keeps the field order of the Jackson output; a null result serializes
            // to "null", which parses to null and is handled below.
            data = JSON.parseObject(mapper.writeValueAsString(result), Feature.OrderedField);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        if (data == null) {
            data = new JSONObject(true);
        }
        // An answer without isError counts as a success: for example {"content":[...]} gets
        // isError false and a true status.
        if (data.get("isError") == null) {
            data.put("isError", false);
        }
        log.info("MCP tool {} of tool {} called", operationId, mcpTool.getToolId());
        // A tool-side error comes back as status false with the full answer as data, not as an
        // exception.
        return new BaseResult(!data.getBooleanValue("isError"), null, data);
    }

    private <T> T withClient(String configJson, Function<McpSyncClient, T> call) {
        JSONObject config = JSON.parseObject(configJson);
        String url = config == null ? null : config.getString("url");
        // An empty or "null" configuration parses to null, so it also ends here.
        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException("MCP Server URL is empty");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        JSONArray headerList = config.getJSONArray("headerList");
        if (headerList != null) {
            for (int i = 0; i < headerList.size(); i++) {
                JSONObject header = headerList.getJSONObject(i);
                // Headers with a blank key are skipped; a missing value is sent as an empty
                // string.
                if (header != null && StringUtils.isNotBlank(header.getString("key"))) {
                    headers.put(header.getString("key"), StringUtils.defaultString(header.getString("value")));
                }
            }
        }
        URI uri = URI.create(url.trim());
        String base = uri.getScheme() + "://" + uri.getRawAuthority();
        String endpoint = StringUtils.defaultIfBlank(uri.getRawPath(), "/sse");
        String query = uri.getRawQuery();
        Map<String, String> authQuery = new LinkedHashMap<>();
        // Each pair left in authQuery is URL-encoded in UTF-8 and appended to any query the URL
        // already had, joined by "&".
        ToolAuth.apply(config, headers, authQuery);
        for (Map.Entry<String, String> p : authQuery.entrySet()) {
            String pair = URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8);
            query = StringUtils.isBlank(query) ? pair : query + "&" + pair;
        }
        if (StringUtils.isNotBlank(query)) {
            endpoint = endpoint + "?" + query;
        }
        // The collected headers, including those ToolAuth added, are set on every HTTP request of
        // the session.
        HttpClientSseClientTransport transport = HttpClientSseClientTransport.builder(base)
            .sseEndpoint(endpoint)
            .customizeRequest(request -> headers.forEach(request::header))
            .build();
        McpSyncClient client = McpClient.sync(transport)
            .requestTimeout(REQUEST_TIMEOUT)
            .initializationTimeout(INIT_TIMEOUT)
            .clientInfo(new io.modelcontextprotocol.spec.McpSchema.Implementation("gai-mcp-client", "1.0"))
            .build();
        try {
            // The handshake must come before any request; if it throws, the finally block still
            // closes the session.
            client.initialize();
            return call.apply(client);
        } finally {
            try {
                // A failed close is only logged, so it can neither replace the call's result nor
                // hide the call's own exception.
                client.closeGracefully();
            } catch (RuntimeException e) {
                log.warn("closing MCP session failed: " + e.getMessage());
            }
        }
    }

    private McpSchema.JsonSchema toSchema(io.modelcontextprotocol.spec.McpSchema.JsonSchema schema) {
        // A tool without an input schema is described as an object with no properties.
        if (schema == null) {
            return new McpSchema.JsonSchema("object", null, new LinkedHashMap<>(), null);
        }
        return new McpSchema.JsonSchema(schema.type(), null, toProperties(schema.properties()), null);
    }

    /**
     * Nested schemas arrive as raw maps. Anything else becomes an all-null schema, and items
     * recurse: {"type":"array","items":{"type":"string"}} gives type "array" with an items schema
     * of type "string".
     */
    private McpSchema.JsonSchema toSchema(Object node) {
        if (!(node instanceof Map)) {
            return new McpSchema.JsonSchema(null, null, null, null);
        }
        Map<?, ?> map = (Map<?, ?>) node;
        Object type = map.get("type");
        Object description = map.get("description");
        Object properties = map.get("properties");
        Object items = map.get("items");
        return new McpSchema.JsonSchema(type == null ? null : String.valueOf(type),
            description == null ? null : String.valueOf(description),
            properties instanceof Map ? toProperties(castMap(properties)) : null,
            items == null ? null : toSchema(items));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }

    private Map<String, McpSchema.JsonSchema> toProperties(Map<String, Object> properties) {
        // A null map stays null, keeping "no properties" distinct from an empty map; otherwise the
        // key order is kept.
        if (properties == null) {
            return null;
        }
        Map<String, McpSchema.JsonSchema> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            result.put(entry.getKey(), toSchema(entry.getValue()));
        }
        return result;
    }
}
