// Stand-in for the host's query filter: a condition tree on entity properties, evaluated on loaded rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChild) {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("AND", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("OR", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** Full-text match: any of the words occurs in any of the comma-separated properties. */
    public static QFilter ftlike(String words, String properties) {
        QFilter f = null;
        for (String p : properties.split(",")) {
            QFilter one = new QFilter(p.trim(), "like", "%" + words + "%");
            f = f == null ? one : f.or(one);
        }
        return f;
    }

    /** Whether a row meets every filter of the array. */
    public static boolean matchAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates this filter on a row: its own condition, then AND / OR nests left to right. */
    public boolean match(DynamicObject row) {
        boolean result = test(row);
        for (QFilterNest n : nests) {
            result = "AND".equals(n.getOp()) ? result && n.getFilter().match(row) : result || n.getFilter().match(row);
        }
        return result;
    }

    private boolean test(DynamicObject row) {
        if ("1".equals(property) && value != null) {
            return compare("1", value) == 0 == "=".equals(cp);
        }
        Object left = valueOf(row, property);
        switch (cp) {
            case "=":
                return left instanceof Collection ? ((Collection<?>) left).stream().anyMatch(v -> compare(v, value) == 0) : compare(left, value) == 0;
            case "!=":
            case "<>":
                return compare(left, value) != 0;
            case ">":
                return compare(left, value) > 0;
            case ">=":
                return compare(left, value) >= 0;
            case "<":
                return compare(left, value) < 0;
            case "<=":
                return compare(left, value) <= 0;
            case "in":
                return in(left, value);
            case "not in":
                return !in(left, value);
            case "like":
                return like(left, value);
            case "not like":
                return !like(left, value);
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    /** The value of a property path on a row; a path through a collection gives the list of its values. */
    public static Object valueOfPath(DynamicObject row, String path) {
        return valueOf(row, path);
    }

    static Object valueOf(DynamicObject row, String path) {
        String[] parts = path.split("\\.");
        Object cur = row;
        for (int i = 0; i < parts.length; i++) {
            if (cur instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) cur;
                String key = parts[i];
                if (("id".equalsIgnoreCase(key) || "fbasedataid".equalsIgnoreCase(key)) && i == parts.length - 1) {
                    cur = obj.get(key);
                } else {
                    cur = obj.containsProperty(key) || key.endsWith("_id") ? obj.get(key) : null;
                }
            } else if (cur instanceof DynamicObjectCollection) {
                List<Object> all = new ArrayList<>();
                String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
                for (DynamicObject r : (DynamicObjectCollection) cur) {
                    Object v = valueOf(r, rest);
                    if (v instanceof Collection) {
                        all.addAll((Collection<?>) v);
                    } else {
                        all.add(v);
                    }
                }
                return all;
            } else {
                return null;
            }
        }
        if (cur instanceof DynamicObject) {
            return ((DynamicObject) cur).getPkValue();
        }
        if (cur instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) cur) {
                Object ref = r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r;
                ids.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : r.get("fbasedataid_id"));
            }
            return ids;
        }
        return cur;
    }

    private static Object plain(Object v) {
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            Object other = a == null ? b : a;
            if ("".equals(other) || (other instanceof Number && ((Number) other).doubleValue() == 0)) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    private static boolean in(Object left, Object values) {
        Collection<?> list;
        if (values instanceof Collection) {
            list = (Collection<?>) values;
        } else if (values instanceof Object[]) {
            list = Arrays.asList((Object[]) values);
        } else if (values instanceof long[]) {
            list = Arrays.stream((long[]) values).boxed().collect(java.util.stream.Collectors.toList());
        } else {
            list = java.util.Collections.singletonList(values);
        }
        if (left instanceof Collection) {
            for (Object l : (Collection<?>) left) {
                if (in(l, list)) {
                    return true;
                }
            }
            return false;
        }
        for (Object v : list) {
            if (compare(left, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object left, Object pattern) {
        if (left instanceof Collection) {
            return ((Collection<?>) left).stream().anyMatch(l -> like(l, pattern));
        }
        if (left == null || pattern == null) {
            return false;
        }
        String p = pattern.toString();
        if (!p.contains("%") && !p.contains("_")) {
            p = "%" + p + "%";
        }
        StringBuilder regex = new StringBuilder();
        for (char c : p.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(plain(left).toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp.toUpperCase(Locale.ROOT));
        if (value != null) {
            sb.append(' ').append(value instanceof String ? "'" + value + "'" : value);
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** An AND or OR joined filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
