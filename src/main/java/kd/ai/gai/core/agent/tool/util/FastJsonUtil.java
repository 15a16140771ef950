package kd.ai.gai.core.agent.tool.util;

/**
 * JSON text helpers of the tool configurations.
 */
public final class FastJsonUtil {

    private FastJsonUtil() {
    }

    /**
     * Removes the spaces, tabs and line breaks between the tokens of a JSON text, keeping those
     * inside string values. Null stays null.
     */
    public static String removeWhitespaceAndNewlines(String json) {
        if (json == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(json.length());
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                out.append(c);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                out.append(c);
            } else if (!Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
