// Stand-in for the host's exception utilities.
package kd.bos.util;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The message and stack trace of an exception and its causes, as one text. */
    public static String getExceptionStackTraceMessage(Throwable e) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e);
    }
}
