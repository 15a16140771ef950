// Stand-in for the host's data set: rows of named columns, read once, closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();

    RowMeta getRowMeta();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
