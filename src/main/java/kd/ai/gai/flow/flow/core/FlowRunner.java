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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.DebugInfo;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VisionAction;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.flow.application.RecommendNodeApplication;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import org.apache.commons.lang3.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ai.gai.core.trace.TraceLogWriter;
import kd.bos.threads.ThreadPools;

/**
 * Runs task flows in the background, node by node from the start to the end along the transfers
 * whose conditions hold. Every variable of a run is kept under "nodeId.name". LLM nodes ask a
 * model service; message and ask-user nodes push their text to the session's chat, and an
 * ask-user node waits for the user's next message; a custom operation's form action waits until
 * the client has run it. Loop and batch nodes run the nodes inside them round by round; the nodes
 * that call services do their work in {@link NodeServices}. A run hands back its End node's values.
 * A debug run stops before its breakpoint node and keeps its variables in the user's session
 * store, where the debugger reads them.
 */
public final class FlowRunner {
    private static final Log log = LogFactory.getLog(FlowRunner.class);
    /** The prefix of a variable among a run's properties. */
    public static final String VAR_VALUE = "VAR_VALUE_";
    private static final String DEBUG_RESULT = "debugProcessResult";
    private static final String CANCELLED = "flowCancelled";
    private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();
    /** The turns of the session the Start's system.chat_history holds, at most (as many as a chat sends). */
    private static final int CHAT_HISTORY_TURNS = 5;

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
        TraceLogWriter.flow(context, model.getId(), model.getName(), userInput);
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
        if (run.waitingForward) {
            return false;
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
        if (run == null) {
            return false;
        }
        synchronized (run) {
            if (!run.waitingUser) {
                return false;
            }
            run.waitingUser = false;
        }
        MessageService.insertMessage(chatSessionId, userInput, null, null, null, ChatMessageTypeEnum.USER, EnableEnum.NO);
        AskUserAction node = (AskUserAction) run.model.findActionById(run.waitNode);
        for (String name : outputNames(run, node)) {
            run.waitScope.put(node.getId() + "." + name, userInput);
        }
        goOn(run, node.getId());
        return true;
    }

    /**
     * Goes on with the run of a session that waits for the client to run a forwarded custom
     * operation; false when no run of that flow waits.
     */
    public static boolean resumeForward(String chatSessionId, long flowId) {
        Run run = chatSessionId == null ? null : RUNS.get(chatSessionId);
        if (run == null) {
            return false;
        }
        synchronized (run) {
            if (!run.waitingForward || run.model.getId() != flowId) {
                return false;
            }
            run.waitingForward = false;
        }
        goOn(run, run.next);
        return true;
    }

    /** Takes the transfer out of a node the run waited at, and runs on from there. */
    private static void goOn(Run run, int nodeId) {
        saveDebug(run);
        ThreadPools.executeOnce("gai-flow", () -> {
            if (!run.blocks.isEmpty()) {
                // the loop or batch node the run waits in goes on in the round where it stopped
                proceed(run, true);
                return;
            }
            if (nodeId == run.flow.getEndNodeId()) {
                finish(run);
                return;
            }
            Integer to = choose(run, run.vars, run.flow.program(nodeId));
            if (to == null) {
                fail(run, "no transfer of node " + nodeId + " can be taken");
                return;
            }
            run.next = to;
            proceed(run, false);
        });
    }

