/*
 * Builds one HTTP request for a tool operation, sends it and wraps the answer in a BaseResult,
 * turning the expected failures into failed results instead of throwing. call passes the start
 * time and the result of send to ApiCallLogWriter.record with a label, a title and a URL for the
 * operation. send reads the operation's input schema through inputs, places each argument by its
 * paramWay, merges the tool's fixed headers and then lets ToolAuth add credentials before the URL
 * is put together. callOpenAPI turns an open-API row into an OperationParam plus a built
 * configuration with access-token authentication and goes through the same call path.
 * argumentTemplate reads the same input schema to offer an empty argument object.
 */
package kd.ai.gai.core.service.agent;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Calls one API operation of a RESTful or OpenAPI tool over HTTP, as an agent would: the
 * arguments go where each parameter's {@code paramWay} says (path, query, header or body), and the
 * tool's headers and its authentication (service key or token, see {@link ToolAuth}) are added.
 */
public final class ToolApiService {

    /**
     * One client is shared by every call; it connects within 10 seconds and follows redirects only
     * as Redirect.NORMAL allows, and the 30-second timeout of each request is set in send.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private ToolApiService() {
    }

    /**
     * A template of the operation's arguments: every input parameter with an empty value of its
     * type (its default when it has one).
     */
    public static JSONObject argumentTemplate(OperationParam operation) {
        // An ordered JSONObject keeps the parameters in the order of the schema.
        JSONObject template = new JSONObject(true);
        JSONObject inputs = inputs(operation);
        for (String name : inputs.keySet()) {
            JSONObject schema = inputs.getJSONObject(name);
            // A parameter without a schema object starts from "", which emptyValue(null) keeps as
            // "".
            Object value = schema == null ? "" : schema.get("default");
            // An empty-string default counts as missing, so an integer parameter whose default is
            // "" gets 0.
            if (value == null || "".equals(value)) {
                value = emptyValue(schema == null ? null : schema.getString("type"));
            }
            template.put(name, value);
        }
        return template;
    }

    private static Object emptyValue(String type) {
        // A null type becomes "", which matches no case below and gives "". Lower-casing lets
        // "ARRAY" and "Array<String>" reach the array case.
        String t = StringUtils.lowerCase(StringUtils.defaultString(type));
        if (t.startsWith("array")) {
            return new JSONArray();
        } else if (t.equals("object")) {
            return new JSONObject(true);
        } else if (t.equals("integer") || t.equals("number") || t.equals("float")) {
            return 0;
        } else if (t.equals("boolean")) {
            return false;
        }
        return "";
    }

    /**
     * Calls the operation with the arguments. The data of the result is {statusCode, body}, the
     * body parsed when it is JSON; the status is true for a 2xx answer.
     *
     * @param config  the tool's configuration: {@code url} for a RESTful tool, the first server of
     *                {@code swaggerSchema} for an OpenAPI tool, and its authentication
     * @param headers the tool's headers, each {key, value}
     */
    public static BaseResult call(OperationParam operation, JSONObject config, JSONArray headers, JSONObject arguments,
                                  String toolType) {
        // Taken before send, so the start handed to the log comes before any token fetch and the
        // HTTP exchange.
        long begin = System.currentTimeMillis();
        BaseResult result = send(operation, config, headers, arguments, toolType);
        // Without an operation there is nothing to label, so the failure from send is returned
        // without logging. Otherwise the label falls back from operationId to location, the title
        // from summary to operationId, and the logged URL is the base plus the unfilled location,
        // placeholders such as {id} included.
        return operation == null ? result : kd.ai.gai.core.trace.ApiCallLogWriter.record(StringUtils.defaultIfBlank(
            operation.getOperationId(), operation.getLocation()), StringUtils.defaultIfBlank(operation.getSummary(),
            operation.getOperationId()), baseUrl(config, toolType) + StringUtils.defaultString(operation.getLocation()), arguments, begin, result);
    }

