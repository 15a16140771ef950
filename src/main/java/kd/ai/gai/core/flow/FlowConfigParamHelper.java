package kd.ai.gai.core.flow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds the parameter definitions the node configuration pages save: references to upstream
 * parameters, custom definitions typed by their type text, and the array form of parameters that
 * a block node (loop, parallel) collects from its inner nodes.
 */
public final class FlowConfigParamHelper {

    private static final String KEY_MUST = "must";

    private FlowConfigParamHelper() {
    }

    /**
     * The array that collects a definition once per pass of a block: an array of the same name,
     * direction, visibility, description and settings, whose item is the definition.
     */
    public static ParamDefinition wrapperArrayParamDefinition(ParamDefinition definition) {
        ArrayParamDefinition array = new ArrayParamDefinition(definition.getName(), definition);
        array.setDisplayName(definition.getDisplayName());
        array.setDescription(definition.getDescription());
        array.setDirection(definition.getDirection());
        array.setVisibility(definition.getVisibility());
        array.setSource(definition.getSource());
        array.setReferencePath(definition.getReferencePath());
        array.setHeterogeneousReference(definition.isHeterogeneousReference());
        array.setCustomProperties(definition.getCustomProperties());
        return array;
    }

    /**
     * The parameter named paramName of the node nodeId, as the node currentAction sees it: first
     * among the node's output parameters, then in any of its groups (such as the item and index a
     * loop gives its inner nodes). Empty when the node or the parameter does not exist.
     */
    public static Optional<ParamDefinition> findParentParamDefinition(Flow flow, Action currentAction,
                                                                      String nodeId, String paramName) {
        if (flow == null || nodeId == null || paramName == null) {
            return Optional.empty();
        }
        Action node;
        try {
            node = flow.findActionById(Integer.parseInt(nodeId.trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
        if (node == null) {
            return Optional.empty();
        }
        Optional<ParamDefinition> found = findByName(node.getOutputParams(), paramName);
        if (found.isPresent()) {
            return found;
        }
        for (Map<String, ParamDefinition> groupParams : node.getParams().values()) {
            ParamDefinition definition = groupParams.get(paramName);
            if (definition != null) {
                return Optional.of(definition);
            }
        }
        return Optional.empty();
    }

    /**
     * A definition named name that references the parameter at fullPath, with its structure.
     * When the referenced node sits inside the block of this action, the definition is the array
     * the block collects. When the path does not resolve, or the type is a message type, the
     * definition is a custom one of the given type that still references the path, so checking it
     * reports the missing source.
     */
    public static ParamDefinition createReferenceParamDefinition(Flow flow, Action action, ParamDirection direction,
                                                                 String name, String desc, String type,
                                                                 String fullPath) {
        NodeParamPath path = ParamPathHelper.parseFullPath(fullPath);
        Optional<ParamDefinition> parent = findParentParamDefinition(flow, action, path.getNodeId(),
                path.getOutputParamName());
        ParamDefinition definition = null;
        // a message row keeps the message type the person chose
        if (parent.isPresent() && !(createByType(name, type) instanceof MessageParamDefinition)) {
            try {
                definition = ParamReferenceHelper.resolveReference(name, parent.get(), path);
            } catch (IllegalArgumentException e) {
                definition = null;
            }
        }
        if (definition == null) {
            definition = createByType(name, type);
            definition.setSource(ParamSource.REFERENCE);
            definition.setReferencePath(path);
        } else if (action != null && flow.getBlockNodeIdByActionId(path.getNodeIdAtInt()) == action.getId()) {
            definition = wrapperArrayParamDefinition(definition);
        }
        definition.setDescription(desc);
        definition.setDirection(direction);
        definition.setCustomProperties(null);
        return definition;
    }

    /**
     * A definition of the parameter a configuration row defines itself: typed by the type text,
     * a constant (value set by the caller), a reference to refPath, or a value made at run time.
     * The row's "must" value, where the row has that field, becomes the "isMust" setting.
     */
    public static ParamDefinition createCustomDefParam(DynamicObject row, ParamDirection direction, String name,
                                                       String desc, String type, boolean isConstant,
                                                       String constantValue, String refPath) {
        ParamDefinition definition = createByType(name, type);
        definition.setDescription(desc);
        definition.setDirection(direction);
        if (isConstant) {
            definition.setSource(ParamSource.CONSTANT);
            definition.setConstantValue(constantValue);
        } else if (refPath != null && !refPath.trim().isEmpty()) {
            definition.setSource(ParamSource.REFERENCE);
            definition.setReferencePath(ParamPathHelper.parseFullPath(refPath));
            definition.setHeterogeneousReference(true);
        }
        if (row != null && row.getDynamicObjectType().getProperties().containsKey(KEY_MUST)) {
            String must = row.getString(KEY_MUST);
            if (must != null && !must.isEmpty()) {
                Map<String, String> properties = new HashMap<>(1);
                properties.put("isMust", must);
                definition.setCustomProperties(properties);
            }
        }
        return definition;
    }

    /**
     * An empty definition of the type text: a message type ("Text", "Picture", "Iframe",
     * "HyperLink"), "Object", "Array&lt;X&gt;" (item "item" of type X, String when no X is given)
     * or a basic type.
     */
    private static ParamDefinition createByType(String name, String type) {
        for (MessageType messageType : MessageType.values()) {
            if (messageType.getValue().equals(type)) {
                return new MessageParamDefinition(name, messageType);
            }
        }
        ParamType paramType = ParamType.convertStringToParamType(type);
        if (paramType == ParamType.OBJECT) {
            return new ObjectParamDefinition(name);
        }
        if (paramType == ParamType.ARRAY) {
            String text = type.trim();
            int open = text.indexOf('<');
            int close = text.lastIndexOf('>');
            String itemType = open >= 0 && close > open ? text.substring(open + 1, close) : null;
            return new ArrayParamDefinition(name, createByType("item", itemType));
        }
        return new BasicParamDefinition(name, paramType);
    }

    private static Optional<ParamDefinition> findByName(List<ParamDefinition> definitions, String name) {
        for (ParamDefinition definition : definitions) {
            if (definition != null && name.equals(definition.getName())) {
                return Optional.of(definition);
            }
        }
        return Optional.empty();
    }
}