    private static void proceed(Run run, boolean resumed) {
        int nodeId = run.next;
        boolean atBreakpoint = resumed;
        synchronized (run) {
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
                Wait wait = execute(run, run.vars, program);
                if (run.debug != null && !run.blocks.containsKey(nodeId)) {
                    run.debug.setExecNodeId(nodeId);
                }
                if (wait == Wait.BREAK) {
                    run.debug.setSuspend(true);
                } else if (wait != Wait.NO && !run.blocks.containsKey(nodeId)) {
                    run.waitNode = nodeId;
                    run.waitScope = run.vars;
                }
                saveDebug(run);
                if (wait != Wait.NO) {
                    run.next = nodeId;
                    run.waitingUser = wait == Wait.USER;
                    run.waitingForward = wait == Wait.FORWARD;
                    return;
                }
                if (nodeId == run.flow.getEndNodeId()) {
                    finish(run);
                    return;
                }
                Integer to = choose(run, run.vars, program);
                if (to == null) {
                    fail(run, "no transfer of node " + nodeId + " can be taken");
                    return;
                }
                nodeId = to;
            }
        } catch (Exception e) {
            String message = e instanceof NodeFailure ? e.getMessage()
                    : "node " + nodeId + ": " + (e.getMessage() == null || e.getMessage().isEmpty() ? e.toString() : e.getMessage());
            log.warn("flow {} failed: {}", run.model.getId(), message);
            fail(run, message);
        }
        }
    }

    /** What a node leaves the run waiting for (BREAK: a breakpoint inside a loop or batch). */
    enum Wait {
        NO, USER, FORWARD, BREAK
    }

    /**
     * Runs one node with the variables of a scope (the run's own, or a round's of a loop or batch
     * node); every node's run starts and ends here.
     */
    static Wait execute(Run run, Scope scope, MicroProgram program) throws NodeFailure {
        try {
            return TraceLogWriter.node(run.context.getChatSessionId(), run.model.getId(), run.model.getName(), program.getNodeId(),
                    run.model.findActionById(program.getNodeId()) == null ? null : run.model.findActionById(program.getNodeId()).getName(),
                    program.getOperation(), () -> runNode(run, scope, program), () -> scope.own);
        } catch (NodeFailure e) {
            throw e;
        } catch (Exception e) {
            String message = e.getMessage() == null || e.getMessage().isEmpty() ? e.toString() : e.getMessage();
            throw new NodeFailure("node " + program.getNodeId() + ": " + message, e);
        }
    }

    /** The failure of a node, its message naming the node. */
    static final class NodeFailure extends Exception {
        private static final long serialVersionUID = 1L;

        NodeFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static Wait runNode(Run run, Scope scope, MicroProgram program) throws Exception {
        int id = program.getNodeId();
        Action node = run.model.findActionById(id);
        Map<String, Object> in = new LinkedHashMap<>();
        if (id == run.flow.getStartNodeId()) {
            String prefix = id + ".";
            scope.put(prefix + "system.user_input", run.userInput == null ? "" : run.userInput);
            scope.put(prefix + "system.chat_sessionid", run.context.getChatSessionId());
            List<Map<String, String>> turns = HandlerFactory.history(run.context.getChatSessionId(), CHAT_HISTORY_TURNS);
            scope.put(prefix + "system.chat_history", turns.isEmpty() ? "" : JSON.toJSONString(turns));
            scope.put(prefix + "system.chat_environment",
                    run.context.getSlideenv() == null ? "" : run.context.getSlideenv().name());
            run.startParams.forEach((k, v) -> scope.put(prefix + k, v));
        }
        if (!run.blocks.containsKey(id)) {
            // a loop or batch node that goes on where it waited keeps its loop variables
            bindInputs(run, scope, program, in);
        }
        switch (program.getOperation()) {
            case "Start":
            case "End":
            case "StartLoop":
                return Wait.NO;
            case "BreakLoop":
                scope.broken = true;
                return Wait.NO;
            case "Llm":
                runLlm(run, scope, (LLMAction) node, in);
                return Wait.NO;
            case "Message":
                say(run, node, in, ((MessageAction) node).isSaveMessage(), Map.of("replaceLastMessage", ((MessageAction) node).isReplaceLastMessage()));
                return Wait.NO;
            case "AskUser":
                say(run, node, in, true, Map.of("allowUserInput", ((AskUserAction) node).isAllowUserInput(), "sseAutoClose", ((AskUserAction) node).isSseAutoClose()));
                return Wait.USER;
            case "SetVariable":
                for (SetVarMapper mapper : ((SetVariableAction) node).getSetParamMap()) {
                    Object value = mapper.getOutParamPath() != null ? value(scope, mapper.getOutParamPath())
                            : value(scope, mapper.getOutNodeId(), mapper.getOutVarName());
                    String target = mapper.getInParamPath() != null ? mapper.getInParamPath().getFullPath()
                            : mapper.getInNodeId() + "." + mapper.getInVarName();
                    run.vars.put(target, value == null ? "" : value);
                }
                return Wait.NO;
            case "Loop":
                return runRounds(run, scope, program, false);
            case "Parallel":
                return runRounds(run, scope, program, true);
            case "Tool":
                if (((ToolAction) node).isEnableBatch()) {
                    runToolBatch(run, scope, program, (ToolAction) node);
                } else {
                    store(run, scope, node, NodeServices.tool((ToolAction) node, in, run.context));
                }
                return Wait.NO;
            case "Code":
                store(run, scope, node, NodeServices.code((CodeAction) node, in));
                return Wait.NO;
            case "Repo":
                store(run, scope, node, NodeServices.retrieve((RepoAction) node, in, run.userInput));
                return Wait.NO;
            case "RepoReply":
                runRepoReply(run, scope, (RepoReplyAction) node, in);
                return Wait.NO;
            case "CusOption":
            case "PresetOption":
                NodeServices.Answer answer = NodeServices.operation((JavaPluginAction) node, in, run.context);
                store(run, scope, node, answer.values);
                if (answer.forward) {
                    return Wait.FORWARD;
                }
                return Wait.NO;
            case "Vision":
                store(run, scope, node, NodeServices.vision((VisionAction) node, in, run.context));
                return Wait.NO;
            case "BILLQUERY":
                store(run, scope, node, NodeServices.billQuery(((BillQueryAction) node).getBillId(), node, in, null));
                return Wait.NO;
            case "QueryEntity":
                store(run, scope, node, NodeServices.nlQuery((BillNLQueryAction) node, in, run.userInput));
                return Wait.NO;
            case "BillOperate":
                store(run, scope, node, NodeServices.billOperate((BillOperateAction) node, in));
                return Wait.NO;
            case "BILLSave":
                store(run, scope, node, NodeServices.billSave((BillSaveAction) node, in));
                return Wait.NO;
            default:
                throw new IllegalStateException("node " + id + " (" + program.getOperation() + ") is of a type this engine does not run");
        }
    }

    /** Takes the value of each input of a node from the start parameters, a constant or a variable. */
    private static void bindInputs(Run run, Scope scope, MicroProgram program, Map<String, Object> in) {
        int id = program.getNodeId();
        for (MicroProgram.Binding binding : program.getInputs()) {
            Object value;
            switch (binding.getKind()) {
                case "REF":
                    value = value(scope, binding.getRefNodeId(), binding.getRefName());
                    break;
                case "PARAM":
                    value = run.startParams.containsKey(binding.getName()) ? run.startParams.get(binding.getName()) : binding.getConstant();
                    break;
                default:
                    value = binding.getConstant();
            }
            in.put(binding.getName(), value);
            scope.put(id + "." + binding.getName(), value == null ? "" : value);
        }
    }

    /** Keeps a node's outputs: each declared output from the answer's value of that name. */
    private static void store(Run run, Scope scope, Action node, Map<String, Object> values) {
        List<String> names = outputNames(run, node);
        if (names.isEmpty()) {
            names = new ArrayList<>(values.keySet());
            names.remove(NodeServices.WHOLE);
        }
        for (String name : names) {
            Object value = values.containsKey(name) ? values.get(name) : values.get(NodeServices.WHOLE);
            scope.put(node.getId() + "." + name, value == null ? "" : value);
        }
    }

    /**
     * Runs the nodes inside a loop (round after round, until a break-loop node runs) or batch node
     * (items side by side, as many at a time as the node allows) over its arrays: each round sees
     * the items of this round as "array_item" (an older flow's "array.{{item}}", "array.{{index}}")
     * and the round's index as "item_index". Each output
     * collects one value a round when it is an array, else keeps the last round's. A round that
     * waits (for the user, the client or at a breakpoint) keeps where it stopped, and the node
     * goes on from there when it runs again; a batch whose rounds may wait runs them one by one.
     */
    private static Wait runRounds(Run run, Scope scope, MicroProgram program, boolean batch) throws Exception {
        int id = program.getNodeId();
        List<List<Object>> arrays = arrays(scope, program);
        int rounds = arrays.isEmpty() ? (batch ? 0 : MAX_ROUNDS) : arrays.stream().mapToInt(List::size).max().orElse(0);
        int parallel = 1;
        if (batch) {
            BatchAction node = (BatchAction) run.model.findActionById(id);
            rounds = Math.min(rounds, Math.max(node.getBatchLimit(), 1));
            parallel = run.debug != null || run.flow.getMicroPrograms().stream().anyMatch(p -> p.getBlockNodeId() == id
                    && List.of("AskUser", "CusOption", "PresetOption").contains(p.getOperation())) ? 1 : Math.max(node.getParallelLimit(), 1);
        }
        Block stopped = run.blocks.remove(id);
        List<Scope> done = stopped == null ? new ArrayList<>() : stopped.done;
        if (parallel == 1) {
            for (int i = stopped == null ? 0 : stopped.index; i < rounds; i++) {
                Scope round = stopped != null && i == stopped.index ? stopped.round : round(scope, program, arrays, i);
                Block at = stopped != null && i == stopped.index ? stopped : null;
                Wait wait = runBlock(run, round, id, at);
                if (wait != Wait.NO) {
                    run.blocks.get(id).done = done;
                    run.blocks.get(id).index = i;
                    scope.putAllOf(round);
                    return wait;
                }
                done.add(round);
                scope.putAllOf(round);
                if (round.broken) {
                    break;
                }
            }
        } else {
            ExecutorService pool = Executors.newFixedThreadPool(parallel);
            try {
                List<Future<Scope>> futures = new ArrayList<>();
                for (int i = 0; i < rounds; i++) {
                    Scope round = round(scope, program, arrays, i);
                    futures.add(pool.submit(() -> {
                        if (runBlock(run, round, id, null) != Wait.NO) {
                            throw new IllegalStateException("node " + id + " cannot wait in rounds run side by side");
                        }
                        return round;
                    }));
                }
                for (Future<Scope> future : futures) {
                    try {
                        done.add(future.get());
                    } catch (ExecutionException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            } finally {
                pool.shutdownNow();
            }
            if (!done.isEmpty()) {
                scope.putAllOf(done.get(done.size() - 1));
            }
        }
        for (MicroProgram.Binding output : program.getOutputs()) {
            List<Object> values = new ArrayList<>();
            for (Scope round : done) {
                values.add(bound(run, round, output));
            }
            Object value = output.isArray() ? values : values.isEmpty() ? "" : values.get(values.size() - 1);
            scope.put(id + "." + output.getName(), value == null ? "" : value);
        }
        return Wait.NO;
    }

    /** The most rounds a loop over no array runs while no break-loop node ends it. */
    private static final int MAX_ROUNDS = 1000;

    private static List<List<Object>> arrays(Scope scope, MicroProgram program) {
        List<List<Object>> arrays = new ArrayList<>();
        for (MicroProgram.Binding binding : program.getArrays()) {
            Object value = binding.getKind().equals("REF") ? value(scope, binding.getRefNodeId(), binding.getRefName()) : binding.getConstant();
            arrays.add(asList(value));
        }
        return arrays;
    }

    /** An array's items: a list as it is, JSON array text parsed, anything else one item. */
    static List<Object> asList(Object value) {
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        if (value == null || "".equals(value)) {
            return new ArrayList<>();
        }
        String text = value.toString().trim();
        if (text.startsWith("[")) {
            return new ArrayList<>(JSON.parseArray(text));
        }
        List<Object> one = new ArrayList<>();
        one.add(value);
        return one;
    }

    private static Scope round(Scope scope, MicroProgram program, List<List<Object>> arrays, int index) {
        Scope round = new Scope(scope);
        int id = program.getNodeId();
        for (int a = 0; a < arrays.size(); a++) {
            List<Object> items = arrays.get(a);
            String array = id + "." + program.getArrays().get(a).getName();
            Object item = index < items.size() ? items.get(index) : "";
            round.put(array + "_item", item);
            // an older flow's inner nodes name the item, its index and an object item's fields below the array
            round.put(array + ".{{item}}", item);
            round.put(array + ".{{index}}", index);
        }
        round.put(id + ".item_index", index);
        return round;
    }

    private static Object bound(Run run, Scope scope, MicroProgram.Binding binding) {
        return binding.getKind().equals("REF") ? value(scope, binding.getRefNodeId(), binding.getRefName()) : binding.getConstant();
    }

    /**
     * Runs the nodes of a block once: from its entry (or where the round stopped) along the
     * transfers whose conditions hold, until a node goes on to none inside the block or a
     * break-loop node runs. A node that waits, or a breakpoint, stops the round and keeps where.
     */
    private static Wait runBlock(Run run, Scope scope, int blockId, Block stopped) throws Exception {
        Integer nodeId = stopped == null ? run.flow.blockEntry(blockId) : stopped.nodeId;
        boolean resumed = stopped != null;
        if (stopped != null && stopped.after) {
            MicroProgram waited = run.flow.program(nodeId);
            nodeId = waited.getJumps().isEmpty() ? null : choose(run, scope, waited);
        }
        while (nodeId != null && !scope.broken) {
            MicroProgram program = run.flow.program(nodeId);
            if (program == null || program.getBlockNodeId() != blockId) {
                return Wait.NO;
            }
            if (run.debug != null && !resumed && String.valueOf(nodeId).equals(run.debug.getDebugNodeId())) {
                run.blocks.put(blockId, new Block(scope, nodeId, false));
                return Wait.BREAK;
            }
            resumed = false;
            Wait wait = execute(run, scope, program);
            if (run.debug != null && !run.blocks.containsKey(nodeId)) {
                run.debug.setExecNodeId(nodeId);
            }
            if (wait != Wait.NO) {
                if (wait != Wait.BREAK && !run.blocks.containsKey(nodeId)) {
                    run.waitNode = nodeId;
                    run.waitScope = scope;
                }
                // a node that waited goes on along its transfer; an inner block runs again
                run.blocks.put(blockId, new Block(scope, nodeId, !run.blocks.containsKey(nodeId)));
                return wait;
            }
            nodeId = scope.broken || program.getJumps().isEmpty() ? null : choose(run, scope, program);
        }
        return Wait.NO;
    }

    /** Where a round of a loop or batch node stopped: its round, the node to go on at or after, the rounds done. */
    static final class Block {
        private final Scope round;
        private final int nodeId;
        private final boolean after;
        private List<Scope> done;
        private int index;

        Block(Scope round, int nodeId, boolean after) {
            this.round = round;
            this.nodeId = nodeId;
            this.after = after;
        }
    }

    /** A tool node in batch mode: the tool once for each item of its batch arrays. */
    private static void runToolBatch(Run run, Scope scope, MicroProgram program, ToolAction node) throws Exception {
        List<List<Object>> arrays = arrays(scope, program);
        int rounds = Math.min(arrays.stream().mapToInt(List::size).max().orElse(0), Math.max(node.getBatchLimit(), 1));
        Map<String, List<Object>> collected = new LinkedHashMap<>();
        // the batch output (outputList) holds one object of the node's outputs a round
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < rounds; i++) {
            Scope round = round(scope, program, arrays, i);
            Map<String, Object> in = new LinkedHashMap<>();
            bindInputs(run, round, program, in);
            Map<String, Object> answer = NodeServices.tool(node, in, run.context);
            Map<String, Object> item = new LinkedHashMap<>();
            for (ParamDefinition output : node.getParamByGroup(node.getOutputParamGroup())) {
                Object value = answer.containsKey(output.getName()) ? answer.get(output.getName()) : answer.get(NodeServices.WHOLE);
                collected.computeIfAbsent(output.getName(), k -> new ArrayList<>()).add(value);
                item.put(output.getName(), value);
            }
            items.add(item.isEmpty() ? answer.get(NodeServices.WHOLE) : item);
        }
        for (ParamDefinition output : node.getBatchOutputParams()) {
            String name = output.getName();
            List<Object> values = collected.get(name);
            scope.put(node.getId() + "." + name, values == null ? items : values);
        }
        collected.forEach((name, values) -> scope.put(node.getId() + "." + name, values));
    }

    /**
     * A knowledge-answer node: the model with the node's prompts, the question and the retrieved
     * text filled in, after the session's last turns (its remember count) when chat messages are
     * on. With reference on, the pushed answer carries the sources of the document hits among its
     * inputs, {title, url, order} each file once, as the official-knowledge answer's "source".
     */
    private static void runRepoReply(Run run, Scope scope, RepoReplyAction node, Map<String, Object> in) throws Exception {
        RepoReplyConfig config = node.getRepoReplyConfig() == null ? new RepoReplyConfig() : node.getRepoReplyConfig();
        Map<String, String> values = texts(in);
        values.putIfAbsent("question", run.userInput == null ? "" : run.userInput);
        values.putIfAbsent("retrievalContent", "");
        String system = HandlerFactory.fillVariables(config.getSysPrompt(), values);
        String user = HandlerFactory.fillVariables(config.getUserPrompt(), values);
        if (user == null || user.trim().isEmpty()) {
            user = values.get("question");
        }
        List<Map<String, String>> history = config.isEnableChatMsg() && config.getRememberCount() != null
                ? HandlerFactory.history(run.context.getChatSessionId(), config.getRememberCount().intValue()) : List.of();
        Map<String, Object> extra = null;
        if (config.isReference()) {
            Map<Object, Map<String, Object>> sources = new LinkedHashMap<>();
            for (Object value : in.values()) {
                for (Object hit : value instanceof List ? (List<?>) value : List.of()) {
                    if (hit instanceof Map && ((Map<?, ?>) hit).get("fileUrl") != null) {
                        Map<String, Object> source = new LinkedHashMap<>();
                        source.put("title", ((Map<?, ?>) hit).get("fileName"));
                        source.put("url", ((Map<?, ?>) hit).get("fileUrl"));
                        source.put("order", sources.size() + 1);
                        sources.putIfAbsent(source.get("url"), source);
                    }
                }
            }
            extra = Map.of("source", new ArrayList<>(sources.values()));
        }
        String answer = ask(run, config.getLlm(), node.getId(), system, history, user, config.isShowMessage(), null, extra);
        store(run, scope, node, Map.of(NodeServices.WHOLE, answer == null ? "" : answer));
    }

    /**
     * An LLM node: in custom mode its stored prompt, on the prompt's model, in its style and after
     * its remembered turns, with the nearest passages of its repos and of the node's dynamic repo;
     * in template mode the node's own model and prompts. An output the prompt marks as parsed from
     * JSON takes that field of the answer, any other the whole answer.
     */
    private static void runLlm(Run run, Scope scope, LLMAction node, Map<String, Object> in) throws Exception {
        Map<String, String> values = texts(in);
        String system;
        String user;
        String serviceNumber;
        List<Map<String, String>> history = List.of();
        Map<String, Object> params = null;
        List<String> fromJson = new ArrayList<>();
        if (node.getPromptType() == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            DynamicObject prompt = BusinessDataServiceHelper.loadSingle(node.getLlmPromptId(), "gai_prompt");
            String text = prompt == null ? "" : StringUtils.defaultIfEmpty(prompt.getString("prompt_tag"), prompt.getString("prompt"));
            system = HandlerFactory.fillVariables(text, values);
            serviceNumber = prompt == null ? null : prompt.getString("language_model");
            user = StringUtils.defaultIfEmpty(values.get(Flow.LlmInput.USER_INPUT), values.get("userInputMapper"));
            List<Long> repoIds = new ArrayList<>(RepoService.promptRepoIds(prompt));
            for (Object repoId : asList(in.get(Flow.LlmInput.REPO))) {
                repoIds.add(Long.valueOf(repoId.toString()));
            }
            system = RepoService.withPassages(system, repoIds, StringUtils.defaultIfBlank(user, run.userInput));
            if (prompt != null) {
                params = LlmServiceFactory.getExecutor(null, false).getParamValues(LlmStyle.parse(prompt.getString("model_style")),
                        prompt.getString("customstyle"));
                history = HandlerFactory.history(run.context.getChatSessionId(), prompt.getInt("remembercount"));
                for (DynamicObject row : prompt.getDynamicObjectCollection("out_var_configs")) {
                    if (row.getBoolean("out_json_analysis")) {
                        fromJson.add(row.getString("out_var"));
                    }
                }
            }
        } else {
            serviceNumber = node.getLlm();
            system = HandlerFactory.fillVariables(node.getPromptTemplateContent().getSysPrompt(), values);
            user = HandlerFactory.fillVariables(node.getPromptTemplateContent().getUserPrompt(), values);
        }
        if (user == null || user.trim().isEmpty()) {
            user = run.userInput;
        }
        String answer = ask(run, serviceNumber, node.getId(), system, history, user, node.isStream(), params,
                Map.of("mergeLastMessageCard", node.isMergeLastMessageCard()));
        JSONObject json = null;
        try {
            json = answer != null && answer.trim().startsWith("{") ? JSON.parseObject(answer) : null;
        } catch (RuntimeException e) {
            json = null;
        }
        Map<String, Object> result = new HashMap<>();
        for (String name : outputNames(run, node)) {
            result.put(name, !fromJson.contains(name) ? answer : json == null ? null : json.get(name));
        }
        result.put(NodeServices.WHOLE, answer);
        store(run, scope, node, result);
    }

    /**
     * Asks the model service of a node with a system message, the earlier turns and the user's
     * message, in the given parameters (the style; none: the model's own); a streamed answer goes
     * to the chat chunk by chunk, with the extra data, and is kept among the session's messages.
     */
    private static String ask(Run run, String serviceNumber, int nodeId, String system, List<Map<String, String>> history, String user,
            boolean stream, Map<String, Object> params, Map<String, Object> extra) throws Exception {
        if (StringUtils.isBlank(serviceNumber)) {
            throw new IllegalStateException("node " + nodeId + " names no model service");
        }
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service.isEmpty()) {
            throw new IllegalStateException("model service " + serviceNumber + " of node " + nodeId + " is not registered");
        }
        List<Map<String, String>> messages = new ArrayList<>();
        if (system != null && !system.trim().isEmpty()) {
            messages.add(message("system", system));
        }
        messages.addAll(history);
        messages.add(message("user", user));
        LlmService llm = LlmServiceFactory.getExecutor(null, stream);
        String chatSessionId = run.context.getChatSessionId();
        String answer = TraceLogWriter.chat(chatSessionId, llm, service, messages, params, chunk -> push(run, chunk, true, extra),
                () -> "true".equals(FlowCacheData.getCache(chatSessionId, CANCELLED)));
        if (stream) {
            MessageService.insertMessage(chatSessionId, answer, null, null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
        }
        return answer;
    }

    private static Map<String, String> texts(Map<String, Object> in) {
        Map<String, String> values = new HashMap<>();
        in.forEach((k, v) -> values.put(k, v == null ? "" : v instanceof String ? (String) v : JSON.toJSONString(v)));
        return values;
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
                : node instanceof AskUserAction ? ((AskUserAction) node).getOutputVarList()
                : node instanceof CodeAction ? ((CodeAction) node).getOutputVarList()
                : node instanceof ToolAction ? ((ToolAction) node).getOutputVarList()
                : node instanceof RepoAction ? ((RepoAction) node).getOutputVarList()
                : node instanceof RepoReplyAction ? ((RepoReplyAction) node).getOutputVarList() : null;
        if (vars != null) {
            for (Var var : vars) {
                names.add(var.getName());
            }
        }
        if (names.isEmpty() && node instanceof LLMAction && ((LLMAction) node).getPromptType() == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            // a custom prompt keeps its outputs in its own out_var_configs
            for (Var var : LegacyMigrationHelper.customPromptOutputVars(((LLMAction) node).getLlmPromptId())) {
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

    /**
     * Pushes the rows of a message or ask-user node to the chat as one message: their text, each
     * row with its message type (Text unless the node says otherwise) under "messages", and the
     * node's switches.
     */
    private static void say(Run run, Action node, Map<String, Object> in, boolean save, Map<String, Object> switches) {
        String text = join(in);
        Map<String, String> types = new HashMap<>();
        List<Var> vars = node instanceof MessageAction ? ((MessageAction) node).getVarList() : ((AskUserAction) node).getVarList();
        (vars == null ? List.<Var>of() : vars).forEach(var -> types.put(var.getName(), var.getType()));
        node.getInputParams().stream().filter(p -> p instanceof MessageParamDefinition && ((MessageParamDefinition) p).getMessageType() != null)
                .forEach(p -> types.put(p.getName(), ((MessageParamDefinition) p).getMessageType().getValue()));
        List<Map<String, Object>> messages = new ArrayList<>();
        in.forEach((name, value) -> messages.add(Map.of("type", StringUtils.defaultIfEmpty(types.get(name), MessageType.Text.getValue()),
                "content", value == null ? "" : value)));
        Map<String, Object> extra = new HashMap<>(switches);
        extra.put("messages", messages);
        push(run, text, false, extra);
        if (save) {
            MessageService.insertMessage(run.context.getChatSessionId(), text, null, null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
        }
    }

    /** Pushes a text to the session's chat; a page without the chat control does not stop the run. */
    private static void push(Run run, String text, boolean stream, Map<String, Object> extra) {
        try {
            synchronized (run.pushLock) {
                PushMsgService.pushStreamChat(run.context, run.taskId, String.valueOf(run.model.getId()), run.index++, text, stream, extra);
            }
        } catch (RuntimeException e) {
            log.info("flow {}: the chat of session {} cannot be reached: {}", run.model.getId(), run.context.getChatSessionId(), e.getMessage());
        }
    }

    /** The node the program goes on to: the first jump with no condition or a condition that holds. */
    private static Integer choose(Run run, Scope scope, MicroProgram program) {
        for (MicroProgram.Jump jump : program.getJumps()) {
            Condition condition = jump.getCondition();
            if (condition == null || condition.getConditionRows() == null || condition.getConditionRows().isEmpty()
                    || holds(scope, condition)) {
                return jump.getToNodeId();
            }
        }
        return null;
    }

    private static boolean holds(Scope scope, Condition condition) {
        boolean or = condition.getRelation() == Condition.RelationType.OR;
        for (Condition.Row row : condition.getConditionRows()) {
            boolean result = holds(scope, row);
            if (or && result) {
                return true;
            }
            if (!or && !result) {
                return false;
            }
        }
        return !or;
    }

    private static boolean holds(Scope scope, Condition.Row row) {
        Object left = row.getLeftParamPath() != null ? value(scope, row.getLeftParamPath()) : value(scope, row.getLeftNodeId(), row.getLeftVarName());
        Condition.Operator op = row.getOperator() == null ? Condition.Operator.EQUAL : row.getOperator();
        String l = left == null ? "" : left.toString();
        if (op == Condition.Operator.IS_NULL) {
            return l.isEmpty();
        }
        if (op == Condition.Operator.IS_NOT_NULL) {
            return !l.isEmpty();
        }
        Object right = row.getValueType() == Condition.ValueType.PARAM
                ? (row.getRightParamPath() != null ? value(scope, row.getRightParamPath()) : value(scope, row.getRightNodeId(), row.getRightVarName()))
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

    private static Object value(Scope scope, NodeParamPath path) {
        return value(scope, path.getNodeIdAtInt(), path.getFullPath().substring(path.getNodeId().length() + 1));
    }

    /**
     * A variable of a node; a name with dots or [*] below a variable reads into its JSON value,
     * and a field below an array reads that field of each item, or in a round of an older
     * loop or batch over that array, of the round's item (blank past the array's end).
     */
    private static Object value(Scope scope, int nodeId, String name) {
        if (name == null) {
            return null;
        }
        String key = nodeId + "." + name;
        if (scope.has(key)) {
            return scope.get(key);
        }
        int cut = name.length();
        while ((cut = Math.max(name.lastIndexOf('.', cut - 1), name.lastIndexOf('[', cut - 1))) > 0) {
            String below = nodeId + "." + name.substring(0, cut);
            Object base = scope.has(below + ".{{item}}") ? scope.get(below + ".{{item}}") : scope.get(below);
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
                // a field of an array is the field of each of its items
                current = current instanceof List ? ((List<?>) current).stream().map(item -> walk(item, field)).collect(Collectors.toList())
                        : current instanceof Map ? ((Map<?, ?>) current).get(field) : null;
            }
            if (segment.endsWith("[*]") && !(current instanceof List)) {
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
            run.vars.put(run.flow.getStartNodeId() + ".debug_error", message == null ? "" : message);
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
        if (run.debug == null && !"true".equals(FlowCacheData.getCache(run.context.getChatSessionId(), CANCELLED))) {
            recommend(run);
        }
        TraceLogWriter.endFlow(run.context.getChatSessionId(), JSON.toJSONString(values));
        try {
            PushMsgService.pushWaitingDone(run.context);
        } catch (RuntimeException e) {
            log.info("flow {} done; the chat cannot be reached", run.model.getId());
        }
    }

    /**
     * Follows the answer of a run with the questions its enabled recommended-question node
     * suggests (at most its number): the questions of its QA repos nearest to the user's input, at
     * or above its similarity, or the lines its model writes with its prompt. They go to the chat
     * as one "recommendQuestion" message; a failure leaves the answer without them.
     */
    private static void recommend(Run run) {
        RecommendAction node = (RecommendAction) run.model.getActions().stream()
                .filter(RecommendAction.class::isInstance).findFirst().orElse(null);
        if (node == null || !Boolean.TRUE.equals(node.getEnable()) || StringUtils.isBlank(run.userInput)) {
            return;
        }
        int num = node.getGenerateNum() == null ? RecommendNodeApplication.DEFAULT_NUM : node.getGenerateNum();
        try {
            List<String> questions;
            if (RecommendAction.GenerateWay.QA.getValue().equals(node.getGenerateWay())) {
                questions = RecommendNodeApplication.qaQuestions(node.getRepoIdList(), run.userInput,
                        node.getSimilarity() == null ? RecommendNodeApplication.DEFAULT_SIMILARITY : node.getSimilarity(), num);
            } else {
                String system = StringUtils.defaultString(node.getUserPrompt()) + "\nWrite " + num
                        + " questions the user may ask next, one a line.";
                String answer = ask(run, node.getLlmNumber(), node.getId(), system, List.of(), run.userInput, false, null, null);
                questions = java.util.Arrays.stream(StringUtils.defaultString(answer).split("\n"))
                        .map(line -> line.replaceFirst("^\\s*(?:[-*]|\\d+[.)])\\s*", "").trim())
                        .filter(line -> !line.isEmpty()).limit(num).collect(Collectors.toList());
            }
            List<SuggestedAskData> asks = new ArrayList<>();
            for (String question : questions) {
                SuggestedAskData ask = new SuggestedAskData();
                ask.setQuestion(question);
                asks.add(ask);
            }
            if (!asks.isEmpty()) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("taskId", run.taskId);
                data.put("flowId", String.valueOf(run.model.getId()));
                data.put("suggestedAsks", asks);
                PushMsgService.pushResult(run.context, "recommendQuestion", data);
            }
        } catch (Exception e) {
            log.info("flow {}: no recommended questions: {}", run.model.getId(), e.getMessage());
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

    /**
     * The variables the nodes of a run see, by "nodeId.name": the run's own, or those of one round
     * of a loop or batch node, which sees the run's beneath its own.
     */
    static final class Scope {
        private final Map<String, Object> own = Collections.synchronizedMap(new LinkedHashMap<>());
        private final Scope parent;
        /** Whether a break-loop node ran in this round. */
        private volatile boolean broken;

        Scope(Scope parent) {
            this.parent = parent;
        }

        boolean has(String key) {
            return own.containsKey(key) || parent != null && parent.has(key);
        }

        Object get(String key) {
            return own.containsKey(key) ? own.get(key) : parent == null ? null : parent.get(key);
        }

        void put(String key, Object value) {
            own.put(key, value);
        }

        void putAllOf(Scope other) {
            own.putAll(other.own);
        }

        void forEach(java.util.function.BiConsumer<String, Object> action) {
            synchronized (own) {
                own.forEach(action);
            }
        }
    }

    /** One run of a flow in a session. */
    static final class Run {
        private final Context context;
        private final kd.ai.gai.core.engine.flow.Flow model;
        private final Flow flow;
        private final Scope vars = new Scope(null);
        private final String taskId = UUID.randomUUID().toString().replace("-", "");
        private final CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        private Map<String, String> startParams;
        private String userInput;
        private DebugInfo debug;
        private int next;
        private int index;
        /** Guards the index of the chunks pushed to the chat. */
        private final Object pushLock = new Object();
        private volatile boolean waitingUser;
        private volatile boolean waitingForward;
        /** The loop and batch nodes the run waits in, by node id. */
        private final Map<Integer, Block> blocks = new ConcurrentHashMap<>();
        /** The node the run waits at for the user or the client, and the variables it sees. */
        private int waitNode;
        private Scope waitScope;

        private Run(Context context, kd.ai.gai.core.engine.flow.Flow model) {
            this.context = context;
            this.model = model;
            this.flow = Flow.build(model);
        }
    }
}
