package kd.ai.gai.core.nl2api.enumtype;

/**
 * Kinds of node in the business-object tree.
 */
public enum XtypeEnum {
    /** A business object. */
    ENTITY("entity"),
    /** A grouping node: all, a cloud or an app. */
    CATALOG("catalog");

    private final String key;

    XtypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
