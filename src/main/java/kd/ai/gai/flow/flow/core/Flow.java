package kd.ai.gai.flow.flow.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.flow.flow.core.MicroProgram.Binding;

/**
 * A task flow made ready to run: one micro program per node reachable from the start, in the
 * order a breadth-first walk from the start meets them. A flow in VARIABLE mode binds the inputs
 * its parameter definitions declare; an older flow binds its variable lists and mappers.
 */
public class Flow {

    private long id;
    private String name;
    private String paramMode;
    private int startNodeId;
    private int endNodeId;
    private final Map<Integer, MicroProgram> programs = new LinkedHashMap<>();

    /** The flow of a task flow model. */
    public static Flow build(kd.ai.gai.core.engine.flow.Flow model) {
        Flow flow = new Flow();
        flow.id = model.getId();
        flow.name = model.getName();
        flow.paramMode = ParamMode.VARIABLE.name().equals(model.getParamMode()) ? ParamMode.VARIABLE.name() : ParamMode.PROPERTY.name();
        flow.startNodeId = model.getStart().getId();
        flow.endNodeId = model.getEnd().getId();
        Deque<Action> queue = new ArrayDeque<>();
        queue.add(model.getStart());
        while (!queue.isEmpty()) {
            Action node = queue.poll();
            if (flow.programs.containsKey(node.getId())) {
                continue;
            }
            MicroProgram program = flow.compile(node);
            flow.programs.put(node.getId(), program);
            // the nodes inside a loop or batch block are reached from the block's node
            for (Action inner : model.getActions()) {
                if (inner.getBlockNodeId() == node.getId()) {
                    queue.add(inner);
                }
            }
            for (Integer transferId : node.getTransferOutList()) {
                Transfer transfer = model.findTransferById(transferId);
                if (transfer == null) {
                    continue;
                }
                program.getJumps().add(new MicroProgram.Jump(transfer.getId(), transfer.getToNodeId(), transfer.getCondition()));
                Action next = model.findActionById(transfer.getToNodeId());
                if (next != null) {
                    queue.add(next);
                }
            }
        }
        return flow;
    }

