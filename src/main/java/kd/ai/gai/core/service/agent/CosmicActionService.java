package kd.ai.gai.core.service.agent;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the custom action of a tool: the class {@code serviceName} of the app {@code appId} (its
 * number; the platform's own when blank) runs {@code action} through the app's GPT service.
 */
public final class CosmicActionService {

    private static final Log log = LogFactory.getLog(CosmicActionService.class);

    private CosmicActionService() {
    }

    /**
     * Runs the action with the input values ({paramName, paramValue}) and the configuration
     * values ({configName, configValue}) as its text parameters.
     *
     * @param outputParams the parameters the action is expected to answer, each {paramName}
     * @param context      the chat the call belongs to, or null outside a chat
     * @param skillId      the skill of the call in that chat, 0 outside a chat
     * @param runId        the run of the call in that chat, 0 outside a chat
     * @return status true with the action's answer as data (the expected outputs first), or
     *         status false with the reason
     */
    public static BaseResult call(JSONObject config, JSONArray inputs, JSONArray outputParams, JSONArray configParams,
                                  Context context, long skillId, long runId) {
        long begin = System.currentTimeMillis();
        BaseResult result = invoke(config, inputs, outputParams, configParams, context, skillId, runId);
        String key = config == null ? null : config.getString("serviceName") + "." + config.getString("action");
        return key == null ? result : kd.ai.gai.core.trace.ApiCallLogWriter.record(key, key, config.getString("serviceName"),
            inputs, begin, result);
    }

    private static BaseResult invoke(JSONObject config, JSONArray inputs, JSONArray outputParams, JSONArray configParams,
                                     Context context, long skillId, long runId) {
        String className = config == null ? null : config.getString("serviceName");
        String action = config == null ? null : config.getString("action");
        if (StringUtils.isBlank(className)) {
            return new BaseResult(false, "serviceName is empty", null);
        }
        Map<String, String> params = new LinkedHashMap<>();
        putAll(params, configParams, "configName", "configValue");
        putAll(params, inputs, "paramName", "paramValue");
        String app = StringUtils.defaultIfBlank(config.getString("appId"), "bos");
        try {
            Object answer = DispatchServiceHelper.invokeBOSService(app, "IGPTService", "invokeAction",
                new Object[]{className, action, params});
            Map<String, Object> data = new LinkedHashMap<>();
            Map<?, ?> result = answer instanceof Map ? (Map<?, ?>) answer : null;
            if (outputParams != null && result != null) {
                for (int i = 0; i < outputParams.size(); i++) {
                    String name = outputParams.getJSONObject(i).getString("paramName");
                    if (name != null && result.containsKey(name)) {
                        data.put(name, result.get(name));
                    }
                }
            }
            if (result != null) {
                for (Map.Entry<?, ?> entry : result.entrySet()) {
                    data.putIfAbsent(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return new BaseResult(true, null, data);
        } catch (RuntimeException e) {
            log.error("custom action {}.{} failed (chat {}, skill {}, run {})", className, action,
                context == null ? null : context.getChatSessionId(), skillId, runId, e);
            return new BaseResult(false, StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()), null);
        }
    }

    private static void putAll(Map<String, String> params, JSONArray rows, String nameKey, String valueKey) {
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row != null && StringUtils.isNotBlank(row.getString(nameKey))) {
                params.put(row.getString(nameKey), row.getString(valueKey));
            }
        }
    }
}
