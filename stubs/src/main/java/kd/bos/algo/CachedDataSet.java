// Stand-in for the host's cached data set: rows kept in memory until the hint's timeout, readable as often as needed.
package kd.bos.algo;

import java.util.ArrayList;

import kd.bos.standin.MemDataSet;

public class CachedDataSet {
    private final String[] fields;
    private final java.util.List<Object[]> rows;
    private final long expires;

    CachedDataSet(String[] fields, java.util.List<Object[]> rows, CacheHint hint) {
        this.fields = fields;
        this.rows = rows;
        this.expires = hint.getTimeout() <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + hint.getTimeout();
    }

    /** A new data set over the cached rows. */
    public DataSet toDataSet(Algo algo, boolean closeOnEnd) {
        if (System.currentTimeMillis() > expires) {
            throw new IllegalStateException("cached data set timed out");
        }
        return new MemDataSet(fields.clone(), new ArrayList<>(rows));
    }
}
