// Stand-in for the host's logger.
package kd.bos.logging;

/**
 * Logging calls, implemented over slf4j by LogFactory.
 */
public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void debug(String msg, Object... args);

    void error(Throwable e);

    void warn(Throwable e);

    boolean isDebugEnabled();
}
