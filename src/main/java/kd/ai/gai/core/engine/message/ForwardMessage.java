package kd.ai.gai.core.engine.message;

/**
 * A paused flow run the chat asks to resume.
 */
public class ForwardMessage {
    private String chatSessionId;
    private long flowId;

    public ForwardMessage() {
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }
}
