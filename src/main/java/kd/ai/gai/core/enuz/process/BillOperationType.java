package kd.ai.gai.core.enuz.process;

/**
 * The bill operations a bill-operate node may run, by operation type.
 */
public enum BillOperationType {
    SAVE("save"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    DELETE("delete");

    private final String type;

    BillOperationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
