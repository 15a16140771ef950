// Stand-in for the host's log factory: logs through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an slf4j logger per class; the Throwable overloads log the exception's message with its
 * stack trace.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        Logger l = LoggerFactory.getLogger(cls);
        return new Log() {
            public void info(String msg, Object... args) {
                l.info(msg, args);
            }

            public void warn(String msg, Object... args) {
                l.warn(msg, args);
            }

            public void error(String msg, Object... args) {
                l.error(msg, args);
            }

            public void debug(String msg, Object... args) {
                l.debug(msg, args);
            }

            public void warn(Throwable e) {
                l.warn(e.getMessage(), e);
            }

            public void error(Throwable e) {
                l.error(e.getMessage(), e);
            }

            public boolean isDebugEnabled() {
                return l.isDebugEnabled();
            }
        };
    }
}
