package kd.ai.gai.core.engine;

import kd.ai.gai.core.enuz.SLIDEENV;

/**
 * The state of one chat session: who chats, with which assistant, on which page.
 */
public class Context {
    private long userId;
    private String chatSessionId;
    private String rootPageId;
    private Long assistantId;
    private SLIDEENV slideenv;
    private long time;

    public Context() {
    }

    public Context(long userId, String chatSessionId) {
        this.userId = userId;
        this.chatSessionId = chatSessionId;
        this.time = System.currentTimeMillis();
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public void setSlideenv(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
