// Stand-in for the host's entity metadata cache: entity types and operations from the stand-in metadata.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.get().type(entityNumber);
    }

    /** The stand-in's metadata ids are the entity numbers. */
    public static MainEntityType getDataEntityTypeById(String entityId) {
        return getDataEntityType(entityId);
    }

    /** The operations of an entity, each as a map of "key", "type" and "name" (a LocaleString). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        Meta meta = Meta.get(entityNumber);
        Map<String, JSONObject> ops = new LinkedHashMap<>(meta.entityMeta().operations);
        ops.putAll(meta.operations);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : ops.entrySet()) {
            Map<String, Object> op = new LinkedHashMap<>();
            op.put("key", e.getKey());
            op.put("type", e.getValue().getString("type"));
            String name = e.getValue().getString("name");
            op.put("name", new LocaleString(name == null ? e.getKey() : name));
            result.add(op);
        }
        return result;
    }
}
