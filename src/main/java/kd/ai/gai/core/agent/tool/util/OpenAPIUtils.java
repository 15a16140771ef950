/*
 * Turns tool API descriptions into OperationParam records and checks tool URLs. For third-party
 * tools an OpenAPI 3 document is read into the models, and each path's operations are flattened,
 * with $ref references replaced from the components, into name-to-schema JSON for inputs and
 * outputs. For RESTful tools the matching apiList entries are copied by operationId.
 * containsInternalIP resolves a URL's host and tests each address it gets.
 */
package kd.ai.gai.core.agent.tool.util;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;

import org.apache.commons.lang3.StringUtils;

/**
 * Reading the APIs of a tool: OpenAPI 3 documents of third-party tools, the API list of RESTful
 * tools, and the address check that keeps tools off internal networks.
 *
 * <p>An operation's parameters are kept as a JSON object of parameter name to schema
 * ({@code type}, {@code description}, {@code items}, {@code properties}, ...) plus
 * {@code paramWay}: where the value goes in the request ({@code query}, {@code path},
 * {@code header} or {@code body}).
 */
public final class OpenAPIUtils {

    /**
     * Only references into the same document's components are followed; resolve splits the rest
     * into group and name.
     */
    private static final String REF_PREFIX = "#/components/";

    private OpenAPIUtils() {
    }

