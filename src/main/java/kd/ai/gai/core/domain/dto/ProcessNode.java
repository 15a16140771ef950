package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.engine.flow.Action;

/**
 * A node of a flow as the node forms see it: id, name and type code.
 */
public class ProcessNode {
    private int nodeId;
    private String name;
    private String type;

    public ProcessNode() {
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The node of an action.
     */
    public static ProcessNode parse(Action action) {
        ProcessNode node = new ProcessNode();
        node.setNodeId(action.getId());
        node.setName(action.getName());
        node.setType(action.getType());
        return node;
    }
}
