package kd.ai.gai.core.trace;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the call log (gai_log) for the chat's trace view.
 */
public final class MonitorServiceHelper {
    private static final String LOG_ENTITY = "gai_log";

    private MonitorServiceHelper() {
    }

    /**
     * One trace with its steps in order: {id, traceid, chatsessionid, createtime, steps[{stepid,
     * steptype, modelname, latency, totaltoken, errorcode, stepinput}]}; empty when there is no
     * such trace.
     */
    public static JSONObject queryTraceLogs(long traceId) {
        JSONObject trace = new JSONObject(true);
        DynamicObject row = traceId == 0L ? null : BusinessDataServiceHelper.loadSingle(traceId, LOG_ENTITY);
        if (row == null) {
            return trace;
        }
        trace.put("id", String.valueOf(row.getLong("id")));
        trace.put("traceid", row.getString("traceid"));
        trace.put("chatsessionid", row.getString("chatsessionid"));
        trace.put("createtime", row.getDate("createtime"));
        JSONArray steps = new JSONArray();
        for (DynamicObject step : row.getDynamicObjectCollection("entryentity")) {
            JSONObject s = new JSONObject(true);
            s.put("stepid", step.getString("stepid"));
            s.put("steptype", step.getString("steptype"));
            s.put("modelname", step.getString("modelname"));
            s.put("latency", step.get("latency"));
            s.put("totaltoken", step.get("totaltoken"));
            s.put("errorcode", step.getString("errorcode"));
            s.put("stepinput", step.getString("stepinput_tag"));
            steps.add(s);
        }
        trace.put("steps", steps);
        return trace;
    }
}
