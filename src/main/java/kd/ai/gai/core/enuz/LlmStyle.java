package kd.ai.gai.core.enuz;

import java.util.Locale;

/**
 * The answer style of a model call; {@link #getValue()} is the stored value.
 */
public enum LlmStyle {
    CREATIVITY,
    BALANCE,
    PRECISION,
    CUSTOM;

    /**
     * The stored value: the constant name in lower case.
     */
    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The style of a stored value or constant name, ignoring case; null for a blank or unknown
     * text.
     */
    public static LlmStyle parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (LlmStyle style : values()) {
            if (style.name().equalsIgnoreCase(value)) {
                return style;
            }
        }
        return null;
    }
}
