package kd.ai.gai.plugin.common;

/**
 * The result of checking one node (or link) of a flow, as the designer's canvas shows it:
 * the node id, the status ("pass" or "error") and the message.
 */
public class NodeValidateInfo {

    /**
     * The status values sent to the canvas.
     */
    public enum ValidateStatus {
        PASS("pass"),
        ERROR("error");

        private final String value;

        ValidateStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private int nodeId;
    private String status;
    private String validMessage;

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValidMessage() {
        return validMessage;
    }

    public void setValidMessage(String validMessage) {
        this.validMessage = validMessage;
    }

    /**
     * A new object with the same node id, status and message.
     */
    public NodeValidateInfo copy() {
        NodeValidateInfo info = new NodeValidateInfo();
        info.setNodeId(nodeId);
        info.setStatus(status);
        info.setValidMessage(validMessage);
        return info;
    }
}
