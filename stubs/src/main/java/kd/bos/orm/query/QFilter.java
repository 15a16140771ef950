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

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property == null ? null : property.trim();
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

    /** Full-text match: the words occur in any of the properties (each may list several, comma-separated). */
    public static QFilter ftlike(String words, String... properties) {
        QFilter f = null;
        for (String list : properties) {
            for (String p : list.split(",")) {
                QFilter one = new QFilter(p.trim(), "like", "%" + words + "%");
                f = f == null ? one : f.or(one);
            }
        }
        return f;
    }

    /** Full-text match of several values: any of the values occurs in any of the properties. */
    public static QFilter ftlike(String[] values, String... properties) {
        QFilter f = null;
        for (String v : values) {
            QFilter one = ftlike(v, properties);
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
        if (left instanceof Collection && !"=".equals(cp)) {
            // a path through an entry matches when one of its rows matches
            return ((Collection<?>) left).stream().anyMatch(this::matches);
        }
        return matches(left);
    }

    private boolean matches(Object left) {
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
        if (a instanceof Date && b instanceof String || a instanceof String && b instanceof Date) {
            // a date given as text ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") is read as the host reads it
            Date d = date((String) (a instanceof String ? a : b));
            a = a instanceof String && d != null ? d : a;
            b = b instanceof String && d != null ? d : b;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Date date(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(text.trim(), pos);
            if (d != null && pos.getIndex() == text.trim().length()) {
                return d;
            }
        }
        return null;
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

    /**
     * The filter as text: "property cp value", text values in single quotes, joined filters as
     * "(own) OR (other)" / "(own) AND (other)"; the compare word keeps its lower case ("like").
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(text(value));
        }
        if (nests.isEmpty()) {
            return sb.toString();
        }
        sb.insert(0, '(').append(')');
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v instanceof Collection || v instanceof Object[] || v instanceof long[]) {
            Collection<?> list = v instanceof Collection ? (Collection<?>) v : v instanceof Object[] ? Arrays.asList((Object[]) v)
                    : Arrays.stream((long[]) v).boxed().collect(java.util.stream.Collectors.toList());
            List<String> parts = new ArrayList<>();
            list.forEach(x -> parts.add(text(x)));
            return "(" + String.join(",", parts) + ")";
        }
        Object p = plain(v);
        return p instanceof String ? "'" + p + "'" : String.valueOf(p);
    }

    /** The filter with its joined filters as JSON text that fromSerializedString reads back, value types kept. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(com.alibaba.fastjson.JSON.parseObject(text));
    }

    private com.alibaba.fastjson.JSONObject toJson() {
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject(true);
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", valueJson(value));
        com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
        for (QFilterNest n : nests) {
            com.alibaba.fastjson.JSONObject nest = new com.alibaba.fastjson.JSONObject(true);
            nest.put("op", n.getOp());
            nest.put("filter", n.getFilter().toJson());
            list.add(nest);
        }
        o.put("nests", list);
        return o;
    }

    private static QFilter fromJson(com.alibaba.fastjson.JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), valueOf(o.getJSONObject("value")));
        com.alibaba.fastjson.JSONArray list = o.getJSONArray("nests");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                com.alibaba.fastjson.JSONObject nest = list.getJSONObject(i);
                f.nests.add(new QFilterNest(nest.getString("op"), fromJson(nest.getJSONObject("filter"))));
            }
        }
        return f;
    }

    /** A value with its type: s text, l long, i int, d decimal, b boolean, t date (ms), a list of values. */
    private static com.alibaba.fastjson.JSONObject valueJson(Object v) {
        if (v == null) {
            return null;
        }
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject(true);
        if (v instanceof Collection || v instanceof Object[] || v instanceof long[]) {
            Collection<?> list = v instanceof Collection ? (Collection<?>) v : v instanceof Object[] ? Arrays.asList((Object[]) v)
                    : Arrays.stream((long[]) v).boxed().collect(java.util.stream.Collectors.toList());
            com.alibaba.fastjson.JSONArray a = new com.alibaba.fastjson.JSONArray();
            list.forEach(x -> a.add(valueJson(x)));
            o.put("type", "a");
            o.put("v", a);
            return o;
        }
        Object p = plain(v);
        String type = p instanceof Long ? "l" : p instanceof Integer ? "i" : p instanceof Number ? "d"
                : p instanceof Boolean ? "b" : p instanceof Date ? "t" : "s";
        o.put("type", type);
        o.put("v", p instanceof Date ? ((Date) p).getTime() : p instanceof Number || p instanceof Boolean ? p : String.valueOf(p));
        return o;
    }

    private static Object valueOf(com.alibaba.fastjson.JSONObject o) {
        if (o == null) {
            return null;
        }
        switch (o.getString("type")) {
            case "a":
                List<Object> list = new ArrayList<>();
                com.alibaba.fastjson.JSONArray a = o.getJSONArray("v");
                for (int i = 0; i < a.size(); i++) {
                    list.add(valueOf(a.getJSONObject(i)));
                }
                return list;
            case "l":
                return o.getLong("v");
            case "i":
                return o.getInteger("v");
            case "d":
                return o.getBigDecimal("v");
            case "b":
                return o.getBoolean("v");
            case "t":
                return new Date(o.getLongValue("v"));
            default:
                return o.getString("v");
        }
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

        public boolean isAnd() {
            return "AND".equals(op);
        }
    }
}
