package kd.ai.gai.flow.script;

/**
 * Helpers of the script engine.
 */
public final class Util {

    private Util() {
    }

    /**
     * The message a person reads for a failed script: the error's own message, or its type when it
     * has none, followed by the messages of its causes.
     */
    public static String formatException(Exception e) {
        StringBuilder sb = new StringBuilder();
        Throwable t = e;
        while (t != null) {
            if (sb.length() > 0) {
                sb.append(" <- ");
            }
            sb.append(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            t = t.getCause() == t ? null : t.getCause();
        }
        return sb.toString();
    }
}
