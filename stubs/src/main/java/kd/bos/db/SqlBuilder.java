// Stand-in for the host's SQL builder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) {
            Collections.addAll(params, args);
        }
        return this;
    }

    /** Appends "field IN (?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" IN (").append(String.join(",", Collections.nCopies(Math.max(values.length, 1), "?"))).append(')');
        if (values.length == 0) {
            params.add(null);
        } else {
            Collections.addAll(params, values);
        }
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
