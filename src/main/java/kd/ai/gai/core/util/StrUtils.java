package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * String helpers.
 */
public final class StrUtils {
    private StrUtils() {
    }

    /** Whether a text is a JSON object. */
    public static boolean isValidJSONObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            return JSON.parse(text) instanceof JSONObject;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether a text is JSON: an object or an array. */
    public static boolean isValidJson(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            Object parsed = JSON.parse(text);
            return parsed instanceof JSONObject || parsed instanceof com.alibaba.fastjson.JSONArray;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A script result as text: "" for null, JSON for objects and arrays, integral numbers without
     * a fraction, anything else by its own text.
     */
    public static String getEvalResult(Object result) {
        if (result == null) {
            return "";
        }
        if (result instanceof String) {
            return (String) result;
        }
        if (result instanceof java.util.Map || result instanceof java.util.Collection) {
            return JSON.toJSONString(result);
        }
        if (result instanceof Double || result instanceof Float) {
            double d = ((Number) result).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
        }
        return String.valueOf(result);
    }

    public static String longAsString(long value) {
        return String.valueOf(value);
    }
}
