// Stand-in for the host's query service: selected fields of the rows meeting filters, as plain objects or a data set.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemDataSet;
import kd.bos.standin.Store;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, null, filters).length > 0;
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().load(entity, pk) != null;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    /** The selected fields ("a, b.c, d as e") of at most top rows (all for -1), in the given order. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        // Unlike the host, which runs the query in the database, this stub loads the matching
        // objects whole and picks the fields out in memory.
        Selection s = select(entity, fields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String alias : s.aliases) {
            type.registerProperty(alias.toLowerCase(Locale.ROOT), null, null);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : s.rows) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.set(s.aliases.get(i), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The selected fields as a data set whose columns are the aliases (or the paths) in lower case. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /**
     * The algoKey argument is ignored here, whereas the host uses it as the key of the data set it
     * builds.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Selection s = select(entity, fields, filters, orderBy, top);
        String[] columns = new String[s.aliases.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = s.aliases.get(i).toLowerCase(Locale.ROOT);
        }
        return new MemDataSet(columns, s.rows);
    }

    /** The aliases and value rows of a query. */
    private static final class Selection {
        final List<String> aliases = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();
    }

    /**
     * Selects paths, constants (a number or 'text') and "x as alias" from the rows meeting the filters.
     * A path through an entry or multi-basedata field gives one row per entry row, the other values
     * repeated; an object with no such rows gives one row with nulls there.
     */
    private static Selection select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, null, filters, orderBy);
        Selection s = new Selection();
        List<String> paths = new ArrayList<>();
        for (String f : fields.split(",")) {
            String field = f.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] parts = field.split("(?i)\\s+as\\s+");
            paths.add(parts[0].trim());
            s.aliases.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
        }
        for (DynamicObject obj : objs) {
            Object[] values = new Object[paths.size()];
            int expand = -1;
            for (int i = 0; i < values.length; i++) {
                values[i] = value(obj, paths.get(i));
                if (values[i] instanceof List) {
                    expand = Math.max(expand, ((List<?>) values[i]).size());
                }
            }
            int count = Math.max(expand, 1);
            for (int r = 0; r < count; r++) {
                if (expand > 0 && !entryRowMeets(obj, paths, filters, r)) {
                    // as the host's join, a filter on an entry's field keeps only the entry rows meeting it
                    continue;
                }
                Object[] row = new Object[values.length];
                for (int i = 0; i < values.length; i++) {
                    Object v = values[i];
                    if (v instanceof List) {
                        List<?> list = (List<?>) v;
                        v = r < list.size() ? list.get(r) : null;
                    }
                    row[i] = v instanceof LocaleString ? v.toString() : v;
                }
                s.rows.add(row);
            }
        }
        sortByColumns(s, paths, orderBy);
        if (top >= 0 && s.rows.size() > top) {
            s.rows.subList(top, s.rows.size()).clear();
        }
        return s;
    }

    /** Whether row r of the entries the selected paths go through meets the filters on those entries' fields. */
    private static boolean entryRowMeets(DynamicObject obj, List<String> paths, QFilter[] filters, int r) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            String property = filter == null ? null : filter.getProperty();
            int dot = property == null ? -1 : property.indexOf('.');
            if (dot < 0 || !filter.getNests(true).isEmpty()) {
                continue;
            }
            String entry = property.substring(0, dot);
            if (paths.stream().noneMatch(p -> p.toLowerCase(Locale.ROOT).startsWith(entry.toLowerCase(Locale.ROOT) + "."))
                    || !obj.getDynamicObjectType().getProperties().containsKey(entry)
                    || !(obj.get(entry) instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                continue;
            }
            List<DynamicObject> rows = obj.getDynamicObjectCollection(entry);
            if (r < rows.size() && !new QFilter(property.substring(dot + 1), filter.getCP(), filter.getValue()).match(rows.get(r))) {
                return false;
            }
        }
        return true;
    }

    private static Object value(DynamicObject obj, String path) {
        if (path.length() > 1 && path.startsWith("'") && path.endsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        if (path.matches("-?\\d+")) {
            return Integer.valueOf(path);
        }
        if (path.matches("-?\\d+\\.\\d+")) {
            return new java.math.BigDecimal(path);
        }
        return kd.bos.standin.Rows.path(obj, path);
    }

    /** Orders the rows by the order terms that name a selected column (by path or alias). */
    private static void sortByColumns(Selection s, List<String> paths, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        java.util.Comparator<Object[]> cmp = null;
        for (String term : orderBy.split(",")) {
            String[] words = term.trim().split("\\s+");
            int col = -1;
            for (int i = 0; i < paths.size() && col < 0; i++) {
                if (paths.get(i).equalsIgnoreCase(words[0]) || s.aliases.get(i).equalsIgnoreCase(words[0])) {
                    col = i;
                }
            }
            if (col < 0) {
                continue;
            }
            int c = col;
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            java.util.Comparator<Object[]> one = (a, b) -> desc ? compare(b[c], a[c]) : compare(a[c], b[c]);
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        if (cmp != null) {
            s.rows.sort(cmp);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
