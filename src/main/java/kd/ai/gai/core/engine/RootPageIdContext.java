package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * What a root page keeps for its assistant panel: the chat session and data shared across its pages.
 */
public class RootPageIdContext {
    private String chatSessionId;
    private final Map<String, String> data = new HashMap<>();
    private long time;

    public RootPageIdContext() {
    }

    public RootPageIdContext(String chatSessionId) {
        this.chatSessionId = chatSessionId;
        this.time = System.currentTimeMillis();
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