    private MicroProgram compile(Action node) {
        MicroProgram program = new MicroProgram();
        program.setNodeId(node.getId());
        program.setName(node.getName());
        ProcessNodeType type = node.getNodeType();
        // the start of a batch block that the debugger's loop-to-batch conversion writes (type 16)
        // starts its block as a loop start does
        program.setOperation(type == ProcessNodeType.StartParallel ? ProcessNodeType.StartLoop.name() : type != null ? type.name() : "Unknown");
        program.setBlockNodeId(node.getBlockNodeId());
        List<Binding> inputs = program.getInputs();
        if (ParamMode.VARIABLE.name().equals(paramMode)) {
            bind(node, type == null ? "" : ARRAY_GROUPS.getOrDefault(type, ""), program.getArrays());
            if (type == ProcessNodeType.Loop || type == ProcessNodeType.Parallel) {
                bind(node, node.getOutputParamGroup(), program.getOutputs());
            }
            String group = node instanceof End ? node.getOutputParamGroup() : node.getInputParamGroup();
            for (ParamDefinition definition : node.getParamByGroup(group)) {
                if (node instanceof Start) {
                    Object constant = definition.isConstant() ? definition.getConstantValue() : null;
                    inputs.add(Binding.param(definition.getName(), constant == null ? null : constant.toString()));
                } else if (definition.isReference()) {
                    NodeParamPath path = definition.getReferencePath();
                    String refName = path.getFullPath().substring(path.getNodeId().length() + 1);
                    inputs.add(Binding.ref(definition.getName(), path.getNodeIdAtInt(), refName));
                } else if (definition.isConstant()) {
                    Object constant = definition.getConstantValue();
                    inputs.add(Binding.constant(definition.getName(), constant == null ? null : constant.toString()));
                }
            }
            bind(node, "DEFAULT_GROUP", inputs);
            return program;
        }
        if (node instanceof Start) {
            for (Var var : nonNull(((Start) node).getInputVars())) {
                // the system variables are the run's own, set before the start's inputs
                if (var.getName() != null && !var.getName().startsWith("system.")) {
                    inputs.add(Binding.param(var.getName(), var.isInput() ? var.getValue() : null));
                }
            }
            return program;
        }
        if (node instanceof End) {
            for (VarMapper mapper : nonNull(((End) node).getOutParamMap())) {
                inputs.add(Binding.ref(mapper.getInVarName(), mapper.getOutNodeId(), mapper.getOutVarName()));
            }
            return program;
        }
        if (node instanceof LoopAction || node instanceof ParallelAction) {
            // an older loop or batch node runs over its arrays, typed into its form or named by
            // its input mappers, and collects what its output mappers name
            List<Var> arrays = node instanceof LoopAction ? ((LoopAction) node).getVarList() : ((ParallelAction) node).getVarList();
            List<VarMapper> outputs = node instanceof LoopAction ? ((LoopAction) node).getOutParamMap() : ((ParallelAction) node).getOutParamMap();
            for (Var var : nonNull(arrays)) {
                if (var.isInput()) {
                    program.getArrays().add(Binding.constant(var.getName(), var.getValue()));
                }
            }
            for (VarMapper mapper : nonNull(node.getInParamMap())) {
                program.getArrays().add(Binding.ref(mapper.getInVarName(), mapper.getOutNodeId(), mapper.getOutVarName()));
            }
            List<String> loopVars = new ArrayList<>();
            if (node instanceof LoopAction) {
                // a loop's variables, mapped or typed, are its inputs
                for (VarMapper mapper : nonNull(((LoopAction) node).getLoopParamMap())) {
                    inputs.add(Binding.ref(mapper.getInVarName(), mapper.getOutNodeId(), mapper.getOutVarName()));
                    loopVars.add(mapper.getInVarName());
                }
                for (Var var : nonNull(((LoopAction) node).getLoopVarList())) {
                    if (var.isInput()) {
                        inputs.add(Binding.constant(var.getName(), var.getValue()));
                    }
                    loopVars.add(var.getName());
                }
            }
            for (VarMapper mapper : nonNull(outputs)) {
                Binding output = Binding.ref(mapper.getInVarName(), mapper.getOutNodeId(), mapper.getOutVarName());
                // an inner node's value gives one value a round; the loop's own variable its value after the last
                output.setArray(mapper.getOutNodeId() != node.getId() || !loopVars.contains(mapper.getOutVarName()));
                program.getOutputs().add(output);
            }
        }
        for (VarMapper mapper : nonNull(node.getInParamMap())) {
            inputs.add(Binding.ref(mapper.getInVarName(), mapper.getOutNodeId(), mapper.getOutVarName()));
        }
        List<Var> typedIn = new ArrayList<>();
        if (node instanceof LLMAction) {
            LLMAction llm = (LLMAction) node;
            if (llm.getUserInputMapper() != null && llm.getUserInputMapper().getOutVarName() != null) {
                VarMapper mapper = llm.getUserInputMapper();
                inputs.add(Binding.ref(LlmInput.USER_INPUT, mapper.getOutNodeId(), mapper.getOutVarName()));
            }
            if (llm.getRepoMapper() != null && llm.getRepoMapper().getOutVarName() != null) {
                VarMapper mapper = llm.getRepoMapper();
                inputs.add(Binding.ref(LlmInput.REPO, mapper.getOutNodeId(), mapper.getOutVarName()));
            }
            typedIn.addAll(nonNull(llm.getPromptTemplateContent().getInputVarList()));
        } else if (node instanceof MessageAction) {
            typedIn.addAll(nonNull(((MessageAction) node).getVarList()));
        } else if (node instanceof AskUserAction) {
            typedIn.addAll(nonNull(((AskUserAction) node).getVarList()));
        } else if (node instanceof CodeAction) {
            typedIn.addAll(nonNull(((CodeAction) node).getVarList()));
        } else if (node instanceof ToolAction) {
            typedIn.addAll(nonNull(((ToolAction) node).getInputVarList()));
        } else if (node instanceof RepoAction) {
            RepoAction repo = (RepoAction) node;
            typedIn.addAll(nonNull(repo.getVarList()));
            // a dynamic type searches the repos its mapper's variable names, under the designer's mapper names
            if (repo.getRepoMapper() != null && repo.getRepoMapper().getOutVarName() != null) {
                inputs.add(Binding.ref("repoMapper", repo.getRepoMapper().getOutNodeId(), repo.getRepoMapper().getOutVarName()));
            }
            if (repo.getUniversalRepoMapper() != null && repo.getUniversalRepoMapper().getOutVarName() != null) {
                inputs.add(Binding.ref("universalRepoMapper", repo.getUniversalRepoMapper().getOutNodeId(), repo.getUniversalRepoMapper().getOutVarName()));
            }
        } else if (node instanceof RepoReplyAction) {
            typedIn.addAll(nonNull(((RepoReplyAction) node).getVarList()));
        }
        for (Var var : typedIn) {
            if (var.isInput() && inputs.stream().noneMatch(b -> b.getName().equals(var.getName()))) {
                inputs.add(Binding.constant(var.getName(), var.getValue()));
            }
        }
        return program;
    }

