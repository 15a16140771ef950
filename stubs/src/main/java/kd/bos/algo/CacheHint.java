// Stand-in for the host's data-set cache hint: how long a cached data set lives.
package kd.bos.algo;

public class CacheHint {
    private long timeout;

    public long getTimeout() {
        return timeout;
    }

    /** Milliseconds the cached rows live. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
