package kd.ai.gai.core.trace;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.constant.Constant.StepType;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the call log (gai_log) that the monitors, the session and trace tabs and the log viewer
 * read: one header row per trace (a chat turn, a prompt test, a run of a flow or an agent) with
 * its steps in the entry entryentity; the traces of one chat session share a sessionid. The trace
 * a chat session is answering stays open until it is finished or the next one begins, so each
 * part of a run (model calls, tools, flow nodes) adds its steps to it, from any thread. The row is
 * saved after each step, so a running trace can be read.
 */
public final class TraceLogWriter {
    private static final Log log = LogFactory.getLog(TraceLogWriter.class);
    private static final String LOG_ENTITY = "gai_log";
    private static final String STEPS = "entryentity";
    private static final Map<String, TraceLogWriter> OPEN = new ConcurrentHashMap<>();
    /** The trace the thread works for, so calls that know no chat session (tools) can log. */
    private static final ThreadLocal<TraceLogWriter> CURRENT = new ThreadLocal<>();
    /** The flow node the thread runs: {flowId, logId}, so its model and tool calls log under it. */
    private static final ThreadLocal<JSONObject> NODE = new ThreadLocal<>();

    private final DynamicObject row;
    private final String chatSessionId;
    private volatile boolean finished;

    private TraceLogWriter(String chatSessionId, DynamicObject row) {
        this.chatSessionId = chatSessionId;
        this.row = row;
    }

    /**
     * Begins the trace of a chat session's turn: its trace id becomes the context's, and the trace
     * of the request that asked (the context's chat trace id, else the current request's) is kept
     * as the monitor's trace.
     */
    public static TraceLogWriter begin(Context context, String chatSessionId, String input) {
        String monitorTraceId = context == null ? null : context.getChatTraceId();
        TraceLogWriter trace = begin(chatSessionId, input, monitorTraceId != null ? monitorTraceId : RequestContext.get().getTraceId());
        if (context != null) {
            context.setTraceId(String.valueOf(trace.getTraceId()));
            trace.app(context.getBizPageId() != null ? context.getBizPageId() : context.getRootPageId());
        }
        return trace;
    }

    /** Names the app of the page a turn came from (appid) and the app's cloud (cloudid). */
    private synchronized void app(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        String app = view == null ? null : view.getFormShowParameter().getAppId();
        if (app == null || app.isEmpty()) {
            return;
        }
        String appId = AppMetadataCache.getAppInfo(app).getId();
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp");
        DynamicObject cloud = bizApp == null ? null : bizApp.getDynamicObject("bizcloud");
        row.set("appid", appId);
        row.set("cloudid", cloud == null ? null : String.valueOf(cloud.getPkValue()));
        save();
    }

    /** Begins a trace of a chat session (a new session id when the session has no trace yet). */
    public static TraceLogWriter begin(String chatSessionId, String input, String monitorTraceId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        Long sessionId = SessionLogUtil.querySessionIdByChatSessionId(chatSessionId);
        long traceId = ID.genLongId();
        RequestContext rc = RequestContext.get();
        row.set("sessionid", sessionId == null || sessionId == 0L ? ID.genLongId() : sessionId);
        row.set("chatsessionid", chatSessionId);
        row.set("traceid", traceId);
        row.set("monitortraceid", monitorTraceId);
        row.set("traceinput", input);
        row.set("userid", rc.getCurrUserId());
        row.set("creator", rc.getCurrUserId());
        row.set("createorg", rc.getOrgId());
        row.set("createtime", new Date());
        TraceLogWriter trace = new TraceLogWriter(chatSessionId, row);
        trace.save();
        if (chatSessionId != null) {
            OPEN.put(chatSessionId, trace);
        }
        CURRENT.set(trace);
        return trace;
    }

    /** The open trace of a chat session, or null. */
    public static TraceLogWriter of(String chatSessionId) {
        return chatSessionId == null ? null : OPEN.get(chatSessionId);
    }

    /** The open trace the current thread works for, or null. */
    public static TraceLogWriter current() {
        TraceLogWriter trace = CURRENT.get();
        if (trace != null && (trace.finished || trace.chatSessionId != null && OPEN.get(trace.chatSessionId) != trace)) {
            CURRENT.remove();
            return null;
        }
        return trace;
    }

    /**
     * Ends a flow run's part of its chat session's trace: the trace ends with the flow's values,
     * unless an agent's run called the flow and goes on in it.
     */
    public static void endFlow(String chatSessionId, String output) {
        TraceLogWriter trace = of(chatSessionId);
        if (trace == null || trace.row.getLong("agent") == 0L) {
            finish(chatSessionId, output);
        }
    }

