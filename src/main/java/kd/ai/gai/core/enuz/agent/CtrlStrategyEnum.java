package kd.ai.gai.core.enuz.agent;

/**
 * How a record is shared between organisations.
 */
public enum CtrlStrategyEnum {
    ALL("all");

    private final String id;

    CtrlStrategyEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
