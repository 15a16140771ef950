package kd.ai.gai.core.trace.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.trace.constant.Constant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the call log (gai_log): one header row per trace (a question and its answer) with its
 * steps in the entry entryentity; the traces of one chat session share a sessionid.
 */
public final class SessionLogUtil {
    private static final String LOG_ENTITY = "gai_log";
    private static final String STEPS = "entryentity";
    private static final String[] INPUT_KEYS = {"input", "userInput", "question", "query"};

    private SessionLogUtil() {
    }

    /** The sessionid of the log rows of a chat session, or null when it has none. */
    public static Long querySessionIdByChatSessionId(String chatSessionId) {
        if (StringUtils.isEmpty(chatSessionId)) {
            return null;
        }
        DynamicObject row = queryTraceDetail(new QFilter[]{new QFilter("chatsessionid", "=", chatSessionId)});
        return row == null ? null : row.getLong("sessionid");
    }

    /** The first trace row (with its steps) that matches the filters, or null. */
    public static DynamicObject queryTraceDetail(QFilter[] filters) {
        DynamicObject[] rows = querySessionTraces(filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The trace rows that match the filters, with their steps, oldest first. */
    public static DynamicObject[] querySessionTraces(QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(LOG_ENTITY, null, filters, "createtime,id");
        return rows == null ? new DynamicObject[0] : rows;
    }

    /**
     * The user's question in a step's input tag: the value of its "input" (or "userInput",
     * "question", "query") key when the tag is a JSON object; empty otherwise.
     */
    public static String getUserInput(String stepInputTag) {
        if (StringUtils.isEmpty(stepInputTag) || !stepInputTag.trim().startsWith("{")) {
            return "";
        }
        JSONObject tag;
        try {
            tag = JSON.parseObject(stepInputTag);
        } catch (RuntimeException e) {
            return "";
        }
        for (String key : INPUT_KEYS) {
            String value = tag.getString(key);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * A session's summary: {chatsessionid, appid, cloudid, tracenum, totaltoken, latency (ms),
     * createorg_name, username, traces:[{traceid, traceinput, traceoutput, createtime, avatar}]};
     * null when the session has no traces.
     */
    public static JSONObject querySessionDetailSample(long sessionId) {
        DynamicObject[] traces = querySessionTraces(new QFilter[]{new QFilter("sessionid", "=", sessionId)});
        if (traces.length == 0) {
            return null;
        }
        JSONObject data = header(traces[0]);
        long totalToken = 0;
        BigDecimal latency = BigDecimal.ZERO;
        JSONArray list = new JSONArray();
        for (DynamicObject trace : traces) {
            totalToken += totalToken(trace);
            latency = latency.add(latency(trace));
            JSONObject item = new JSONObject(true);
            item.put("traceid", String.valueOf(trace.getLong("traceid")));
            item.put("traceinput", traceInput(trace));
            item.put("traceoutput", traceOutput(trace));
            item.put("createtime", trace.getDate("createtime"));
            item.put("avatar", avatar(trace));
            list.add(item);
        }
        data.put("tracenum", traces.length);
        data.put("totaltoken", totalToken);
        data.put("latency", latency);
        data.put("traces", list);
        return data;
    }

    /**
     * A trace's detail: {appid, cloudid, createorg_name, username, traces:[{traceid, traceinput,
     * tracethoughtoutput, traceoutput, totaltoken, latency (ms), createtime}]}; null when there is
     * no such trace.
     */
    public static JSONObject queryTraceDetail(long traceId) {
        DynamicObject trace = queryTraceDetail(new QFilter[]{new QFilter("traceid", "=", traceId)});
        if (trace == null) {
            return null;
        }
        JSONObject data = header(trace);
        JSONObject item = new JSONObject(true);
        item.put("traceid", String.valueOf(trace.getLong("traceid")));
        item.put("traceinput", traceInput(trace));
        item.put("tracethoughtoutput", trace.getString("tracethoughtoutput"));
        item.put("traceoutput", traceOutput(trace));
        item.put("totaltoken", totalToken(trace));
        item.put("latency", latency(trace));
        item.put("createtime", trace.getDate("createtime"));
        JSONArray list = new JSONArray();
        list.add(item);
        data.put("traces", list);
        return data;
    }

    /**
     * One step: {stepid, steptype, steptype_name, stepinput, stepoutput, metadata_tag, tags,
     * gptprocessname, gptprocessnodeid, gptprocessnodename, modelname, totaltoken, latency,
     * step_createtime}; the process comes from the tags ("process.name") and the node from the
     * metadata ("nodeId", "nodeName"). Empty values when there is no such step.
     */
    public static JSONObject queryStepDetail(long stepId) {
        JSONObject data = new JSONObject(true);
        DynamicObject step = findStep(stepId);
        data.put("stepid", String.valueOf(stepId));
        data.put("gptprocessnodeid", 0L);
        if (step == null) {
            return data;
        }
        String stepType = step.getString("steptype");
        JSONObject metadata = parse(step.getString("metadata_tag"));
        JSONObject tags = parse(step.getString("tags"));
        JSONObject process = tags.getJSONObject("process");
        data.put("steptype", stepType);
        data.put("steptype_name", Constant.StepType.getStepTypeName(stepType));
        data.put("stepinput", StringUtils.isNotEmpty(step.getString("stepinput"))
                ? step.getString("stepinput") : step.getString("stepinput_tag"));
        data.put("stepoutput", step.getString("stepoutput"));
        data.put("metadata_tag", step.getString("metadata_tag"));
        data.put("tags", step.getString("tags"));
        data.put("gptprocessname", process == null ? "" : process.getString("name"));
        data.put("gptprocessnodeid", metadata.getLongValue("nodeId"));
        data.put("gptprocessnodename", metadata.getString("nodeName"));
        data.put("modelname", step.getString("modelname"));
        data.put("totaltoken", step.getInt("totaltoken"));
        data.put("latency", step.getBigDecimal("latency"));
        data.put("step_createtime", step.getDate("step_createtime"));
        return data;
    }

    private static DynamicObject findStep(long stepId) {
        for (DynamicObject trace : querySessionTraces(new QFilter[]{new QFilter(STEPS + ".stepid", "=", stepId)})) {
            for (DynamicObject step : trace.getDynamicObjectCollection(STEPS)) {
                if (step.getLong("stepid") == stepId) {
                    return step;
                }
            }
        }
        return null;
    }

    private static JSONObject header(DynamicObject trace) {
        JSONObject data = new JSONObject(true);
        data.put("chatsessionid", trace.getString("chatsessionid"));
        data.put("appid", trace.getString("appid"));
        data.put("cloudid", trace.getString("cloudid"));
        DynamicObject org = trace.getDynamicObject("createorg");
        DynamicObject creator = trace.getDynamicObject("creator");
        data.put("createorg_name", org == null ? "" : org.getString("name"));
        data.put("username", creator == null ? "" : creator.getString("name"));
        return data;
    }

    private static String avatar(DynamicObject trace) {
        DynamicObject creator = trace.getDynamicObject("creator");
        return creator == null ? "" : creator.getString("picturefield");
    }

    private static DynamicObject[] steps(DynamicObject trace) {
        DynamicObjectCollection rows = trace.getDynamicObjectCollection(STEPS);
        DynamicObject[] steps = rows.toArray(new DynamicObject[0]);
        Arrays.sort(steps, Comparator.comparingLong(s -> s.getLong("id")));
        return steps;
    }

    /** The trace's own input, else the user's question in its first step, else that step's input tag. */
    private static String traceInput(DynamicObject trace) {
        String input = trace.getString("traceinput");
        if (StringUtils.isNotEmpty(input)) {
            return input;
        }
        DynamicObject[] steps = steps(trace);
        if (steps.length == 0) {
            return "";
        }
        String tag = steps[0].getString("stepinput_tag");
        String userInput = getUserInput(tag);
        return StringUtils.isNotEmpty(userInput) ? userInput : tag;
    }

    /** The trace's own output, else the output of its last step. */
    private static String traceOutput(DynamicObject trace) {
        String output = trace.getString("traceoutput");
        if (StringUtils.isNotEmpty(output)) {
            return output;
        }
        DynamicObject[] steps = steps(trace);
        return steps.length == 0 ? "" : steps[steps.length - 1].getString("stepoutput");
    }

    private static long totalToken(DynamicObject trace) {
        long total = 0;
        for (DynamicObject step : trace.getDynamicObjectCollection(STEPS)) {
            total += step.getInt("totaltoken");
        }
        return total;
    }

    /** Milliseconds from the first step's begin to the last step's finish; 0 without timed steps. */
    private static BigDecimal latency(DynamicObject trace) {
        Date begin = null;
        Date finish = null;
        for (DynamicObject step : trace.getDynamicObjectCollection(STEPS)) {
            Date b = step.getDate("stepbegintime");
            Date f = step.getDate("stepfinishtime");
            if (b != null && (begin == null || b.before(begin))) {
                begin = b;
            }
            if (f != null && (finish == null || f.after(finish))) {
                finish = f;
            }
        }
        return begin == null || finish == null ? BigDecimal.ZERO : BigDecimal.valueOf(finish.getTime() - begin.getTime());
    }

    private static JSONObject parse(String text) {
        if (StringUtils.isEmpty(text) || !text.trim().startsWith("{")) {
            return new JSONObject();
        }
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }
}
