package kd.ai.gai.core.flow.vision;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.flow.biz.application.CvpFlowUtils;

/**
 * Turns the vision app's information-extraction result into typed values of the fields of a
 * field tree (see {@link CvpFlowUtils}).
 */
public class IeTransformServiceImpl {

    /**
     * The recognised values as {key: value}, typed by the field tree typeJson (a table as a list
     * of row maps); without a tree every value is taken as text. The result may be keyed by
     * template number ({@code {number: {"data": values}}}): then the values of templateNumber
     * are taken. Null when the result is blank, not a JSON object, or holds no values.
     */
    public Map<String, Object> transform(String ieResult, JSONObject typeJson, String templateNumber) {
        if (ieResult == null || ieResult.trim().isEmpty()) {
            return null;
        }
        JSONObject values;
        try {
            values = JSON.parseObject(ieResult);
        } catch (JSONException | ClassCastException e) {
            return null;
        }
        if (values == null) {
            return null;
        }
        if (templateNumber != null && values.get(templateNumber) instanceof JSONObject) {
            values = values.getJSONObject(templateNumber);
        }
        values = CvpFlowUtils.fields(values);
        if (values.isEmpty()) {
            return null;
        }
        if (typeJson == null) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : values.keySet()) {
                Object v = CvpFlowUtils.extracted(values, key, null);
                result.put(key, v instanceof JSONArray || v == null ? v : v.toString());
            }
            return result;
        }
        return typed(CvpFlowUtils.fields(typeJson), values);
    }

    private static Map<String, Object> typed(JSONObject fields, Map<?, ?> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : fields.keySet()) {
            if (!(fields.get(key) instanceof JSONObject)) {
                continue;
            }
            JSONObject field = fields.getJSONObject(key);
            Object v = CvpFlowUtils.extracted(values, key, field.getString("keyName"));
            if ("entry".equals(field.getString("dataType"))) {
                JSONArray template = field.getJSONArray("value");
                List<Map<String, Object>> rows = new ArrayList<>();
                if (v instanceof List && template != null && !template.isEmpty()) {
                    for (Object r : (List<?>) v) {
                        if (r instanceof Map) {
                            rows.add(typed(template.getJSONObject(0), (Map<?, ?>) r));
                        }
                    }
                }
                result.put(key, rows);
            } else {
                result.put(key, CvpFlowUtils.convert(field.getString("type"), v));
            }
        }
        return result;
    }
}
