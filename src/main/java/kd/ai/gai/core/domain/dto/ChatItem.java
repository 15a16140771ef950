package kd.ai.gai.core.domain.dto;

/**
 * One message of a chat history.
 */
public class ChatItem {
    /** Who wrote it: 0 the user, 1 the assistant. */
    private int role;
    private String content;
    /** The model's reasoning, or null. */
    private String think;

    public ChatItem() {
    }

    public ChatItem(int role, String content, String think) {
        this.role = role;
        this.content = content;
        this.think = think;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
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
}
