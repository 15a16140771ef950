package kd.ai.gai.core.flow.param.builder;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;

/**
 * Builds the path of a node's parameter: the node id, the parameter name and, optionally, the
 * property segments below it.
 */
public final class ParamPathBuilder {

    private final String nodeId;
    private final String paramName;
    private final List<String> propertyPath = new ArrayList<>();

    private ParamPathBuilder(String nodeId, String paramName) {
        this.nodeId = nodeId;
        this.paramName = paramName;
    }

    public static ParamPathBuilder builder(String nodeId, String paramName) {
        return new ParamPathBuilder(nodeId, paramName);
    }

    public NodeParamPath build() {
        NodeParamPath path = new NodeParamPath();
        path.setNodeId(nodeId);
        path.setOutputParamName(paramName);
        path.setPropertyPath(propertyPath);
        return path;
    }
}
