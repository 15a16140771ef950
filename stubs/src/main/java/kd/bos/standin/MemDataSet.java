// Stand-in for the host's data set: rows held in memory, with the columns of a query.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final String[] fields;
    private final List<Object[]> rows;
    private int next;

    public MemDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /** Reads a JDBC result set whole. */
    public static MemDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] fields = new String[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof java.sql.Clob) {
                    java.sql.Clob c = (java.sql.Clob) v;
                    v = c.getSubString(1, (int) c.length());
                }
                if (v instanceof java.sql.Timestamp) {
                    v = new Date(((java.sql.Timestamp) v).getTime());
                }
                row[i] = v;
            }
            rows.add(row);
        }
        return new MemDataSet(fields, rows);
    }

    public String[] fields() {
        return fields;
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new MemRow(rows.get(next++));
    }

    @Override
    public void close() {
        next = rows.size();
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta() {
            public String[] getFieldNames() {
                return fields.clone();
            }

            public int getFieldCount() {
                return fields.length;
            }
        };
    }

    int indexOf(String field) {
        String f = field.toLowerCase(Locale.ROOT);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(f)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + String.join(",", fields));
    }

    /** One row of this data set. */
    public class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        public Object get(int index) {
            return values[index];
        }

        public Object get(String field) {
            return values[indexOf(field)];
        }

        public String getString(int index) {
            return values[index] == null ? null : values[index].toString();
        }

        public String getString(String field) {
            return getString(indexOf(field));
        }

        public Long getLong(int index) {
            Object v = values[index];
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        public Long getLong(String field) {
            return getLong(indexOf(field));
        }

        public Integer getInteger(int index) {
            Object v = values[index];
            return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }

        public Integer getInteger(String field) {
            return getInteger(indexOf(field));
        }

        public BigDecimal getBigDecimal(int index) {
            Object v = values[index];
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }

        public BigDecimal getBigDecimal(String field) {
            return getBigDecimal(indexOf(field));
        }

        public Boolean getBoolean(int index) {
            Object v = values[index];
            return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        public Boolean getBoolean(String field) {
            return getBoolean(indexOf(field));
        }

        public Date getDate(int index) {
            return (Date) values[index];
        }

        public Date getDate(String field) {
            return getDate(indexOf(field));
        }
    }
}
