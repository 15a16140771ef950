/*
 * Carries one chat for the history list: its id, title, the last text the user sent and its
 * creation time, all null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.Date;

/**
 * A chat as the history lists it.
 */
public class ChatSessionDTO {
    private String id;
    private String title;
    private String lastUserMessage;
    /**
     * The getter hands out the stored mutable Date itself, not a copy.
     */
    private Date createTime;

    public ChatSessionDTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastUserMessage() {
        return lastUserMessage;
    }

    public void setLastUserMessage(String lastUserMessage) {
        this.lastUserMessage = lastUserMessage;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
