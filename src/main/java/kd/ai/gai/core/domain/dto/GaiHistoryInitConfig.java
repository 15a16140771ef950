/*
 * Plain holder built either empty and filled by setters, or all at once by the four-argument
 * constructor. The ids are boxed Long, so an unset assistant or user stays null rather than 0.
 */
package kd.ai.gai.core.domain.dto;

/**
 * The configuration a chat-history control is initialised with: the chat and the answer it shows.
 */
public class GaiHistoryInitConfig {
    private String chatSessionId;
    private String chatTraceId;
    private Long assistantId;
    private Long userId;

    public GaiHistoryInitConfig() {
    }

    /**
     * Stores the arguments as given, in the order session, trace, assistant, user, and keeps any
     * null among them.
     */
    public GaiHistoryInitConfig(String chatSessionId, String chatTraceId, Long assistantId, Long userId) {
        this.chatSessionId = chatSessionId;
        this.chatTraceId = chatTraceId;
        this.assistantId = assistantId;
        this.userId = userId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
