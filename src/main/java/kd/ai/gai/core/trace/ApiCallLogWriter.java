package kd.ai.gai.core.trace;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.trace.constant.Constant.StepType;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the API-call log that the API monitor reads: each call a tool makes is a gai_api_detail
 * row (its API, cost in ms, error code "0" when it succeeded, chat session) of the API it called
 * (gai_api_info, added on its first call), and a tool step of the trace the thread works for.
 */
public final class ApiCallLogWriter {
    private static final Log log = LogFactory.getLog(ApiCallLogWriter.class);

    private ApiCallLogWriter() {
    }

    /**
     * Logs a finished call begun at beginMillis and hands its result back.
     *
     * @param number the API's key (the operation or tool it ran)
     * @param path   where it was called (URL, server, class)
     */
    public static BaseResult record(String number, String name, String path, Object input, long beginMillis,
                                    BaseResult result) {
        long cost = System.currentTimeMillis() - beginMillis;
        String errcode = errorCode(result);
        TraceLogWriter trace = TraceLogWriter.current();
        try {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("gai_api_detail");
            detail.set("billno", "API" + ID.genLongId());
            detail.set("apiinfo", api(number, name, path));
            detail.set("errcode", errcode);
            detail.set("cost", cost);
            detail.set("chatsessionid", trace == null ? null : trace.getChatSessionId());
            detail.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{detail});
        } catch (RuntimeException e) {
            log.warn("call of API {} not logged: {}", number, e.getMessage());
        }
        JSONObject node = TraceLogWriter.node();
        if (trace != null) {
            trace.step(StepType.TOOL, input).metadata("toolName", name)
                    .metadata("flowId", node == null ? null : node.get("flowId"))
                    .metadata("parentLogId", node == null ? null : node.get("logId"))
                    .end(result == null ? null : result.getStatus() ? result.getData() : result.getMessage(), 0, errcode);
        }
        return result;
    }

    /** "0" for success, else the HTTP status the call got, else "1". */
    private static String errorCode(BaseResult result) {
        if (result != null && result.getStatus()) {
            return "0";
        }
        Object data = result == null ? null : result.getData();
        Object status = data instanceof JSONObject ? ((JSONObject) data).get("statusCode") : null;
        return status == null ? "1" : String.valueOf(status);
    }

    private static synchronized DynamicObject api(String number, String name, String path) {
        DynamicObject api = BusinessDataServiceHelper.loadSingle("gai_api_info", "id,number,name,path,status,enable",
                new QFilter[]{new QFilter("number", "=", number)});
        if (api == null) {
            api = BusinessDataServiceHelper.newDynamicObject("gai_api_info");
            api.set("number", number);
            api.set("name", name);
            api.set("path", path);
            api.set("status", "C");
            api.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[]{api});
        }
        return api;
    }
}
