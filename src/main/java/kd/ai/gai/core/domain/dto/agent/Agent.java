/*
 * Carries an agent's display fields together with the tools, prompts and repositories it uses,
 * each as a list of small id, name and number records. It has the same seven scalar fields as
 * AgentSample and adds these three lists. Instances start empty and are filled through setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * An agent with the skills it uses.
 */
public class Agent {
    /**
     * Boxed Long, so it stays null until set rather than reading 0 as a primitive would.
     */
    private Long agentId;
    private String name;
    private String number;
    private String picture;
    private String bgColor;
    private String prologue;
    private String description;
    /**
     * The three skill lists are null until set, not empty, so callers must check before iterating.
     */
    private List<Tool> toolList;
    private List<Prompt> promptList;
    private List<Repo> repoList;

    public Agent() {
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

    public List<Tool> getToolList() {
        return toolList;
    }

    public void setToolList(List<Tool> toolList) {
        // Stores the caller's list itself, so later changes to that list show through this agent.
        this.toolList = toolList;
    }

    public List<Prompt> getPromptList() {
        return promptList;
    }

    public void setPromptList(List<Prompt> promptList) {
        this.promptList = promptList;
    }

    public List<Repo> getRepoList() {
        return repoList;
    }

    public void setRepoList(List<Repo> repoList) {
        this.repoList = repoList;
    }
}
