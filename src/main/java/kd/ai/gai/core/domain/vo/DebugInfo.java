package kd.ai.gai.core.domain.vo;

/**
 * The state of a debug run of a flow: the node to stop at, the node run last, and whether the run waits.
 */
public class DebugInfo {
    /** The node to stop before; null to run on. */
    private String debugNodeId;
    /** The node run last; -1 for none. */
    private int execNodeId = -1;
    private boolean suspend;
    private Long flowId;

    public DebugInfo() {
    }

    public DebugInfo(String debugNodeId) {
        this.debugNodeId = debugNodeId;
    }

    public String getDebugNodeId() {
        return debugNodeId;
    }

    public void setDebugNodeId(String debugNodeId) {
        this.debugNodeId = debugNodeId;
    }

    public int getExecNodeId() {
        return execNodeId;
    }

    public void setExecNodeId(int execNodeId) {
        this.execNodeId = execNodeId;
    }

    public boolean isSuspend() {
        return suspend;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }

    public Long getFlowId() {
        return flowId;
    }

    public void setFlowId(Long flowId) {
        this.flowId = flowId;
    }
}
