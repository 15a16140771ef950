/*
 * Holds three plain text settings: the model service number and the user and system prompts. It is
 * a mutable bean with no checks, so any field may be null.
 */
package kd.ai.gai.core.engine.flow;

/**
 * The model and prompts a natural-language bill query node turns the question into a query
 * with.
 */
public class QueryEntityConfig {

    private String llm;
    private String userPrompt;
    private String sysPrompt;

    public QueryEntityConfig() {
    }

    /**
     * Stores the three values as given, with no null or blank checks. The no-argument constructor
     * leaves all three null.
     */
    public QueryEntityConfig(String llm, String userPrompt, String sysPrompt) {
        this.llm = llm;
        this.userPrompt = userPrompt;
        this.sysPrompt = sysPrompt;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
    }
}
