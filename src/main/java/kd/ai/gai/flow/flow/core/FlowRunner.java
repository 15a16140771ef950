package kd.ai.gai.flow.flow.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.DebugInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Runs task flows in the background, node by node from the start to the end along the transfers
 * whose conditions hold. Every variable of a run is kept under "nodeId.name". LLM nodes ask a
 * model service; message and ask-user nodes push their text to the session's chat, and an
 * ask-user node waits for the user's next message. A debug run stops before its breakpoint node
 * and keeps its variables in the user's session store, where the debugger reads them.
 */
public final class FlowRunner {
    private static final Log log = LogFactory.getLog(FlowRunner.class);
    /** The prefix of a variable among a run's properties. */
    public static final String VAR_VALUE = "VAR_VALUE_";
    private static final String DEBUG_RESULT = "debugProcessResult";
    private static final String CANCELLED = "flowCancelled";
    private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();

    private FlowRunner() {
    }

    /** The name of a variable of a node among a run's properties. */
    public static String propertyName(int nodeId, String name) {
        return VAR_VALUE + nodeId + "." + name;
    }

    /**
     * Starts a run of a flow in a session with the user's input and the start parameters; the
     * parameters debug_is_debug=true and debug_info (a {@link DebugInfo}) make it a debug run.
     */
    public static CompletableFuture<Map<String, Object>> start(Context context, kd.ai.gai.core.engine.flow.Flow model, String userInput,
            Map<String, String> startParams) {
        Run run = new Run(context, model);
        Map<String, String> params = startParams == null ? Collections.emptyMap() : startParams;
        if ("true".equalsIgnoreCase(params.get("debug_is_debug"))) {
            String info = params.get("debug_info");
            run.debug = info == null ? new DebugInfo() : JSON.parseObject(info, DebugInfo.class);
            run.debug.setFlowId(model.getId());
            run.debug.setExecNodeId(-1);
            run.debug.setSuspend(false);
        }
        run.userInput = userInput;
        run.startParams = new LinkedHashMap<>(params);
        run.next = model.getStart().getId();
        String chatSessionId = context.getChatSessionId();
        FlowCacheData.clearCache(chatSessionId, CANCELLED);
        FlowCacheData.putContext(chatSessionId, context);
        FlowCacheData.putFlow(chatSessionId, model);
        RUNS.put(chatSessionId, run);
        ThreadPools.executeOnce("gai-flow", () -> proceed(run, false));
        return run.result;
    }

    /**
     * Starts a run of the task flow stored in a gai_process record; false when there is no such
     * record or it holds no flow.
     */
    public static boolean startProcess(Context context, long processId, String userInput, Map<String, String> startParams) {
        return runProcess(context, processId, userInput, startParams) != null;
    }

    /**
     * Starts a run of the task flow stored in a gai_process record and hands back the values of
     * its End node (by name) once the run ends; the future fails with the run's error. Null when
     * there is no such record or it holds no flow.
     */
    public static CompletableFuture<Map<String, Object>> runProcess(Context context, long processId, String userInput,
            Map<String, String> startParams) {
        DynamicObject process = BusinessDataServiceHelper.loadSingle(processId, "gai_process");
        String text = process == null ? null : process.getString("flow");
        if (text == null || text.isEmpty()) {
            return null;
        }
        kd.ai.gai.core.engine.flow.Flow model = kd.ai.gai.core.engine.json.JsonUtil.fromBase64String(text);
        model.setId(processId);
        model.setName(process.getString("name"));
        context.setFlowId(processId);
        return start(context, model, userInput, startParams);
    }

