// Stand-in for the host's grouping of a data set: aggregates per group of the group fields, made by finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final RowSql.Table table;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(RowSql.Table table, String[] groupFields) {
        this.table = table;
        this.groupFields = groupFields;
    }

    private GroupbyDataSet add(String function, String expression, String alias) {
        aggregates.add(new String[]{function, expression, alias});
        return this;
    }

    /** The sum of an expression (a field or a constant such as "1") per group, as alias. */
    public GroupbyDataSet sum(String expression, String alias) {
        return add("sum", expression, alias);
    }

    public GroupbyDataSet avg(String expression, String alias) {
        return add("avg", expression, alias);
    }

    public GroupbyDataSet count(String alias) {
        return add("count", "1", alias);
    }

    public GroupbyDataSet max(String expression, String alias) {
        return add("max", expression, alias);
    }

    public GroupbyDataSet min(String expression, String alias) {
        return add("min", expression, alias);
    }

    /** One row per group: the group fields, then each aggregate. */
    public DataSet finish() {
        return RowSql.groupBy(table, groupFields, aggregates).toDataSet();
    }
}
