package kd.ai.gai.core.enuz.agent;

/**
 * How an agent plans its steps.
 */
public enum RoleModeEnum {
    REACT("react");

    private final String id;

    RoleModeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
