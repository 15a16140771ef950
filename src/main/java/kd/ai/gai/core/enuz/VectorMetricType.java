package kd.ai.gai.core.enuz;

/**
 * How vectors are compared in a vector index.
 */
public enum VectorMetricType {
    L2,
    COSINE;

    /**
     * The metric with this name, ignoring case; null for a blank or unknown text.
     */
    public static VectorMetricType parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (VectorMetricType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
