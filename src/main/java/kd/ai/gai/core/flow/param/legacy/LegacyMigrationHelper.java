/*
 * Migrates one legacy node in a single pass. `migrateNode` picks a branch by node kind and
 * collects new input and output definitions. Each definition comes from `param`, which delegates
 * to `FlowConfigParamHelper.createCustomDefParam`. Reference paths are built from `VarMapper`s as
 * "outNodeId.outVarName". Variable lists are fetched per node class by `inputVars` and
 * `outputVars`, with null lists read as empty through `nonNull`. The collected lists are written
 * only into groups that are still empty. `customPromptOutputVars` loads output variables from a
 * `gai_prompt` record when an LLM node's template declares none.
 */
package kd.ai.gai.core.flow.param.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * Moves the parameters of a node of a flow written in the old property mode (variable lists and
 * variable mappings) into the parameter groups of the variable mode.
 */
public final class LegacyMigrationHelper {

    /**
     * Start-node variables whose names begin with this prefix are left out of the inputs list; the
     * `addSystemParamDefinition` call that follows is made instead.
     */
    private static final String SYSTEM_PREFIX = "system.";

    private LegacyMigrationHelper() {
    }

    /**
     * Fills the node's input and output groups from its old variables, leaving a group that
     * already holds parameters as it is. The start node's input variables become its inputs (the
     * system variables become its system parameters); the end node's output variables become its
     * inputs, referencing what its mappings name; any other node's mappings become inputs
     * referencing the mapped upstream variable, typed as the node's variable of that name, and its
     * output variables become its outputs.
     */
    public static void migrateNode(Action node) {
        List<ParamDefinition> inputs = new ArrayList<>();
        List<ParamDefinition> outputs = new ArrayList<>();
        if (node instanceof Start) {
            for (Var var : nonNull(((Start) node).getInputVars())) {
                // Variables with a null name are skipped here, while the end-node branch keeps
                // them.
                if (var.getName() != null && !var.getName().startsWith(SYSTEM_PREFIX)) {
                    inputs.add(param(ParamDirection.INPUT, var.getName(), var.getDesc(), var.getType(), null));
                }
            }
            ((Start) node).addSystemParamDefinition();
        } else if (node instanceof End) {
            End end = (End) node;
            for (Var var : nonNull(end.getOutputVars())) {
                inputs.add(param(ParamDirection.INPUT, var.getName(), var.getDesc(), var.getType(),
                        sourceOf(end.getOutParamMap(), var.getName())));
            }
        } else {
            List<Var> vars = inputVars(node);
            // Each mapper yields one input, even when no node variable of that name exists;
            // description and type are then null. For example, inVarName "q" mapped from node "n1"
            // variable "answer" gives input "q" referencing "n1.answer".
            for (VarMapper mapper : nonNull(node.getInParamMap())) {
                Var var = find(vars, mapper.getInVarName());
                inputs.add(param(ParamDirection.INPUT, mapper.getInVarName(), var == null ? null : var.getDesc(),
                        var == null ? null : var.getType(), path(mapper)));
            }
            for (Var var : outputVars(node)) {
                outputs.add(param(ParamDirection.OUTPUT, var.getName(), var.getDesc(), var.getType(), null));
            }
        }
        // A group that already holds parameters is kept as it is, so a node migrated earlier or
        // edited in the variable mode is not overwritten. An empty collected list also leaves the
        // group untouched.
        if (!inputs.isEmpty() && node.getInputParams().isEmpty()) {
            node.setParams(node.getInputParamGroup(), inputs);
        }
        if (!outputs.isEmpty() && node.getOutputParams().isEmpty()) {
            node.setParams(node.getOutputParamGroup(), outputs);
        }
    }

    private static ParamDefinition param(ParamDirection direction, String name, String desc, String type,
                                         String referencePath) {
        ParamDefinition definition = FlowConfigParamHelper.createCustomDefParam(null, direction, name, desc,
                type, false, null, referencePath);
        // Set after creation so that a referencing input takes the structure of the referenced
        // parameter rather than keeping its own.
        definition.setHeterogeneousReference(false);
        return definition;
    }

    /**
     * The first mapper whose inVarName equals the name wins; a null name or no match gives null,
     * and the input is created without a reference path.
     */
    private static String sourceOf(List<VarMapper> mappers, String name) {
        for (VarMapper mapper : nonNull(mappers)) {
            if (name != null && name.equals(mapper.getInVarName())) {
                return path(mapper);
            }
        }
        return null;
    }

