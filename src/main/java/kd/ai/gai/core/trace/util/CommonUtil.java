package kd.ai.gai.core.trace.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers of the trace records.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    /** The stack trace of an error as text; empty for null. */
    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
