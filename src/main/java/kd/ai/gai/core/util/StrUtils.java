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

    public static String longAsString(long value) {
        return String.valueOf(value);
    }
}