    /**
     * Whether the URL's host is a loopback, private, link-local or unspecified address, or a name
     * that resolves to one. A URL without a host counts as internal; a name that does not resolve
     * does not.
     */
    public static boolean containsInternalIP(String url) {
        // A blank URL returns false, unlike a URL with no host below, which returns true.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String host;
        try {
            String text = url.trim();
            host = URI.create(text.contains("://") ? text : "http://" + text).getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (StringUtils.isBlank(host)) {
            return true;
        }
        // getHost keeps the brackets of an IPv6 literal; [::1] becomes ::1 before the name checks
        // and the lookup.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if ("localhost".equalsIgnoreCase(host) || host.toLowerCase(Locale.ROOT).endsWith(".localhost")) {
            return true;
        }
        try {
            // Every resolved address is tested, so a name with one public and one private record
            // is internal; an unresolvable name returns false.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (isInternal(address)) {
                    return true;
                }
            }
        } catch (UnknownHostException | SecurityException e) {
            return false;
        }
        return false;
    }

    private static boolean isInternal(InetAddress address) {
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
            || address.isAnyLocalAddress()) {
            return true;
        }
        byte[] bytes = address.getAddress();
        // IPv6 unique local addresses (fc00::/7) and the IPv4 shared range 100.64.0.0/10.
        if (bytes.length == 16) {
            return (bytes[0] & 0xFE) == 0xFC;
        }
        return (bytes[0] & 0xFF) == 100 && (bytes[1] & 0xC0) == 64;
    }

    /**
     * Reads an OpenAPI 3 document given as JSON text.
     */
    public static OpenAPI parserSwaggerConfig(String swaggerSchema) {
        return parserSwaggerConfig(JSON.parseObject(swaggerSchema, Feature.OrderedField));
    }

    /**
     * Reads an OpenAPI 3 document, keeping the order of its paths.
     */
    public static OpenAPI parserSwaggerConfig(JSONObject swagger) {
        // Writing out and reading back ordered also makes a copy; the order kept is the one
        // toJSONString writes, so document order survives only if the given object was ordered, as
        // the String overload's is.
        JSONObject ordered = JSON.parseObject(swagger.toJSONString(), Feature.OrderedField);
        return ordered.toJavaObject(OpenAPI.class);
    }

    /**
     * The operations of a document by operationId, in document order; an operation without an id
     * gets {@code method_path}.
     */
    public static Map<String, OperationParam> parseOperationParam(OpenAPI openAPI) {
        Map<String, OperationParam> result = new LinkedHashMap<>();
        if (openAPI == null || openAPI.getPaths() == null) {
            return result;
        }
        // Back in JSON, the groups sit under their field names, which resolve looks up by the word
        // after #/components/; with no components every $ref stays unresolved.
        JSONObject components = openAPI.getComponents() == null ? new JSONObject()
            : (JSONObject) JSON.toJSON(openAPI.getComponents());
        for (Map.Entry<String, Path> entry : openAPI.getPaths().entrySet()) {
            Path path = entry.getValue();
            if (path == null) {
                continue;
            }
            // When two operations share an id, the later one's value replaces the earlier in the
            // result, at the earlier position.
            addOperation(result, entry.getKey(), "get", path.getGet(), components);
            addOperation(result, entry.getKey(), "post", path.getPost(), components);
            addOperation(result, entry.getKey(), "put", path.getPut(), components);
            addOperation(result, entry.getKey(), "delete", path.getDelete(), components);
        }
        return result;
    }

    private static void addOperation(Map<String, OperationParam> result, String location, String method,
                                     Operation operation, JSONObject components) {
        if (operation == null) {
            return;
        }
        OperationParam param = new OperationParam();
        // Without an id, runs of characters other than letters and digits become _: get on
        // /pets/{petId} gives get_pets_petId_.
        String operationId = StringUtils.isNotBlank(operation.getOperationId()) ? operation.getOperationId()
            : method + location.replaceAll("[^A-Za-z0-9]+", "_");
        param.setOperationId(operationId);
        param.setSummary(StringUtils.defaultIfBlank(operation.getSummary(), operation.getDescription()));
        param.setMethod(method);
        param.setLocation(location);

        // Ordered, so inputs keep document order: parameters first, then body properties.
        JSONObject inputs = new JSONObject(true);
        JSONArray parameters = operation.getParameters();
        if (parameters != null) {
            for (int i = 0; i < parameters.size(); i++) {
                // resolve returns a copy, so the puts below never change the components.
                JSONObject parameter = resolve(parameters.getJSONObject(i), components);
                // A parameter without a schema still gets an entry holding only its description,
                // required flag and paramWay.
                JSONObject schema = parameter.getJSONObject("schema") == null ? new JSONObject(true)
                    : resolveSchema(parameter.getJSONObject("schema"), components);
                if (parameter.containsKey("description")) {
                    schema.put("description", parameter.getString("description"));
                }
                if (parameter.getBooleanValue("required")) {
                    schema.put("required", true);
                }
                schema.put("paramWay", parameter.getString("in"));
                // Keyed by name, so a later parameter or body property with the same name replaces
                // an earlier one.
                inputs.put(parameter.getString("name"), schema);
            }
        }
        JSONObject body = operation.getRequestBody() == null ? null : resolve(operation.getRequestBody(), components);
        if (body != null && body.getJSONObject("content") != null) {
            JSONObject content = body.getJSONObject("content");
            // The first media type listed is the content type; an empty content gives
            // application/json and, finding no schema, adds no inputs.
            String contentType = content.keySet().stream().findFirst().orElse("application/json");
            param.setContentType(contentType);
            JSONObject schema = content.getJSONObject(contentType) == null ? null
                : content.getJSONObject(contentType).getJSONObject("schema");
            if (schema != null) {
                schema = resolveSchema(schema, components);
                JSONObject properties = schema.getJSONObject("properties");
                JSONArray required = schema.getJSONArray("required");
                // An object body is flattened: with properties {name} and required [name], input
                // name gets paramWay body and required true; any other schema, such as an array,
                // becomes one input named body.
                if (properties != null) {
                    for (String name : properties.keySet()) {
                        JSONObject property = properties.getJSONObject(name);
                        property.put("paramWay", "body");
                        if (required != null && required.contains(name)) {
                            property.put("required", true);
                        }
                        inputs.put(name, property);
                    }
                } else {
                    schema.put("paramWay", "body");
                    inputs.put("body", schema);
                }
            }
        }
        param.setInputParamsJson(inputs.toJSONString());

        JSONObject outputs = new JSONObject(true);
        JSONObject responses = operation.getResponses();
        // Other codes, such as 204 or only default, leave the outputs as {}.
        JSONObject ok = responses == null ? null : responses.getJSONObject("200");
        if (ok == null && responses != null) {
            ok = responses.getJSONObject("201");
        }
        if (ok != null) {
            ok = resolve(ok, components);
            JSONObject content = ok.getJSONObject("content");
            if (content != null && !content.isEmpty()) {
                JSONObject media = content.getJSONObject(content.keySet().iterator().next());
                JSONObject schema = media == null ? null : media.getJSONObject("schema");
                if (schema != null) {
                    schema = resolveSchema(schema, components);
                    // Object results spread their properties as outputs; any other schema is kept
                    // whole under result.
                    if (schema.getJSONObject("properties") != null) {
                        outputs.putAll(schema.getJSONObject("properties"));
                    } else {
                        outputs.put("result", schema);
                    }
                }
            }
        }
        param.setOutputParamsJson(outputs.toJSONString());
        result.put(operationId, param);
    }

    /**
     * Replaces a {@code $ref} object by the component it names.
     */
    private static JSONObject resolve(JSONObject node, JSONObject components) {
        JSONObject current = node;
        int guard = 0;
        // Follows a chain of references until a node without $ref; the guard allows at most 16
        // hops, so a cycle such as A to B to A ends still holding a $ref.
        while (current != null && current.containsKey("$ref") && guard++ < 16) {
            String ref = current.getString("$ref");
            // A reference outside the components, such as one to another file, is left in place.
            if (!ref.startsWith(REF_PREFIX)) {
                break;
            }
            // The limit 2 keeps the rest whole: schemas/Pet gives group schemas and name Pet.
            String[] parts = ref.substring(REF_PREFIX.length()).split("/", 2);
            JSONObject group = components.getJSONObject(parts[0]);
            JSONObject target = group == null || parts.length < 2 ? null : group.getJSONObject(parts[1]);
            // A missing group or name stops the loop and returns the $ref node itself.
            if (target == null) {
                break;
            }
            current = target;
        }
        // The text round trip returns a deep ordered copy, so callers may edit it; null gives an
        // empty object.
        return current == null ? new JSONObject(true) : (JSONObject) JSON.parseObject(current.toJSONString(), Feature.OrderedField);
    }

    /**
     * A copy of a schema with the references of it, its properties and its items replaced.
     */
    private static JSONObject resolveSchema(JSONObject schema, JSONObject components) {
        return resolveSchema(schema, components, 0);
    }

    private static JSONObject resolveSchema(JSONObject schema, JSONObject components, int depth) {
        JSONObject resolved = resolve(schema, components);
        // Nodes down to depth 9 are resolved and their children left as they are, which ends a
        // self-referencing schema such as a tree node whose items point back to it.
        if (depth > 8) {
            return resolved;
        }
        JSONObject properties = resolved.getJSONObject("properties");
        if (properties != null) {
            JSONObject copy = new JSONObject(true);
            for (String name : properties.keySet()) {
                copy.put(name, resolveSchema(properties.getJSONObject(name), components, depth + 1));
            }
            resolved.put("properties", copy);
        }
        // Only properties and items are descended into; references under other keywords stay as
        // they are.
        if (resolved.getJSONObject("items") != null) {
            resolved.put("items", resolveSchema(resolved.getJSONObject("items"), components, depth + 1));
        }
        return resolved;
    }

    /**
     * The operation of a RESTful tool's configuration, given as JSON text.
     */
    public static OperationParam parserSingleRestfulOperationParam(String config, String operationId) {
        return parserSingleRestfulOperationParam(JSON.parseObject(config, Feature.OrderedField), operationId);
    }

    /**
     * The operation of a RESTful tool's configuration: the {@code apiList} entry with that
     * operationId, or null when there is none.
     */
    public static OperationParam parserSingleRestfulOperationParam(JSONObject config, String operationId) {
        JSONArray apiList = config == null ? null : config.getJSONArray("apiList");
        if (apiList == null) {
            return null;
        }
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject api = apiList.getJSONObject(i);
            // The first entry with that id wins; StringUtils.equals is null-safe, so a null id
            // matches the first entry that has none.
            if (api != null && StringUtils.equals(api.getString("operationId"), operationId)) {
                return toOperationParam(api);
            }
        }
        return null;
    }

    /**
     * The operations of a RESTful tool's configuration with the given ids, by operationId.
     */
    public static Map<String, OperationParam> parserRestfulOperationParam(String config, String[] operationIds) {
        Map<String, OperationParam> result = new LinkedHashMap<>();
        // Parsed once and shared by all lookups.
        JSONObject configJo = JSON.parseObject(config, Feature.OrderedField);
        for (String operationId : operationIds) {
            OperationParam param = parserSingleRestfulOperationParam(configJo, operationId);
            // Ids with no entry are skipped; the result follows the order of operationIds, and a
            // repeated id keeps one entry.
            if (param != null) {
                result.put(operationId, param);
            }
        }
        return result;
    }

    private static OperationParam toOperationParam(JSONObject api) {
        OperationParam param = new OperationParam();
        param.setOperationId(api.getString("operationId"));
        param.setSummary(StringUtils.defaultIfBlank(api.getString("description"), api.getString("name")));
        // A missing method defaults to get, and POST becomes post, matching the lower-case methods
        // taken from OpenAPI documents.
        param.setMethod(StringUtils.lowerCase(StringUtils.defaultIfBlank(api.getString("method"), "get")));
        param.setLocation(api.getString("location"));
        param.setContentType(StringUtils.defaultIfBlank(api.getString("contentType"), "application/json"));
        Object inputs = api.get("inputParams");
        // Parameters are written back as JSON text in whatever shape the configuration holds, with
        // {} when absent.
        param.setInputParamsJson(inputs == null ? "{}" : JSON.toJSONString(inputs));
        Object outputs = api.get("outputParams");
        param.setOutputParamsJson(outputs == null ? "{}" : JSON.toJSONString(outputs));
        return param;
    }
}
