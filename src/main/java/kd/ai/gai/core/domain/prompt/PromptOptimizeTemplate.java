package kd.ai.gai.core.domain.prompt;

/**
 * The settings of prompt optimising: the model-service instance and the request text.
 */
public class PromptOptimizeTemplate {
    private String llm;
    private String prompt;

    public PromptOptimizeTemplate() {
    }

    public PromptOptimizeTemplate(String llm, String prompt) {
        this.llm = llm;
        this.prompt = prompt;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
}
