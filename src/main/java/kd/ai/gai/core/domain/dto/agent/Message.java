/*
 * Holds one chat message as stored: the chat and trace it belongs to, the assistant and user ids,
 * and the text. Every field is boxed or a string, so each is null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * A stored chat message.
 */
public class Message {
    private String chatSessionId;
    private String chatTraceId;
    /**
     * The assistant and user ids are boxed Longs, so either can be null, unlike the primitive id
     * of FileInfo.
     */
    private Long assistantId;
    private Long userId;
    private String content;

    public Message() {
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
