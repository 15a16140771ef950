/*
 * Carries one stored chat message for the history view: its id, the chat and trace it belongs to,
 * who wrote it, its text, any reasoning text and when it was made. The instance is built empty and
 * filled through setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.Date;

/**
 * One message of a chat as the history lists it.
 */
public class ChatMessageDTO {
    private String id;
    private String chatSessionId;
    private String chatTraceId;
    /** Who wrote it: a ChatMessageTypeEnum name. */
    private String type;
    private String content;
    /**
     * Kept in its own field beside content; null until set, as are all fields here.
     */
    private String think;
    /**
     * java.util.Date is mutable and the getter returns the stored object, so a caller that changes
     * it changes this message.
     */
    private Date createTime;

    public ChatMessageDTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThink() {
        return think;
    }

    public void setThink(String think) {
        this.think = think;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