    /**
     * Calls a platform open API (a row of openapi_apilist) through the host's open-API gateway at
     * the tenant's setting openapi.url, by its method and URL format, the arguments in the query
     * of a GET and the JSON body of a POST, with the host's access token for the current user
     * (from the gateway's token service, for the client of the settings openapi.client_id and
     * openapi.client_secret). The data of the result is {statusCode, body}.
     */
    public static BaseResult callOpenAPI(Object apiId, JSONObject arguments) {
        DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId, "openapi_apilist");
        // No row for the id gives a failed result before any settings are read.
        if (api == null) {
            return new BaseResult(false, "open API " + apiId + " not found", null);
        }
        RequestContext context = RequestContext.get();
        // When openapi.url is not set, the configuration's url stays null and baseUrl finds no
        // swaggerSchema either, so send fails with "URL is empty" before ToolAuth asks for a
        // token.
        String gateway = SystemPropertyUtils.getProptyByTenant("openapi.url", context.getTenantId());
        OperationParam operation = new OperationParam();
        operation.setOperationId(api.getString("number"));
        operation.setSummary(api.getString("discription"));
        // A httpmethod of "0" becomes GET; every other value, null included, becomes POST.
        operation.setMethod("0".equals(api.getString("httpmethod")) ? "get" : "post");
        operation.setLocation(api.getString("urlformat"));
        JSONObject token = new JSONObject(true);
        token.put("client_id", SystemPropertyUtils.getProptyByTenant("openapi.client_id", context.getTenantId()));
        token.put("client_secret", SystemPropertyUtils.getProptyByTenant("openapi.client_secret", context.getTenantId()));
        token.put("username", context.getUserName());
        token.put("accountId", context.getAccountId());
        // The trailing "/" is removed so that a gateway set as ".../" gives ".../token" and not
        // "...//token".
        token.put("token_url", StringUtils.removeEnd(StringUtils.defaultString(gateway).trim(), "/") + "/token");
        JSONObject config = new JSONObject(true);
        config.put("url", gateway);
        // This routes ToolAuth to its access-token branch, which posts the four fields of token to
        // token_url.
        config.put("authtype", AuthType.COSMIC_ACCESS_TOKEN.getType());
        config.put("cosmicAccessTokenConfig", token);
        // With this tool type, baseUrl uses the configuration's url unless it is blank.
        return call(operation, config, null, arguments, ToolConstant.ToolType.INTERNAL_MCP.getType());
    }

    private static BaseResult send(OperationParam operation, JSONObject config, JSONArray headers, JSONObject arguments,
                                   String toolType) {
        if (operation == null) {
            return new BaseResult(false, "operation is empty", null);
        }
        String base = baseUrl(config, toolType);
        if (StringUtils.isBlank(base)) {
            return new BaseResult(false, "URL is empty", null);
        }
        // Null arguments act as none, so an operation without parameters is still sent.
        JSONObject args = arguments == null ? new JSONObject() : arguments;
        JSONObject inputs = inputs(operation);
        String path = StringUtils.defaultString(operation.getLocation());
        StringBuilder query = new StringBuilder();
        Map<String, String> requestHeaders = new LinkedHashMap<>();
        JSONObject body = new JSONObject(true);
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            JSONObject schema = inputs.getJSONObject(arg.getKey());
            String way = schema == null ? null : schema.getString("paramWay");
            String method = StringUtils.lowerCase(operation.getMethod());
            if (way == null) {
                // Arguments the schema doesn't know, or that have no paramWay, go into the query
                // for GET and DELETE and into the body for every other method.
                way = "get".equals(method) || "delete".equals(method) ? "query" : "body";
            }
            // Path, query and header need text, so non-string values are written as JSON: 5
            // becomes "5" and a list becomes "[1,2]". The body keeps the raw value.
            String text = arg.getValue() instanceof String ? (String) arg.getValue() : JSON.toJSONString(arg.getValue());
            switch (way.toLowerCase(Locale.ROOT)) {
                case "path":
                    // URLEncoder writes a space as "+", which is turned into "%20" for the path,
                    // so "a b" becomes "a%20b"; a literal "+" was already encoded as "%2B".
                    // Placeholders with no matching argument stay in the path as they were.
                    path = path.replace("{" + arg.getKey() + "}", URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"));
                    break;
                case "query":
                    appendPair(query, arg.getKey(), text);
                    break;
                case "header":
                    requestHeaders.put(arg.getKey(), text);
                    break;
                // Any other paramWay, such as "form", also puts the argument into the body.
                default:
                    body.put(arg.getKey(), arg.getValue());
            }
        }
        // The fixed headers are put after the argument headers, so a fixed header wins over an
        // argument of the same name. Entries with a blank key are skipped.
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                JSONObject header = headers.getJSONObject(i);
                if (header != null && StringUtils.isNotBlank(header.getString("key"))) {
                    requestHeaders.put(header.getString("key"), StringUtils.defaultString(header.getString("value")));
                }
            }
        }
        // Query parameters from the authentication are gathered apart and appended after the
        // argument pairs.
        Map<String, String> authQuery = new LinkedHashMap<>();
        try {
            // Authentication headers are put last, so an Authorization header from ToolAuth
            // replaces one from the arguments or the fixed headers.
            ToolAuth.apply(config, requestHeaders, authQuery);
        } catch (IllegalStateException e) {
            return new BaseResult(false, e.getMessage(), null);
        }
        authQuery.forEach((k, v) -> appendPair(query, k, v));
        // The trailing "/" of the base is removed and a "/" is put before a relative path, so base
        // ".../api/" and path "users" give ".../api/users"; an empty path leaves the base as it
        // is.
        String url = StringUtils.removeEnd(base.trim(), "/") + (path.startsWith("/") || path.isEmpty() ? path : "/" + path)
            + (query.length() == 0 ? "" : "?" + query);
        String method = StringUtils.upperCase(StringUtils.defaultIfBlank(operation.getMethod(), "GET"));
        HttpRequest.Builder request;
        try {
            // URI.create rejects characters left unencoded in the URL, such as a space in the
            // location or the braces of a placeholder no argument filled.
            request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
        } catch (IllegalArgumentException e) {
            return new BaseResult(false, "bad URL: " + url, null);
        }
        requestHeaders.forEach(request::header);
        // && binds tighter than ||, so GET never has a body and DELETE has none only when no
        // argument went to the body. Every other method gets a body, which is "{}" when no
        // argument went there.
        if ("GET".equals(method) || "DELETE".equals(method) && body.isEmpty()) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            String contentType = StringUtils.defaultIfBlank(operation.getContentType(), "application/json");
            String payload;
            // A form content type, matched by substring, sends the body as key=value pairs encoded
            // like the query, and the header becomes the plain form type without any charset
            // suffix.
            if (contentType.contains("x-www-form-urlencoded")) {
                StringBuilder form = new StringBuilder();
                body.forEach((k, v) -> appendPair(form, k, v instanceof String ? (String) v : JSON.toJSONString(v)));
                payload = form.toString();
                contentType = "application/x-www-form-urlencoded";
            } else {
                payload = body.toJSONString();
            }
            // setHeader replaces any Content-Type that came from the arguments or the fixed
            // headers.
            request.setHeader("Content-Type", contentType);
            request.method(method, HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8));
        }
        try {
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JSONObject data = new JSONObject(true);
            data.put("statusCode", response.statusCode());
            Object answer;
            try {
                // OrderedField keeps the key order of the answer; a body that does not parse as
                // JSON is kept as a string.
                answer = JSON.parse(response.body(), Feature.OrderedField);
            } catch (RuntimeException e) {
                answer = response.body();
            }
            data.put("body", answer);
            // Only 2xx counts as success; for any other status the result fails with "HTTP <code>"
            // but still carries the data, so the caller can read the body.
            boolean ok = response.statusCode() / 100 == 2;
            return new BaseResult(ok, ok ? null : "HTTP " + response.statusCode(), data);
        } catch (IOException e) {
            return new BaseResult(false, StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()), null);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new BaseResult(false, "interrupted", null);
        }
    }

    private static void appendPair(StringBuilder to, String key, String value) {
        if (to.length() > 0) {
            to.append('&');
        }
        // Key and value are both form-encoded, so spaces become "+" in the query.
        to.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private static JSONObject inputs(OperationParam operation) {
        String json = operation == null ? null : operation.getInputParamsJson();
        // A blank schema gives an ordered empty object, so callers can look up and iterate it
        // without checking for null.
        JSONObject inputs = StringUtils.isBlank(json) ? null : JSON.parseObject(json, Feature.OrderedField);
        return inputs == null ? new JSONObject(true) : inputs;
    }

    private static String baseUrl(JSONObject config, String toolType) {
        if (config == null) {
            return null;
        }
        // For a THIRD_OPENAPI tool, or any tool whose url is blank, the first server of the
        // swagger schema wins, whether the schema is kept as an object or as JSON text. With
        // servers [{url: A}, {url: B}], A is used even when url is set.
        if (ToolConstant.ToolType.THIRD_OPENAPI.getType().equalsIgnoreCase(toolType) || StringUtils.isBlank(config.getString("url"))) {
            Object schema = config.get("swaggerSchema");
            JSONObject swagger = schema instanceof JSONObject ? (JSONObject) schema
                : schema instanceof String && StringUtils.isNotBlank((String) schema) ? JSON.parseObject((String) schema) : null;
            JSONArray servers = swagger == null ? null : swagger.getJSONArray("servers");
            if (servers != null && !servers.isEmpty()) {
                return servers.getJSONObject(0).getString("url");
            }
        }
        // Without a servers list this falls back to url, which may be null.
        return config.getString("url");
    }
}