    /**
     * One model call of an agent's run that may call functions, logged as the chat's model calls
     * are (see chat); the answer is the model's message with its content or tool calls.
     */
    public static JSONObject answer(String chatSessionId, LlmService llm, Map<String, Object> service,
                                    List<? extends Map<String, ?>> messages, com.alibaba.fastjson.JSONArray tools,
                                    Map<String, Object> params) throws IOException {
        TraceLogWriter trace = of(chatSessionId);
        if (trace == null) {
            return llm.answer(service, messages, tools, params);
        }
        String model = String.valueOf(service.get("number"));
        String taskId = String.valueOf(ID.genLongId());
        JSONObject sent = new JSONObject(true);
        sent.put("input", messages.isEmpty() ? "" : messages.get(messages.size() - 1).get("content"));
        sent.put("messages", messages);
        sent.put("tools", tools);
        trace.step(StepType.GPT_PROMPT, sent).model(model).metadata("taskId", taskId).end(sent, 0, "0");
        Step generation = trace.step(StepType.GPT_GENERATION, sent).model(model).metadata("taskId", taskId);
        try {
            JSONObject answer = llm.answer(service, messages, tools, params);
            generation.firstToken().end(answer, llm.getTotalTokens(), "0");
            return answer;
        } catch (IOException | RuntimeException e) {
            generation.end(e.getMessage(), 0, Errors.LLM_ERROR.getCode());
            throw e;
        }
    }

    /** The trace id of a chat session's open trace as text, or null. */
    public static String traceIdOf(String chatSessionId) {
        TraceLogWriter trace = of(chatSessionId);
        return trace == null ? null : String.valueOf(trace.getTraceId());
    }

    /**
     * Ends a chat session's trace with its answer: the one the thread works for, else the open one
     * (a turn answered late does not end the next turn's trace).
     */
    public static void finish(String chatSessionId, String output) {
        TraceLogWriter trace = CURRENT.get();
        if (trace == null || trace.finished || !java.util.Objects.equals(chatSessionId, trace.chatSessionId)) {
            trace = of(chatSessionId);
        }
        if (trace != null) {
            trace.finished = true;
            if (chatSessionId != null) {
                OPEN.remove(chatSessionId, trace);
            }
            synchronized (trace) {
                trace.row.set("traceoutput", output);
                trace.save();
            }
        }
    }

