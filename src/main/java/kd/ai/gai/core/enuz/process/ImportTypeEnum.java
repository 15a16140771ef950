package kd.ai.gai.core.enuz.process;

/**
 * How imported processes meet existing ones.
 */
public enum ImportTypeEnum {
    INCREMENT("increment");

    private final String id;

    ImportTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
