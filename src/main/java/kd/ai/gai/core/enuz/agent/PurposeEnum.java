package kd.ai.gai.core.enuz.agent;

/**
 * What an uploaded chat file is for.
 */
public enum PurposeEnum {
    USER("user");

    private final String id;

    PurposeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
