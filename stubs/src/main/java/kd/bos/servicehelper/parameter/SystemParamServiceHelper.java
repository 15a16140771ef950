// Stand-in for the host's app parameters: what the app's parameter form (metadata "appParam") saved, over it the settings "appparam.<appId>.<key>".
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /**
     * Unlike the host's parameter cache, this stub merges stored parameter-form rows, then system
     * properties under the prefix, which win.
     */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new HashMap<>();
        for (String id : Meta.allIds()) {
            Meta meta = Meta.get(id);
            if (param.getAppId().equals(meta.json.getString("appParam"))) {
                for (DynamicObject row : Store.get().loadAll(id)) {
                    meta.fields.keySet().forEach(k -> values.put(meta.keys.get(k), row.get(meta.keys.get(k))));
                }
            }
        }
        String prefix = "standin.appparam." + param.getAppId() + ".";
        System.getProperties().forEach((k, v) -> {
            if (k.toString().startsWith(prefix)) {
                values.put(k.toString().substring(prefix.length()), v);
            }
        });
        return values;
    }
}
