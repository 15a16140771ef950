// Stand-in for the host's data set: rows of named columns, read once, closed after use; its algorithms run in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

    /** Runs "select ... [where ...] [group by ...] [having ...] [order by ...]" on the rows (no from clause). */
    default DataSet executeSql(String sql) {
        return RowSql.select(RowSql.of(this), sql).toDataSet();
    }

    /** The rows meeting a condition such as "errcode != '0'". */
    default DataSet where(String condition) {
        return RowSql.where(RowSql.of(this), condition).toDataSet();
    }

    /** The rows ordered by terms such as "createtime desc". */
    default DataSet orderBy(String[] terms) {
        return RowSql.orderBy(RowSql.of(this), terms).toDataSet();
    }

    default GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(RowSql.of(this), fields);
    }

    /** At most count rows from row start (0 based). */
    default DataSet limit(int start, int count) {
        RowSql.Table t = RowSql.of(this);
        int from = Math.min(Math.max(start, 0), t.rows.size());
        int to = Math.min(from + Math.max(count, 0), t.rows.size());
        return new RowSql.Table(t.fields, new ArrayList<>(t.rows.subList(from, to))).toDataSet();
    }

    default DataSet distinct() {
        return RowSql.distinct(RowSql.of(this)).toDataSet();
    }

    /** The number of rows, or with distinct the number of different non-null values of the field. */
    default int count(String field, boolean distinct) {
        RowSql.Table t = RowSql.of(this);
        if (!distinct) {
            return t.rows.size();
        }
        int i = t.index(field);
        Set<Object> values = new HashSet<>();
        for (Object[] row : t.rows) {
            if (row[i] != null) {
                values.add(row[i] instanceof Number ? new java.math.BigDecimal(row[i].toString()).stripTrailingZeros() : row[i]);
            }
        }
        return values.size();
    }

    default boolean isEmpty() {
        return !hasNext();
    }

    /** The rows kept for reading again while the hint's timeout lasts. */
    default CachedDataSet cache(CacheHint hint) {
        RowSql.Table t = RowSql.of(this);
        List<Object[]> rows = new ArrayList<>(t.rows);
        return new CachedDataSet(t.fields, rows, hint);
    }
}
