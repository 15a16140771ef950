package kd.ai.gai.core.flow.param.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * Reads a JSON Schema (as tools describe their inputs and outputs) into a parameter definition.
 */
public final class JsonSchemaToParamDefinitionConverter {

    private JsonSchemaToParamDefinitionConverter() {
    }

    /**
     * The definition named name of the schema: "object" with its "properties" (those listed in
     * "required" marked as must), "array" with its "items" (an item named "item"; a string item
     * when none is given), and the basic types string, integer, number, boolean and date
     * formats. A missing or unknown type reads as an object when the schema has properties and as
     * a string otherwise. The "description" becomes the description.
     */
    public static ParamDefinition fromJsonSchema(JSONObject schema, String name) {
        String type = schema.getString("type");
        String text = type == null ? "" : type.toLowerCase(Locale.ROOT);
        ParamDefinition definition;
        if ("array".equals(text)) {
            Object items = schema.get("items");
            ParamDefinition item = items instanceof JSONObject
                    ? fromJsonSchema((JSONObject) items, "item") : new BasicParamDefinition("item", ParamType.STRING);
            definition = new ArrayParamDefinition(name, item);
        } else if ("object".equals(text) || text.isEmpty() && schema.get("properties") instanceof JSONObject) {
            ObjectParamDefinition object = new ObjectParamDefinition(name);
            JSONObject properties = schema.getJSONObject("properties");
            JSONArray required = schema.getJSONArray("required");
            if (properties != null) {
                for (Map.Entry<String, Object> entry : properties.entrySet()) {
                    if (entry.getValue() instanceof JSONObject) {
                        ParamDefinition property = fromJsonSchema((JSONObject) entry.getValue(), entry.getKey());
                        if (required != null && required.contains(entry.getKey())) {
                            Map<String, String> custom = new HashMap<>(1);
                            custom.put("isMust", "true");
                            property.setCustomProperties(custom);
                        }
                        object.addProperty(property);
                    }
                }
            }
            definition = object;
        } else {
            definition = new BasicParamDefinition(name, basicType(text, schema.getString("format")));
        }
        definition.setDescription(schema.getString("description"));
        return definition;
    }

    private static ParamType basicType(String type, String format) {
        switch (type) {
            case "integer":
                return ParamType.INTEGER;
            case "number":
                return ParamType.FLOAT;
            case "boolean":
                return ParamType.BOOLEAN;
            default:
                if ("date".equals(format) || "date-time".equals(format)) {
                    return ParamType.DATE;
                }
                return ParamType.convertStringToParamType(type);
        }
    }
}
