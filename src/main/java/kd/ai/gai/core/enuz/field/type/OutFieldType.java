package kd.ai.gai.core.enuz.field.type;

/**
 * The value types of a prompt's output variable; {@link #getType()} is the stored type text.
 */
public enum OutFieldType {
    STRING("String");

    private final String type;

    OutFieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
