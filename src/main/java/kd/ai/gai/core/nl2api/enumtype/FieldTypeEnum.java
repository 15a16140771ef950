package kd.ai.gai.core.nl2api.enumtype;

/**
 * Field types of a data-source field; the id is the upper-case type name.
 */
public enum FieldTypeEnum {
    STRING("STRING"),
    LONG("LONG"),
    INT("INT"),
    DECIMAL("DECIMAL"),
    DATE("DATE"),
    DATETIME("DATETIME"),
    BOOLEAN("BOOLEAN");

    private final String id;

    FieldTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
