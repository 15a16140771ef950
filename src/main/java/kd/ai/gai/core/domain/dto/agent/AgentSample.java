/*
 * Holds the seven scalar fields an agent shows in a chat panel listing, the same ones Agent
 * carries but without its tool, prompt and repository lists. All fields start null and are set one
 * by one.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * An agent as the chat panel lists it.
 */
public class AgentSample {
    /**
     * Boxed Long, null until set; the other fields are strings and likewise null on a fresh
     * instance.
     */
    private Long agentId;
    private String name;
    private String number;
    private String picture;
    private String bgColor;
    private String prologue;
    private String description;

    public AgentSample() {
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
