package kd.ai.gai.core.enuz.agent;

/**
 * Who made an agent: the product (system) or a user (custom).
 */
public enum AgentTypeEnum {
    SYSTEM("system"),
    CUSTOM("custom");

    private final String id;

    AgentTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