    private static String path(VarMapper mapper) {
        // With outNodeId "n1" and outVarName "answer" the result is "n1.answer". A null outVarName
        // gives null, meaning no reference.
        return mapper.getOutVarName() == null ? null : mapper.getOutNodeId() + "." + mapper.getOutVarName();
    }

    /**
     * A linear scan that returns the first variable with this name, so later duplicates are
     * ignored; a null name never matches.
     */
    private static Var find(List<Var> vars, String name) {
        for (Var var : vars) {
            if (name != null && name.equals(var.getName())) {
                return var;
            }
        }
        return null;
    }

    /**
     * The instanceof checks run in this order and the first matching type decides which list is
     * used. Unlisted node kinds contribute no typed variables, so their mapped inputs get null
     * description and type.
     */
    private static List<Var> inputVars(Action node) {
        if (node instanceof LLMAction) {
            return ((LLMAction) node).getPromptTemplateContent() == null ? Collections.emptyList()
                    : nonNull(((LLMAction) node).getPromptTemplateContent().getInputVarList());
        }
        if (node instanceof RepoReplyAction) {
            return nonNull(((RepoReplyAction) node).getVarList());
        }
        if (node instanceof RepoAction) {
            return nonNull(((RepoAction) node).getVarList());
        }
        if (node instanceof AskUserAction) {
            return nonNull(((AskUserAction) node).getVarList());
        }
        if (node instanceof CodeAction) {
            return nonNull(((CodeAction) node).getVarList());
        }
        if (node instanceof MessageAction) {
            return nonNull(((MessageAction) node).getVarList());
        }
        if (node instanceof LoopAction) {
            return nonNull(((LoopAction) node).getVarList());
        }
        if (node instanceof ParallelAction) {
            return nonNull(((ParallelAction) node).getVarList());
        }
        return Collections.emptyList();
    }

    private static List<Var> outputVars(Action node) {
        if (node instanceof LLMAction) {
            LLMAction llm = (LLMAction) node;
            List<Var> vars = llm.getPromptTemplateContent() == null ? Collections.emptyList()
                    : nonNull(llm.getPromptTemplateContent().getOutputVarList());
            // Falls back to the custom prompt's outputs only when the template yields no output
            // variables and a positive prompt id is set. For example, a null template with prompt
            // id 42 loads the outputs of prompt 42.
            return vars.isEmpty() && llm.getLlmPromptId() > 0 ? customPromptOutputVars(llm.getLlmPromptId()) : vars;
        }
        if (node instanceof RepoReplyAction) {
            return nonNull(((RepoReplyAction) node).getOutputVarList());
        }
        if (node instanceof RepoAction) {
            return nonNull(((RepoAction) node).getOutputVarList());
        }
        if (node instanceof AskUserAction) {
            return nonNull(((AskUserAction) node).getOutputVarList());
        }
        if (node instanceof CodeAction) {
            return nonNull(((CodeAction) node).getOutputVarList());
        }
        if (node instanceof ToolAction) {
            return nonNull(((ToolAction) node).getOutputVarList());
        }
        if (node instanceof LoopAction) {
            return nonNull(((LoopAction) node).getOutputVars());
        }
        if (node instanceof ParallelAction) {
            return nonNull(((ParallelAction) node).getOutputVars());
        }
        return Collections.emptyList();
    }

    /** The output variables of a custom prompt (gai_prompt), which it keeps in its out_var_configs. */
    public static List<Var> customPromptOutputVars(long promptId) {
        List<Var> vars = new java.util.ArrayList<>();
        // A missing record gives an empty list rather than an error.
        kd.bos.dataentity.entity.DynamicObject prompt = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(promptId, "gai_prompt");
        if (prompt != null) {
            for (kd.bos.dataentity.entity.DynamicObject row : prompt.getDynamicObjectCollection("out_var_configs")) {
                // Rows with a null or empty `out_var` are skipped. Each `Var` is built from the
                // `out_var`, `out_var_type` and `out_var_name` columns in that order.
                if (row.getString("out_var") != null && !row.getString("out_var").isEmpty()) {
                    vars.add(new Var(row.getString("out_var"), row.getString("out_var_type"), row.getString("out_var_name")));
                }
            }
        }
        return vars;
    }

    /**
     * The shared immutable empty list is returned for null; callers here only iterate or read it,
     * never add to it.
     */
    private static <T> List<T> nonNull(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
