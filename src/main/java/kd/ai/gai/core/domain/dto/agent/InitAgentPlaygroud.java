/*
 * Pairs the chat session id with the listing view of the agent, both null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * What the agent playground is initialised with.
 */
public class InitAgentPlaygroud {
    private String chatSessionId;
    /**
     * An AgentSample, not an Agent, so no skill lists come with it.
     */
    private AgentSample agent;

    public InitAgentPlaygroud() {
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public AgentSample getAgent() {
        return agent;
    }

    public void setAgent(AgentSample agent) {
        this.agent = agent;
    }
}
