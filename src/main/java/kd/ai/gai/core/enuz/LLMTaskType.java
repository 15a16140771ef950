package kd.ai.gai.core.enuz;

/**
 * What a model is picked for; the id scopes the model list offered.
 */
public enum LLMTaskType {
    PROCESS("process"),
    PROMPT("prompt");

    private final String id;

    LLMTaskType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
