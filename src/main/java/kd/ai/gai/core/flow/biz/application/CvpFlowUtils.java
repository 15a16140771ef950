package kd.ai.gai.core.flow.biz.application;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The field trees of the vision app's recognition templates and business objects: an object of
 * fields, each {@code {dataType: "common", type, keyName}} or, for a table,
 * {@code {dataType: "entry", keyName, value: [a row of fields]}}, possibly wrapped in
 * {@code {"data": fields}}. Types are string, integer, float, boolean and date.
 */
public final class CvpFlowUtils {
    private static final Pattern DATE = Pattern.compile("(\\d{4})\\D{1,2}(\\d{1,2})\\D{1,2}(\\d{1,2})\\D*");

    private CvpFlowUtils() {
    }

    /**
     * Puts into each field of the tree, as its {@code value}, the extracted value of its key (or
     * of its keyName), converted to the field's type; a table's {@code value} becomes one filled
     * row per extracted row. Fields nothing was extracted for keep what they hold. A null tree is
     * left alone.
     */
    public static void fillData(JSONObject treeNode, Map<?, ?> extractMap) {
        if (treeNode == null || extractMap == null) {
            return;
        }
        JSONObject fields = fields(treeNode);
        for (String key : fields.keySet()) {
            Object f = fields.get(key);
            if (!(f instanceof JSONObject)) {
                continue;
            }
            JSONObject field = (JSONObject) f;
            Object extracted = extracted(extractMap, key, field.getString("keyName"));
            if (extracted == null) {
                continue;
            }
            if ("entry".equals(field.getString("dataType"))) {
                JSONArray template = field.getJSONArray("value");
                if (!(extracted instanceof List) || template == null || template.isEmpty()) {
                    continue;
                }
                JSONArray rows = new JSONArray();
                for (Object r : (List<?>) extracted) {
                    JSONObject row = (JSONObject) template.getJSONObject(0).clone();
                    for (String k : row.keySet()) {
                        row.put(k, ((JSONObject) row.get(k)).clone());
                    }
                    if (r instanceof Map) {
                        fillData(row, (Map<?, ?>) r);
                    }
                    rows.add(row);
                }
                field.put("value", rows);
            } else {
                field.put("value", convert(field.getString("type"), extracted));
            }
        }
    }

    /** The fields of a tree, unwrapping {@code {"data": fields}}. */
    public static JSONObject fields(JSONObject tree) {
        Object data = tree.get("data");
        return tree.size() == 1 && data instanceof JSONObject ? (JSONObject) data : tree;
    }

    /** The recognised value of a key: the plain value or the {@code value} of a value object. */
    public static Object extracted(Map<?, ?> values, String key, String keyName) {
        Object v = values.get(key);
        if (v == null && keyName != null) {
            v = values.get(keyName);
        }
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("value")) {
            v = ((Map<?, ?>) v).get("value");
        }
        return v;
    }

    /**
     * A recognised value in a field type: integer as Long, float as BigDecimal, boolean as
     * Boolean, date as yyyy-MM-dd text, else text; a value that does not read as its type stays
     * text.
     */
    public static Object convert(String type, Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        String t = type == null ? "string" : type.toLowerCase(Locale.ROOT);
        try {
            switch (t) {
                case "integer":
                    return text.isEmpty() ? null : new BigDecimal(text.replace(",", "")).longValueExact();
                case "float":
                    return text.isEmpty() ? null : new BigDecimal(text.replace(",", "").replace("¥", "").replace("$", ""));
                case "boolean":
                    if ("true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text) || "是".equals(text)) {
                        return Boolean.TRUE;
                    }
                    if ("false".equalsIgnoreCase(text) || "0".equals(text) || "no".equalsIgnoreCase(text) || "否".equals(text)) {
                        return Boolean.FALSE;
                    }
                    return text;
                case "date":
                    Matcher m = DATE.matcher(text);
                    return m.matches() ? String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : text;
                default:
                    return value instanceof String ? value : text;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            return text;
        }
    }
}