    public long getTraceId() {
        return row.getLong("traceid");
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    /**
     * Names what the trace runs: field "agent", "process" or "prompt" gets the id, and its name
     * field ("agentname", "processname", "name") the name.
     */
    public synchronized TraceLogWriter owner(String field, long id, String name) {
        row.set(field, id);
        row.set("prompt".equals(field) ? "name" : field + "name", name);
        save();
        return this;
    }

    /** The trace of a flow run in a chat session (the open one, else a new one), naming its process. */
    public static TraceLogWriter flow(Context context, long flowId, String name, String input) {
        TraceLogWriter trace = of(context.getChatSessionId());
        return (trace == null ? begin(context, context.getChatSessionId(), input) : trace).owner("process", flowId, name);
    }

    /**
     * Runs one node of a flow as a step of the session's trace: a start node as the process start
     * (tagged with the process's name), an end, message, ask-user, model, tool, code or repository
     * node as its kind, any other as a process action; its metadata names the flow and the node,
     * its output is the values the node left ("nodeId.name"). The model and tool calls the node
     * makes, and the nodes a loop or batch node runs, log under it. Without a trace only the node
     * runs.
     */
    public static <T> T node(String chatSessionId, long flowId, String processName, int nodeId, String nodeName,
                             String operation, java.util.concurrent.Callable<T> call,
                             java.util.function.Supplier<Map<String, Object>> values) throws Exception {
        TraceLogWriter trace = of(chatSessionId);
        if (trace == null) {
            return call.call();
        }
        StepType type = "Start".equals(operation) ? StepType.GPT_PROCESS_START : "End".equals(operation) ? StepType.GPT_PROCESS_END
                : "Message".equals(operation) ? StepType.GPT_PROCESS_MESSAGE : "AskUser".equals(operation) ? StepType.ASK_USER
                : "Llm".equals(operation) ? StepType.LLM : "Tool".equals(operation) ? StepType.TOOL
                : "Code".equals(operation) ? StepType.CODE : "Repo".equals(operation) ? StepType.REPO
                : "RepoReply".equals(operation) ? StepType.REPO_REPLY : StepType.GPT_PROCESS_ACTION;
        String logId = String.valueOf(ID.genLongId());
        Step step = trace.step(type, operation).metadata("flowId", flowId).metadata("nodeId", nodeId)
                .metadata("nodeName", nodeName).metadata("logId", logId).process(processName);
        if (type == StepType.LLM) {
            step.metadata("taskId", logId);
        }
        JSONObject outer = NODE.get();
        if (outer != null) {
            step.metadata("parentLogId", outer.get("logId"));
        }
        JSONObject node = new JSONObject();
        node.put("flowId", flowId);
        node.put("logId", logId);
        NODE.set(node);
        try {
            T result = call.call();
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            Map<String, Object> all = values.get();
            synchronized (all) {
                all.forEach((k, v) -> {
                    if (k.startsWith(nodeId + ".")) {
                        out.put(k, v);
                    }
                });
            }
            step.end(out, 0, "0");
            return result;
        } catch (Exception e) {
            step.end(e.getMessage(), 0, "1");
            throw e;
        } finally {
            NODE.set(outer);
        }
    }

    /** The flow node the thread runs, {flowId, logId}, or null. */
    static JSONObject node() {
        return NODE.get();
    }

    /** Begins a step of the trace; the thread now works for this trace. */
    public Step step(StepType type, Object input) {
        CURRENT.set(this);
        return new Step(type, input);
    }

    /**
     * One model call of the trace of a chat session (or of the thread), logged as its prompt (the
     * messages and the parameters sent) and its generation: the model, the time to the first chunk,
     * the latency, the tokens the model counted and the error code ("0" when it answered). The steps
     * share a task id, so the log viewer groups them under one model call. Without a trace only the
     * call runs.
     */
    public static String chat(String chatSessionId, LlmService llm, Map<String, Object> service,
                              List<Map<String, String>> messages, Map<String, Object> params, Consumer<String> onChunk,
                              BooleanSupplier stop) throws IOException {
        TraceLogWriter trace = chatSessionId == null ? current() : of(chatSessionId);
        if (trace == null) {
            return llm.chat(service, messages, params, onChunk, stop);
        }
        String model = String.valueOf(service.get("number"));
        JSONObject node = NODE.get();
        String taskId = node == null ? String.valueOf(ID.genLongId()) : node.getString("logId");
        JSONObject sent = new JSONObject(true);
        sent.put("input", messages.isEmpty() ? "" : messages.get(messages.size() - 1).get("content"));
        sent.put("messages", messages);
        if (params != null && !params.isEmpty()) {
            sent.put("params", params);
        }
        Step prompt = trace.step(StepType.GPT_PROMPT, sent).model(model).metadata("taskId", taskId);
        Step generation = trace.step(StepType.GPT_GENERATION, sent).model(model).metadata("taskId", taskId);
        if (node != null) {
            prompt.metadata("flowId", node.get("flowId"));
            generation.metadata("flowId", node.get("flowId"));
        }
        prompt.end(sent, 0, "0");
        try {
            String answer = llm.chat(service, messages, params, chunk -> {
                generation.firstToken();
                if (onChunk != null) {
                    onChunk.accept(chunk);
                }
            }, stop);
            generation.end(answer, llm.getTotalTokens(), "0");
            return answer;
        } catch (IOException | RuntimeException e) {
            generation.end(e.getMessage(), 0, Errors.LLM_ERROR.getCode());
            throw e;
        }
    }

    private void save() {
        try {
            SaveServiceHelper.save(new DynamicObject[]{row});
        } catch (RuntimeException e) {
            log.warn("trace {} of session {} not saved: {}", getTraceId(), chatSessionId, e.getMessage());
        }
    }

    /** A step of the trace, added when it ends. */
    public final class Step {
        private final StepType type;
        private final Object input;
        private final Date begin = new Date();
        private final JSONObject metadata = new JSONObject(true);
        private JSONObject tags;
        private String model;
        private Date firstToken;

        private Step(StepType type, Object input) {
            this.type = type;
            this.input = input;
        }

        public Step model(String model) {
            this.model = model;
            return this;
        }

        /** A key of the step's metadata (taskId, flowId, nodeId, nodeName, toolName, logId, parentLogId). */
        public Step metadata(String key, Object value) {
            metadata.put(key, value);
            return this;
        }

        /** The process the step belongs to, by its name. */
        public Step process(String name) {
            tags = new JSONObject();
            tags.put("process", java.util.Collections.singletonMap("name", name));
            return this;
        }

        /** Marks the time of the first answer chunk (once). */
        public Step firstToken() {
            if (firstToken == null) {
                firstToken = new Date();
            }
            return this;
        }

        /** Ends the step with its output, tokens and error code ("0" for success) and saves the trace. */
        public void end(Object output, int tokens, String errorCode) {
            Date finish = new Date();
            synchronized (TraceLogWriter.this) {
                DynamicObject s = row.getDynamicObjectCollection(STEPS).addNew();
                String in = text(input);
                s.set("stepid", ID.genLongId());
                s.set("steptype", type.getType());
                s.set("modelname", model);
                s.set("latency", BigDecimal.valueOf(finish.getTime() - begin.getTime()));
                s.set("totaltoken", tokens);
                s.set("errorcode", errorCode);
                s.set("firsttokentime", firstToken);
                s.set("step_traceid", getTraceId());
                s.set("step_createtime", begin);
                s.set("stepbegintime", begin);
                s.set("stepfinishtime", finish);
                s.set("stepinput_tag", in.startsWith("{") ? in : JSON.toJSONString(java.util.Collections.singletonMap("input", in)));
                s.set("stepinput", in);
                s.set("stepoutput", text(output));
                s.set("metadata_tag", metadata.toJSONString());
                s.set("tags", tags == null ? "{}" : tags.toJSONString());
                save();
            }
        }
    }

    private static String text(Object value) {
        return value == null ? "" : value instanceof String ? (String) value : JSON.toJSONString(value);
    }
}