    /** The groups of the arrays a loop or batch node runs over. */
    private static final Map<ProcessNodeType, String> ARRAY_GROUPS = Map.of(ProcessNodeType.Loop, "LOOP_ARR_GROUP",
            ProcessNodeType.Parallel, "INPUT_GROUP", ProcessNodeType.Tool, "BATCH_INPUT_GROUP");

    /** Binds the references and constants of a parameter group. */
    private static void bind(Action node, String group, List<Binding> bindings) {
        for (ParamDefinition definition : node.getParamByGroup(group)) {
            Binding binding = null;
            if (definition.isReference()) {
                NodeParamPath path = definition.getReferencePath();
                binding = Binding.ref(definition.getName(), path.getNodeIdAtInt(), path.getFullPath().substring(path.getNodeId().length() + 1));
            } else if (definition.isConstant()) {
                Object constant = definition.getConstantValue();
                binding = Binding.constant(definition.getName(), constant == null ? null : constant.toString());
            }
            if (binding != null) {
                binding.setArray(definition instanceof ArrayParamDefinition);
                bindings.add(binding);
            }
        }
    }

    private static <T> List<T> nonNull(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    /** The names of an LLM node's inputs that the engine reads besides the prompt's own. */
    static final class LlmInput {
        static final String USER_INPUT = "user_input";
        /** The id of the repo searched besides the prompt's own (the form's dynamic repo). */
        static final String REPO = "repoMapper";

        private LlmInput() {
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParamMode() {
        return paramMode;
    }

    public int getStartNodeId() {
        return startNodeId;
    }

    public int getEndNodeId() {
        return endNodeId;
    }

    /** The programs of the nodes, in the order the flow meets them. */
    public List<MicroProgram> getMicroPrograms() {
        return new ArrayList<>(programs.values());
    }

    /** The program of a node, or null when the start does not reach it. */
    public MicroProgram program(int nodeId) {
        return programs.get(nodeId);
    }

    /**
     * The node a block (a loop or batch node) starts its rounds at: its loop-start node, else the
     * inner node no other inner node goes on to; null for a block without nodes.
     */
    public Integer blockEntry(int blockNodeId) {
        List<Integer> inner = new ArrayList<>();
        java.util.Set<Integer> reached = new java.util.HashSet<>();
        for (MicroProgram program : programs.values()) {
            if (program.getBlockNodeId() == blockNodeId) {
                if (ProcessNodeType.StartLoop.name().equals(program.getOperation())) {
                    return program.getNodeId();
                }
                inner.add(program.getNodeId());
                program.getJumps().forEach(jump -> reached.add(jump.getToNodeId()));
            }
        }
        return inner.stream().filter(id -> !reached.contains(id)).findFirst().orElse(inner.isEmpty() ? null : inner.get(0));
    }

    /** The flow as text: each node with its type and the nodes it goes on to. */
    public String dumpDiagram() {
        StringBuilder sb = new StringBuilder();
        sb.append("flow ").append(id).append(' ').append(name).append(" [").append(paramMode).append("]\n");
        for (MicroProgram program : programs.values()) {
            sb.append('[').append(program.getNodeId()).append("] ").append(program.getName())
                    .append(" (").append(program.getOperation()).append(")\n");
            for (MicroProgram.Jump jump : program.getJumps()) {
                MicroProgram to = programs.get(jump.getToNodeId());
                sb.append("  --> [").append(jump.getToNodeId()).append("] ").append(to == null ? "?" : to.getName());
                if (!jump.getWhen().isEmpty()) {
                    sb.append("  when ").append(jump.getWhen());
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /** The micro programs of all nodes as text. */
    public String dumpMicroPrograms() {
        StringBuilder sb = new StringBuilder();
        for (MicroProgram program : programs.values()) {
            sb.append(program.dump());
        }
        return sb.toString();
    }
}
