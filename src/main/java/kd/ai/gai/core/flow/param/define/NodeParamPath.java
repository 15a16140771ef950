package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * The path of a parameter of a flow node: the node id, the name of the node's parameter and the
 * property path inside it. The full path is written as
 * {@code nodeId.paramName.prop[*].sub}: each property segment follows a dot, and a segment that
 * starts with "[" (an array element, "[*]") follows the previous one directly.
 */
public class NodeParamPath {

    private String nodeId;
    private String outputParamName;
    private List<String> propertyPath = new ArrayList<>();

    /**
     * The node id as text; it is the decimal id of a flow node.
     */
    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * The node id as a number. A blank or non-numeric id throws NumberFormatException.
     */
    @JSONField(serialize = false, deserialize = false)
    public int getNodeIdAtInt() {
        return Integer.parseInt(nodeId.trim());
    }

    public String getOutputParamName() {
        return outputParamName;
    }

    public void setOutputParamName(String outputParamName) {
        this.outputParamName = outputParamName;
    }

    /**
     * The property segments below the parameter, outermost first; never null.
     */
    public List<String> getPropertyPath() {
        return propertyPath;
    }

    public void setPropertyPath(List<String> propertyPath) {
        this.propertyPath = propertyPath == null ? new ArrayList<>() : new ArrayList<>(propertyPath);
    }

    /**
     * The path as text, built from the current node id, parameter name and property segments.
     */
    @JSONField(serialize = false, deserialize = false)
    public String getFullPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(nodeId).append('.').append(outputParamName);
        for (String segment : propertyPath) {
            if (!segment.startsWith("[")) {
                sb.append('.');
            }
            sb.append(segment);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
