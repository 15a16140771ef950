// Stand-in for the host's serialization: JSON text, and DynamicObjects as Base64 of their JSON form.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** A DynamicObject as Base64 text: its entity and values, entries row by row, references by key. */
    public static String serializeToBase64(Object obj) {
        JSONObject json = new JSONObject();
        DynamicObject row = (DynamicObject) obj;
        json.put("entity", row.getDataEntityType().getName());
        json.put("values", values(row));
        return Base64.getEncoder().encodeToString(json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The DynamicObject that serializeToBase64 wrote, typed by its entity's metadata. */
    public static Object deSerializeFromBase64(String text) {
        JSONObject json = JSON.parseObject(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
        DynamicObject row = new DynamicObject(Store.get().type(json.getString("entity")));
        fill(row, json.getJSONObject("values"));
        return row;
    }

    private static Map<String, Object> values(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(values(r));
                }
                v = rows;
            }
            map.put(e.getKey(), v);
        }
        return map;
    }

    private static void fill(DynamicObject row, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicProperty p = row.getDynamicObjectType().getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof JSONArray && p != null && ("entry".equals(p.getKind()) || "mulbasedata".equals(p.getKind()))) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else {
                row.set(e.getKey(), v);
            }
        }
    }
}
