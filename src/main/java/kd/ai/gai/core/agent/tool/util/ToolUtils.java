package kd.ai.gai.core.agent.tool.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.agent.ToolAPIInfo;
import kd.ai.gai.core.domain.dto.agent.ToolParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The authentication kept apart from a tool's configuration, and the parameter lists of its APIs.
 *
 * <p>A tool's authentication ({@code authtype}, the section of its kind, headers, body parameters
 * and the custom action's configuration parameters) is stored as JSON in
 * {@code gai_tool_auth.auth_tag}, one record per tool ({@code toolid}).
 */
public final class ToolUtils {

    private static final String AUTH_ENTITY = "gai_tool_auth";

    /** The keys of a configuration that belong to authentication. */
    private static final String[] AUTH_KEYS = {
        "authtype", "serviceConfig", "oauthConfig", "cosmicAccessTokenConfig", "headerList", "bodyParamList"
    };

    private ToolUtils() {
    }

    /**
     * Stores the authentication of a tool: the keys of authObj replace those stored before.
     */
    public static void updateToolAuthInfo(DynamicObject tool, JSONObject authObj) {
        if (tool == null || authObj == null) {
            return;
        }
        long toolId = tool.getLong("id");
        DynamicObject authDo = loadAuth(toolId);
        JSONObject auth;
        if (authDo == null) {
            authDo = BusinessDataServiceHelper.newDynamicObject(AUTH_ENTITY);
            authDo.set("toolid", toolId);
            authDo.set("number", tool.getString("number") + "-auth");
            authDo.set("name", tool.getString("name") + "-auth");
            authDo.set("status", "C");
            authDo.set("enable", "1");
            auth = new JSONObject(true);
        } else {
            String tag = authDo.getString("auth_tag");
            auth = StringUtils.isBlank(tag) ? new JSONObject(true) : JSON.parseObject(tag, Feature.OrderedField);
        }
        auth.putAll(authObj);
        authDo.set("auth_tag", auth.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{authDo});
    }

    /**
     * Puts the stored authentication of an API tool (auth type, its section, headers and body
     * parameters) into its configuration. Nothing changes when none is stored.
     */
    public static void handlerOpenAPIAuthInfo(Object toolId, JSONObject config) {
        JSONObject auth = storedAuth(toolId);
        if (auth == null || config == null) {
            return;
        }
        for (String key : AUTH_KEYS) {
            if (auth.get(key) != null) {
                config.put(key, auth.get(key));
            }
        }
    }

    /**
     * Puts the stored values of a custom action's configuration parameters into its
     * configuration, by configName. Nothing changes when none is stored.
     */
    public static void handlerCosmicToolAuthInfo(Object toolId, JSONObject config) {
        JSONObject auth = storedAuth(toolId);
        if (auth == null || config == null || auth.getJSONArray("configParams") == null) {
            return;
        }
        JSONArray stored = auth.getJSONArray("configParams");
        JSONArray params = config.getJSONArray("configParams");
        if (params == null || params.isEmpty()) {
            config.put("configParams", stored);
            return;
        }
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (int i = 0; i < stored.size(); i++) {
            JSONObject param = stored.getJSONObject(i);
            byName.put(param.getString("configName"), param);
        }
        for (int i = 0; i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            JSONObject value = byName.get(param.getString("configName"));
            if (value != null) {
                param.put("configValue", value.get("configValue"));
            }
        }
    }

    private static JSONObject storedAuth(Object toolId) {
        if (toolId == null) {
            return null;
        }
        DynamicObject authDo = loadAuth(Long.parseLong(String.valueOf(toolId)));
        String tag = authDo == null ? null : authDo.getString("auth_tag");
        return StringUtils.isBlank(tag) ? null : JSON.parseObject(tag, Feature.OrderedField);
    }

    private static DynamicObject loadAuth(long toolId) {
        QFilter filter = new QFilter("toolid", "=", toolId);
        return BusinessDataServiceHelper.loadSingle(AUTH_ENTITY, "id,toolid,auth_tag,number,name,status,enable",
            new QFilter[]{filter});
    }

