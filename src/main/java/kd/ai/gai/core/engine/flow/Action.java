package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.node.DesignNode;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * A node that does something in a flow. Its parameter definitions are kept in named groups
 * (group name to parameter name to definition, in the order they were added); the input and
 * output groups are named by the action. Older flows keep their inputs as variable mappers
 * ({@link #getInParamMap()}). Read from JSON, each action comes back as the subclass of its type
 * code.
 */
@JSONType(deserializer = ActionJsonDeserializer.class)
public class Action extends Node implements DesignNode {

    /**
     * The default name of the input parameter group.
     */
    static final String INPUT_GROUP = "INPUT_GROUP";
    /**
     * The default name of the output parameter group.
     */
    static final String OUTPUT_GROUP = "OUTPUT_GROUP";

    private List<VarMapper> inParamMap = new ArrayList<>();
    private Map<String, Map<String, ParamDefinition>> params = new LinkedHashMap<>();
    private String inputParamGroup = INPUT_GROUP;
    private String outputParamGroup = OUTPUT_GROUP;

    /**
     * Where each input variable of an older flow takes its value from.
     */
    public List<VarMapper> getInParamMap() {
        return inParamMap;
    }

    public void setInParamMap(List<VarMapper> inParamMap) {
        this.inParamMap = inParamMap;
    }

    /**
     * All parameter groups: group name to parameter name to definition. The map is the action's
     * own, so changes to it change the action.
     */
    public Map<String, Map<String, ParamDefinition>> getParams() {
        return params;
    }

    /**
     * Replaces all groups; the linked maps keep the order of groups and parameters when the
     * action is read from JSON.
     */
    public void setParams(LinkedHashMap<String, LinkedHashMap<String, ParamDefinition>> params) {
        this.params = new LinkedHashMap<>();
        if (params != null) {
            params.forEach((group, defs) -> this.params.put(group,
                    defs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(defs)));
        }
    }

    /**
     * Replaces the definitions of one group with the given ones, keyed by name.
     */
    public void setParams(String group, Collection<ParamDefinition> definitions) {
        Map<String, ParamDefinition> groupParams = new LinkedHashMap<>();
        for (ParamDefinition definition : definitions) {
            groupParams.put(definition.getName(), definition);
        }
        params.put(group, groupParams);
    }

    /**
     * The definitions of one group in order, as a new list (empty for an unknown group).
     */
    public List<ParamDefinition> getParamByGroup(String group) {
        Map<String, ParamDefinition> groupParams = params.get(group);
        return groupParams == null ? new ArrayList<>() : new ArrayList<>(groupParams.values());
    }

    public Optional<ParamDefinition> getParamByName(String group, String name) {
        Map<String, ParamDefinition> groupParams = params.get(group);
        return groupParams == null ? Optional.empty() : Optional.ofNullable(groupParams.get(name));
    }

    /**
     * Adds a definition to a group; a definition of the same name in that group is replaced.
     */
    public void addParam(String group, ParamDefinition definition) {
        params.computeIfAbsent(group, key -> new LinkedHashMap<>()).put(definition.getName(), definition);
    }

    public void clearGroupParams(String group) {
        params.remove(group);
    }

    public String getInputParamGroup() {
        return inputParamGroup;
    }

    public void setInputParamGroup(String inputParamGroup) {
        this.inputParamGroup = inputParamGroup;
    }

    public String getOutputParamGroup() {
        return outputParamGroup;
    }

    public void setOutputParamGroup(String outputParamGroup) {
        this.outputParamGroup = outputParamGroup;
    }

    /**
     * The input group's definitions, as a new list.
     */
    @JSONField(serialize = false, deserialize = false)
    public List<ParamDefinition> getInputParams() {
        return getParamByGroup(inputParamGroup);
    }

    /**
     * The definitions later nodes may reference (the output group's), as a new list.
     */
    @Override
    @JSONField(serialize = false, deserialize = false)
    public List<ParamDefinition> getOutputParams() {
        return getParamByGroup(outputParamGroup);
    }

    /**
     * Brings every plain reference of this action up to date with the parameter it references:
     * a referenced object's properties, a referenced array's item and a referenced basic type are
     * copied from the current definition in the flow. Heterogeneous references keep their own
     * structure, and references that no longer resolve are left as they are.
     */
    public void compileParamReference(Flow flow) {
        for (Map<String, ParamDefinition> groupParams : params.values()) {
            for (ParamDefinition definition : groupParams.values()) {
                if (!definition.isReference() || definition.isHeterogeneousReference()) {
                    continue;
                }
                findReferenced(flow, definition.getReferencePath())
                        .ifPresent(source -> copyStructure(source, definition));
            }
        }
    }

    private static Optional<ParamDefinition> findReferenced(Flow flow, NodeParamPath path) {
        Node node;
        try {
            node = flow.findNodeById(path.getNodeIdAtInt());
        } catch (RuntimeException e) {
            return Optional.empty();
        }
        if (!(node instanceof Action)) {
            return Optional.empty();
        }
        Action source = (Action) node;
        ParamDefinition found = findByName(source.getOutputParams(), path.getOutputParamName());
        if (found == null) {
            for (Map<String, ParamDefinition> groupParams : source.params.values()) {
                found = groupParams.get(path.getOutputParamName());
                if (found != null) {
                    break;
                }
            }
        }
        for (String segment : path.getPropertyPath()) {
            if (found == null) {
                break;
            }
            found = walk(found, segment);
        }
        return Optional.ofNullable(found);
    }

    private static ParamDefinition walk(ParamDefinition current, String segment) {
        String name = segment;
        ParamDefinition node = current;
        int bracket = name.indexOf('[');
        String suffix = bracket >= 0 ? name.substring(bracket) : "";
        name = bracket >= 0 ? name.substring(0, bracket) : name;
        if (!name.isEmpty()) {
            if (node instanceof ArrayParamDefinition) {
                node = ((ArrayParamDefinition) node).getItemDefinition();
            }
            node = node instanceof ObjectParamDefinition
                    ? findByName(((ObjectParamDefinition) node).getProperties(), name) : null;
        }
        for (int i = suffix.indexOf("[*]"); node != null && i >= 0; i = suffix.indexOf("[*]", i + 3)) {
            node = node instanceof ArrayParamDefinition ? ((ArrayParamDefinition) node).getItemDefinition() : null;
        }
        return node;
    }

    private static ParamDefinition findByName(List<ParamDefinition> definitions, String name) {
        for (ParamDefinition definition : definitions) {
            if (definition != null && name != null && name.equals(definition.getName())) {
                return definition;
            }
        }
        return null;
    }

    private static void copyStructure(ParamDefinition source, ParamDefinition target) {
        if (target instanceof ObjectParamDefinition && source instanceof ObjectParamDefinition) {
            List<ParamDefinition> copies = new ArrayList<>();
            for (ParamDefinition property : ((ObjectParamDefinition) source).getProperties()) {
                copies.add(copy(property));
            }
            ((ObjectParamDefinition) target).setProperties(copies);
        } else if (target instanceof ArrayParamDefinition && source instanceof ArrayParamDefinition) {
            ParamDefinition item = ((ArrayParamDefinition) source).getItemDefinition();
            ((ArrayParamDefinition) target).setItemDefinition(item == null ? null : copy(item));
        } else if (target instanceof BasicParamDefinition && source instanceof BasicParamDefinition) {
            ((BasicParamDefinition) target).setType(source.getType());
        }
    }

    private static ParamDefinition copy(ParamDefinition definition) {
        return JsonUtil.fromJson(JsonUtil.toJson(definition), ParamDefinition.class);
    }

    static List<ParamDefinition> concat(List<ParamDefinition> first, List<ParamDefinition> second) {
        List<ParamDefinition> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }
}
