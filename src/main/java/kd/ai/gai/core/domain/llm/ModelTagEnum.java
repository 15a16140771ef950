package kd.ai.gai.core.domain.llm;

/**
 * The capability tags of a model-service instance; {@link #getTagKey()} is the stored tag.
 */
public enum ModelTagEnum {
    REASONING_CONTENT("reasoning_content");

    private final String tagKey;

    ModelTagEnum(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagKey() {
        return tagKey;
    }
}
