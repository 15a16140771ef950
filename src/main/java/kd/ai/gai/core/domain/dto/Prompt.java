/*
 * Plain holder of the settings one model call reads from a prompt. Every field is set through its
 * setter, and nothing is checked or derived here. The id is a boxed Long and stays null until set,
 * while remembercount is an int that reads 0 until set.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Date;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * A prompt as a model call uses it: model, style, text, memory, repositories and outputs.
 */
public class Prompt {
    private Long id;
    private LLM llm;
    /** The model-service instance that answers. */
    private String serviceNumber;
    private LlmStyle llmStyle;
    /** The model parameters of a custom style, as JSON. */
    private String customStyle;
    private String prompt;
    /** How many earlier messages are sent along. */
    private int remembercount;
    /**
     * Ids of the repositories tied to the prompt, stored as given and null until set.
     */
    private List<Long> repoIds;
    /**
     * The prompt's output variables, stored by reference as given and null until set.
     */
    private List<PromptOutVar> promptOutVarList;
    /**
     * java.util.Date is mutable and the getter returns the stored instance, so changing that
     * instance changes this prompt's time too.
     */
    private Date createTime;

    public Prompt() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public LlmStyle getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(LlmStyle llmStyle) {
        this.llmStyle = llmStyle;
    }

    public String getCustomStyle() {
        return customStyle;
    }

    public void setCustomStyle(String customStyle) {
        this.customStyle = customStyle;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public int getRemembercount() {
        return remembercount;
    }

    /**
     * No range check is made, so a zero or negative count is stored as given.
     */
    public void setRemembercount(int remembercount) {
        this.remembercount = remembercount;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public List<PromptOutVar> getPromptOutVarList() {
        return promptOutVarList;
    }

    public void setPromptOutVarList(List<PromptOutVar> promptOutVarList) {
        this.promptOutVarList = promptOutVarList;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
