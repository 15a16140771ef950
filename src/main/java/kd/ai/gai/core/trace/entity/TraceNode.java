package kd.ai.gai.core.trace.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node of the log tree: a session, a trace or a step. Two nodes are equal when their ids are.
 */
public class TraceNode {
    private String nodeId;
    /** Name of the node; for a step, its step-type code. */
    private String nodeName;
    private String parentNodeId;
    /** One of {@link kd.ai.gai.core.trace.constant.Constant.NodeType}. */
    private String nodeType;
    /** Text shown in the tree. */
    private String displayName;
    private List<TraceNode> childs = new ArrayList<>();

    public TraceNode() {
    }

    public TraceNode(String nodeId, String nodeName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    public TraceNode(String nodeId, String nodeName, String parentNodeId, String nodeType) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.parentNodeId = parentNodeId;
        this.nodeType = nodeType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The child nodes; the list can be changed and is never null.
     */
    public List<TraceNode> getChilds() {
        return childs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TraceNode)) {
            return false;
        }
        return Objects.equals(nodeId, ((TraceNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }
}