    /**
     * Goes on with a debug run that stopped at its breakpoint. The properties carry the new debug
     * info (the next breakpoint, or none) and may change the values of the run's variables.
     */
    public static boolean resume(String chatSessionId, Long flowId, Map<String, Object> properties) {
        Run run = RUNS.get(chatSessionId);
        if (run == null || run.debug == null || !run.debug.isSuspend() || run.model.getId() != flowId.longValue()) {
            return false;
        }
        String debugKey = propertyName(0, "debug_info");
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (e.getKey().startsWith(VAR_VALUE) && !e.getKey().equals(debugKey)) {
                run.vars.put(e.getKey().substring(VAR_VALUE.length()), e.getValue());
            }
        }
        Object info = properties.get(debugKey);
        DebugInfo next = info == null ? new DebugInfo() : JSON.parseObject(info.toString(), DebugInfo.class);
        run.debug.setDebugNodeId(next.getDebugNodeId());
        run.debug.setSuspend(false);
        ThreadPools.executeOnce("gai-flow", () -> proceed(run, true));
        return true;
    }

    /** Whether a run of the session waits for the user's answer to an ask-user node. */
    public static boolean isWaitingForUser(String chatSessionId) {
        Run run = chatSessionId == null ? null : RUNS.get(chatSessionId);
        return run != null && run.waitingUser;
    }

    /** Gives the user's message to the ask-user node the session's run waits at, and goes on. */
    public static boolean answer(String chatSessionId, String userInput) {
        Run run = chatSessionId == null ? null : RUNS.get(chatSessionId);
        if (run == null || !run.waitingUser) {
            return false;
        }
        run.waitingUser = false;
        MessageService.insertMessage(chatSessionId, userInput, null, null, null, ChatMessageTypeEnum.USER, EnableEnum.NO);
        AskUserAction node = (AskUserAction) run.model.findActionById(run.next);
        for (String name : outputNames(run, node)) {
            run.vars.put(node.getId() + "." + name, userInput);
        }
        saveDebug(run);
        ThreadPools.executeOnce("gai-flow", () -> {
            Integer to = choose(run, run.flow.program(node.getId()));
            if (to == null) {
                fail(run, "no transfer of node " + node.getId() + " can be taken");
                return;
            }
            run.next = to;
            proceed(run, false);
        });
        return true;
    }

    private static void proceed(Run run, boolean resumed) {
        int nodeId = run.next;
        boolean atBreakpoint = resumed;
        try {
            while (true) {
                if ("true".equals(FlowCacheData.getCache(run.context.getChatSessionId(), CANCELLED))) {
                    finish(run);
                    return;
                }
                MicroProgram program = run.flow.program(nodeId);
                if (program == null) {
                    fail(run, "node " + nodeId + " is not in the flow");
                    return;
                }
                if (run.debug != null && !atBreakpoint && nodeId != run.flow.getStartNodeId()
                        && String.valueOf(nodeId).equals(run.debug.getDebugNodeId())) {
                    run.next = nodeId;
                    run.debug.setSuspend(true);
                    saveDebug(run);
                    return;
                }
                atBreakpoint = false;
                boolean waits = execute(run, program);
                if (run.debug != null) {
                    run.debug.setExecNodeId(nodeId);
                }
                saveDebug(run);
                if (waits) {
                    run.next = nodeId;
                    run.waitingUser = true;
                    return;
                }
                if (nodeId == run.flow.getEndNodeId()) {
                    finish(run);
                    return;
                }
                Integer to = choose(run, program);
                if (to == null) {
                    fail(run, "no transfer of node " + nodeId + " can be taken");
                    return;
                }
                nodeId = to;
            }
        } catch (Exception e) {
            String message = e.getMessage() == null || e.getMessage().isEmpty() ? e.toString() : e.getMessage();
            log.warn("flow {} failed at node {}: {}", run.model.getId(), nodeId, message);
            fail(run, "node " + nodeId + ": " + message);
        }
    }

    /** Runs one node; true when the run must wait for the user. */
    private static boolean execute(Run run, MicroProgram program) throws Exception {
        int id = program.getNodeId();
        Action node = run.model.findActionById(id);
        Map<String, Object> in = new LinkedHashMap<>();
        if (id == run.flow.getStartNodeId()) {
            String prefix = id + ".";
            run.vars.put(prefix + "system.user_input", run.userInput == null ? "" : run.userInput);
            run.vars.put(prefix + "system.chat_sessionid", run.context.getChatSessionId());
            run.vars.put(prefix + "system.chat_history", "");
            run.vars.put(prefix + "system.chat_environment",
                    run.context.getSlideenv() == null ? "" : run.context.getSlideenv().name());
            run.startParams.forEach((k, v) -> run.vars.put(prefix + k, v));
        }
        for (MicroProgram.Binding binding : program.getInputs()) {
            Object value;
            switch (binding.getKind()) {
                case "REF":
                    value = value(run, binding.getRefNodeId(), binding.getRefName());
                    break;
                case "PARAM":
                    value = run.startParams.containsKey(binding.getName()) ? run.startParams.get(binding.getName()) : binding.getConstant();
                    break;
                default:
                    value = binding.getConstant();
            }
            in.put(binding.getName(), value);
            run.vars.put(id + "." + binding.getName(), value == null ? "" : value);
        }
        switch (program.getOperation()) {
            case "Start":
            case "End":
                return false;
            case "Llm":
                runLlm(run, (LLMAction) node, in);
                return false;
            case "Message":
                say(run, join(in), ((MessageAction) node).isSaveMessage());
                return false;
            case "AskUser":
                say(run, join(in), true);
                return true;
            case "SetVariable":
                for (SetVarMapper mapper : ((SetVariableAction) node).getSetParamMap()) {
                    Object value = mapper.getOutParamPath() != null ? value(run, mapper.getOutParamPath())
                            : value(run, mapper.getOutNodeId(), mapper.getOutVarName());
                    String target = mapper.getInParamPath() != null ? mapper.getInParamPath().getFullPath()
                            : mapper.getInNodeId() + "." + mapper.getInVarName();
                    run.vars.put(target, value == null ? "" : value);
                }
                return false;
            default:
                throw new IllegalStateException("node " + id + " (" + program.getOperation() + ") is of a type this engine does not run");
        }
    }

    private static void runLlm(Run run, LLMAction node, Map<String, Object> in) throws Exception {
        Map<String, String> values = new HashMap<>();
        in.forEach((k, v) -> values.put(k, v == null ? "" : v.toString()));
        String system;
        String user;
        String serviceNumber = node.getLlm();
        if (node.getLlmPromptId() > 0) {
            DynamicObject prompt = BusinessDataServiceHelper.loadSingle(node.getLlmPromptId(), "gai_prompt");
            system = prompt == null ? "" : HandlerFactory.fillVariables(prompt.getString("prompt"), values);
            if (serviceNumber == null && prompt != null) {
                serviceNumber = prompt.getString("language_model");
            }
            user = values.get(Flow.LlmInput.USER_INPUT);
        } else {
            system = HandlerFactory.fillVariables(node.getPromptTemplateContent().getSysPrompt(), values);
            user = HandlerFactory.fillVariables(node.getPromptTemplateContent().getUserPrompt(), values);
        }
        if (user == null || user.trim().isEmpty()) {
            user = run.userInput;
        }
        Map<String, Object> service = serviceNumber == null ? Collections.emptyMap() : AiccService.queryLlmAiccService(serviceNumber);
        if (service.isEmpty()) {
            List<String> instances = AiccService.getAiccInstanceList();
            if (instances.isEmpty()) {
                throw new IllegalStateException("no model service is registered");
            }
            service = AiccService.queryLlmAiccService(instances.get(0));
        }
        List<Map<String, String>> messages = new ArrayList<>();
        if (system != null && !system.trim().isEmpty()) {
            messages.add(message("system", system));
        }
        messages.add(message("user", user));
        LlmService llm = LlmServiceFactory.getExecutor(null, node.isStream());
        String chatSessionId = run.context.getChatSessionId();
        String answer = llm.chat(service, messages, null, chunk -> push(run, chunk, true),
                () -> "true".equals(FlowCacheData.getCache(chatSessionId, CANCELLED)));
        if (node.isStream()) {
            MessageService.insertMessage(chatSessionId, answer, null, null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
        }
        JSONObject json = null;
        try {
            json = answer != null && answer.trim().startsWith("{") ? JSON.parseObject(answer) : null;
        } catch (RuntimeException e) {
            json = null;
        }
        for (String name : outputNames(run, node)) {
            Object value = json != null && json.containsKey(name) ? json.get(name) : answer;
            run.vars.put(node.getId() + "." + name, value == null ? "" : value);
        }
    }

    /** The names of the outputs a node declares: its output parameters, or its older output variables. */
    private static List<String> outputNames(Run run, Action node) {
        List<String> names = new ArrayList<>();
        if (ParamMode.VARIABLE.name().equals(run.flow.getParamMode())) {
            for (ParamDefinition definition : node.getParamByGroup(node.getOutputParamGroup())) {
                names.add(definition.getName());
            }
            return names;
        }
        List<Var> vars = node instanceof LLMAction ? ((LLMAction) node).getPromptTemplateContent().getOutputVarList()
                : node instanceof AskUserAction ? ((AskUserAction) node).getOutputVarList() : null;
        if (vars != null) {
            for (Var var : vars) {
                names.add(var.getName());
            }
        }
        return names;
    }

    private static Map<String, String> message(String role, String content) {
        Map<String, String> m = new HashMap<>(2);
        m.put("role", role);
        m.put("content", content == null ? "" : content);
        return m;
    }

    private static String join(Map<String, Object> in) {
        StringBuilder sb = new StringBuilder();
        for (Object value : in.values()) {
            if (value != null && !value.toString().isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "\n").append(value);
            }
        }
        return sb.toString();
    }

    private static void say(Run run, String text, boolean save) {
        push(run, text, false);
        if (save) {
            MessageService.insertMessage(run.context.getChatSessionId(), text, null, null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
        }
    }

    /** Pushes a text to the session's chat; a page without the chat control does not stop the run. */
    private static void push(Run run, String text, boolean stream) {
        try {
            PushMsgService.pushStreamChat(run.context, run.taskId, String.valueOf(run.model.getId()), run.index++, text, stream, null);
        } catch (RuntimeException e) {
            log.info("flow {}: the chat of session {} cannot be reached: {}", run.model.getId(), run.context.getChatSessionId(), e.getMessage());
        }
    }

    /** The node the program goes on to: the first jump with no condition or a condition that holds. */
    private static Integer choose(Run run, MicroProgram program) {
        for (MicroProgram.Jump jump : program.getJumps()) {
            Condition condition = jump.getCondition();
            if (condition == null || condition.getConditionRows() == null || condition.getConditionRows().isEmpty()
                    || holds(run, condition)) {
                return jump.getToNodeId();
            }
        }
        return null;
    }

    private static boolean holds(Run run, Condition condition) {
        boolean or = condition.getRelation() == Condition.RelationType.OR;
        for (Condition.Row row : condition.getConditionRows()) {
            boolean result = holds(run, row);
            if (or && result) {
                return true;
            }
            if (!or && !result) {
                return false;
            }
        }
        return !or;
    }

    private static boolean holds(Run run, Condition.Row row) {
        Object left = row.getLeftParamPath() != null ? value(run, row.getLeftParamPath()) : value(run, row.getLeftNodeId(), row.getLeftVarName());
        Condition.Operator op = row.getOperator() == null ? Condition.Operator.EQUAL : row.getOperator();
        String l = left == null ? "" : left.toString();
        if (op == Condition.Operator.IS_NULL) {
            return l.isEmpty();
        }
        if (op == Condition.Operator.IS_NOT_NULL) {
            return !l.isEmpty();
        }
        Object right = row.getValueType() == Condition.ValueType.PARAM
                ? (row.getRightParamPath() != null ? value(run, row.getRightParamPath()) : value(run, row.getRightNodeId(), row.getRightVarName()))
                : row.getText();
        String r = right == null ? "" : right.toString();
        int cmp;
        try {
            cmp = new BigDecimal(l.trim()).compareTo(new BigDecimal(r.trim()));
        } catch (NumberFormatException e) {
            if (row.getValueType() == Condition.ValueType.DECIMAL && op != Condition.Operator.EQUAL && op != Condition.Operator.NOT_EQUAL) {
                return false;
            }
            cmp = l.compareTo(r);
        }
        switch (op) {
            case NOT_EQUAL:
                return cmp != 0;
            case GREATER:
                return cmp > 0;
            case GREATER_OR_EQUAL:
                return cmp >= 0;
            case LESS:
                return cmp < 0;
            case LESS_OR_EQUAL:
                return cmp <= 0;
            default:
                return cmp == 0;
        }
    }

    private static Object value(Run run, NodeParamPath path) {
        return value(run, path.getNodeIdAtInt(), path.getFullPath().substring(path.getNodeId().length() + 1));
    }

    /** A variable of a node; a name with dots or [*] below a variable reads into its JSON value. */
    private static Object value(Run run, int nodeId, String name) {
        if (name == null) {
            return null;
        }
        String key = nodeId + "." + name;
        if (run.vars.containsKey(key)) {
            return run.vars.get(key);
        }
        int cut = name.length();
        while ((cut = Math.max(name.lastIndexOf('.', cut - 1), name.lastIndexOf('[', cut - 1))) > 0) {
            Object base = run.vars.get(nodeId + "." + name.substring(0, cut));
            if (base != null) {
                return walk(base, name.substring(cut));
            }
        }
        return null;
    }

    private static Object walk(Object value, String rest) {
        Object current = value instanceof String && (((String) value).startsWith("{") || ((String) value).startsWith("[")) ? JSON.parse((String) value) : value;
        for (String segment : rest.split("\\.")) {
            if (segment.isEmpty()) {
                continue;
            }
            String field = segment.replace("[*]", "");
            if (!field.isEmpty()) {
                current = current instanceof JSONObject ? ((JSONObject) current).get(field) : null;
            }
            if (segment.endsWith("[*]") && !(current instanceof JSONArray)) {
                return null;
            }
        }
        return current;
    }

    private static void fail(Run run, String message) {
        try {
            PushMsgService.pushErrMsg(run.context, "flow_error", message);
        } catch (RuntimeException e) {
            log.info("flow {} failed: {}", run.model.getId(), message);
        }
        if (run.debug != null) {
            run.vars.put(run.flow.getStartNodeId() + ".debug_error", message);
            saveDebug(run);
        }
        RUNS.remove(run.context.getChatSessionId(), run);
        run.result.completeExceptionally(new IllegalStateException(message));
    }

    private static void finish(Run run) {
        RUNS.remove(run.context.getChatSessionId(), run);
        Map<String, Object> values = new LinkedHashMap<>();
        String prefix = run.flow.getEndNodeId() + ".";
        for (MicroProgram.Binding binding : run.flow.program(run.flow.getEndNodeId()) == null ? List.<MicroProgram.Binding>of()
                : run.flow.program(run.flow.getEndNodeId()).getInputs()) {
            values.put(binding.getName(), run.vars.get(prefix + binding.getName()));
        }
        run.result.complete(values);
        try {
            PushMsgService.pushWaitingDone(run.context);
        } catch (RuntimeException e) {
            log.info("flow {} done; the chat cannot be reached", run.model.getId());
        }
    }

    /** Keeps the variables and the debug info of a debug run where the debugger reads them. */
    private static void saveDebug(Run run) {
        if (run.debug == null || run.debug.getExecNodeId() < 0) {
            return;
        }
        run.vars.put("0.debug_info", JSON.toJSONString(run.debug));
        JSONObject properties = new JSONObject(true);
        run.vars.forEach((k, v) -> properties.put(VAR_VALUE + k, v));
        String key = String.format("%s_%s_%s", DEBUG_RESULT, RequestContext.get().getCurrUserId(), run.model.getId());
        SessionCache.get().put(key, properties.toJSONString());
    }

    /** One run of a flow in a session. */
    private static final class Run {
        private final Context context;
        private final kd.ai.gai.core.engine.flow.Flow model;
        private final Flow flow;
        private final Map<String, Object> vars = Collections.synchronizedMap(new LinkedHashMap<>());
        private final String taskId = UUID.randomUUID().toString().replace("-", "");
        private final CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        private Map<String, String> startParams;
        private String userInput;
        private DebugInfo debug;
        private int next;
        private int index;
        private volatile boolean waitingUser;

        private Run(Context context, kd.ai.gai.core.engine.flow.Flow model) {
            this.context = context;
            this.model = model;
            this.flow = Flow.build(model);
        }
    }
}
