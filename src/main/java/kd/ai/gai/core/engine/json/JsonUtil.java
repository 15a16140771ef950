package kd.ai.gai.core.engine.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.ai.gai.core.engine.flow.Flow;

/**
 * JSON of flows and their parts. Objects are written whole (a shared object is written again, not
 * as a reference) and read back with the order of maps kept; actions and parameter definitions
 * come back as their own subclasses. A flow is stored as the Base64 text of its UTF-8 JSON.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz, Feature.OrderedField);
    }

    public static String toBase64String(Flow flow) {
        return Base64.getEncoder().encodeToString(toJson(flow).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The flow stored as Base64 text; null for blank text.
     */
    public static Flow fromBase64String(String base64) {
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        byte[] json = Base64.getDecoder().decode(base64.trim());
        return fromJson(new String(json, StandardCharsets.UTF_8), Flow.class);
    }
}
