package kd.ai.gai.core.nl2api.enumtype;

/**
 * How an entity's rows are uploaded.
 */
public enum UploadTypeEnum {
    /** Every row, each time. */
    ALL("all");

    private final String key;

    UploadTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
