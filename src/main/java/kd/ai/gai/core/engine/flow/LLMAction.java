package kd.ai.gai.core.engine.flow;

/**
 * An LLM node: sends a prompt to a model service. In custom-prompt mode it uses a saved prompt
 * (llmPromptId) with the user input and dynamic repository taken from upstream parameters; in
 * template mode it uses a model and the prompt template content.
 */
public class LLMAction extends Action {

    private long llmPromptId;
    private VarMapper userInputMapper;
    private VarMapper repoMapper;
    private boolean stream;
    private boolean mergeLastMessageCard;
    private int promptType;
    private String llm;
    private PromptTemplateContent promptTemplateContent = new PromptTemplateContent();

    /**
     * The id of the saved prompt used in custom-prompt mode; 0 when none is linked.
     */
    public long getLlmPromptId() {
        return llmPromptId;
    }

    public void setLlmPromptId(long llmPromptId) {
        this.llmPromptId = llmPromptId;
    }

    public VarMapper getUserInputMapper() {
        return userInputMapper;
    }

    public void setUserInputMapper(VarMapper userInputMapper) {
        this.userInputMapper = userInputMapper;
    }

    public VarMapper getRepoMapper() {
        return repoMapper;
    }

    public void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }

    /**
     * Whether the answer is streamed to the chat.
     */
    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    /**
     * The prompt mode: the code of a PromptTemplateType.
     */
    public int getPromptType() {
        return promptType;
    }

    public void setPromptType(int promptType) {
        this.promptType = promptType;
    }

    /**
     * The number of the model service used in template mode.
     */
    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    /**
     * The template prompt; never null.
     */
    public PromptTemplateContent getPromptTemplateContent() {
        return promptTemplateContent;
    }

    public void setPromptTemplateContent(PromptTemplateContent promptTemplateContent) {
        this.promptTemplateContent = promptTemplateContent == null ? new PromptTemplateContent() : promptTemplateContent;
    }
}
