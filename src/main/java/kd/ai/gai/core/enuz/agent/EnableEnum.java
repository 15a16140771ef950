package kd.ai.gai.core.enuz.agent;

/**
 * Yes or no as the product stores it: 1 or 0.
 */
public enum EnableEnum {
    YES(1),
    NO(0);

    private final int key;

    EnableEnum(int key) {
        this.key = key;
    }

    public Integer getKey() {
        return key;
    }

    /**
     * The key as text: "1" or "0".
     */
    public String getKeyStr() {
        return String.valueOf(key);
    }
}
