// Stand-in for the host's app parameters: the settings "appparam.<appId>.<key>".
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new HashMap<>();
        String prefix = "standin.appparam." + param.getAppId() + ".";
        System.getProperties().forEach((k, v) -> {
            if (k.toString().startsWith(prefix)) {
                values.put(k.toString().substring(prefix.length()), v);
            }
        });
        return values;
    }
}