    /**
     * The input and output parameters of a tool's APIs: one entry for a custom action, one per
     * {@code apiList} item for the API kinds. Never null.
     */
    public static List<ToolAPIInfo> parserToolAPIList(String configTag, String toolType) {
        List<ToolAPIInfo> result = new ArrayList<>();
        if (StringUtils.isBlank(configTag)) {
            return result;
        }
        JSONObject config = JSON.parseObject(configTag, Feature.OrderedField);
        if (ToolConstant.ToolType.COSMIC_ACTION.getType().equalsIgnoreCase(toolType)) {
            ToolAPIInfo info = new ToolAPIInfo();
            info.setInputParams(fromParamArray(config.getJSONArray("inputParams")));
            info.setOutputParams(fromParamArray(config.getJSONArray("outputParams")));
            result.add(info);
            return result;
        }
        JSONArray apiList = config.getJSONArray("apiList");
        if (apiList == null) {
            return result;
        }
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject api = apiList.getJSONObject(i);
            ToolAPIInfo info = new ToolAPIInfo();
            info.setInputParams(fromSchemaMap(api.get("inputParams")));
            info.setOutputParams(fromSchemaMap(api.get("outputParams")));
            result.add(info);
        }
        return result;
    }

    /**
     * Parameters given as an array of {paramName, paramType, paramDesc[, items, properties]}.
     */
    private static List<ToolParam> fromParamArray(JSONArray params) {
        List<ToolParam> result = new ArrayList<>();
        if (params == null) {
            return result;
        }
        for (int i = 0; i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            ToolParam toolParam = new ToolParam(param.getString("paramName"), param.getString("paramType"),
                param.getString("paramDesc"));
            Object properties = param.get("properties");
            if (properties instanceof JSONArray) {
                toolParam.setSubParams(fromParamArray((JSONArray) properties));
            } else if (param.get("items") instanceof JSONObject
                && param.getJSONObject("items").get("properties") instanceof JSONArray) {
                toolParam.setSubParams(fromParamArray(param.getJSONObject("items").getJSONArray("properties")));
            }
            result.add(toolParam);
        }
        return result;
    }

    /**
     * Parameters given as a JSON object of name to schema (type, desc or description, items,
     * properties); the properties of an object, or of an array's items, become sub-parameters.
     * Also reads a properties list given as an array of schemas that carry their name.
     */
    private static List<ToolParam> fromSchemaMap(Object params) {
        List<ToolParam> result = new ArrayList<>();
        if (params instanceof String) {
            params = StringUtils.isBlank((String) params) ? null : JSON.parse((String) params, Feature.OrderedField);
        }
        if (params instanceof JSONArray) {
            JSONArray array = (JSONArray) params;
            for (int i = 0; i < array.size(); i++) {
                JSONObject schema = array.getJSONObject(i);
                result.add(toToolParam(StringUtils.defaultIfBlank(schema.getString("name"), schema.getString("paramName")), schema));
            }
            return result;
        }
        if (!(params instanceof JSONObject)) {
            return result;
        }
        JSONObject map = (JSONObject) params;
        for (String name : map.keySet()) {
            Object value = map.get(name);
            result.add(toToolParam(name, value instanceof JSONObject ? (JSONObject) value : new JSONObject()));
        }
        return result;
    }

    private static ToolParam toToolParam(String name, JSONObject schema) {
        String description = StringUtils.defaultIfBlank(schema.getString("desc"), schema.getString("description"));
        ToolParam param = new ToolParam(name, schema.getString("type"), description);
        Object properties = schema.get("properties");
        JSONObject items = schema.get("items") instanceof JSONObject ? schema.getJSONObject("items") : null;
        if (properties == null && items != null) {
            properties = items.get("properties");
        }
        if (properties != null) {
            List<ToolParam> subParams = fromSchemaMap(properties);
            param.setSubParams(subParams.isEmpty() ? null : subParams);
        }
        return param;
    }
}
