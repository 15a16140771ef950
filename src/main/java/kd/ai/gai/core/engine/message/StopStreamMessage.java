package kd.ai.gai.core.engine.message;

/**
 * Asks the engine to stop streaming an answer.
 */
public class StopStreamMessage {
    private String taskId;
    private long flowId;

    public StopStreamMessage() {
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }
}
