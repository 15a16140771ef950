// Stand-in for the host's data-set algorithms: SQL over the rows of a data set (select, where, group by, order by), in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.standin.MemDataSet;

final class RowSql {
    private RowSql() {
    }

    // ---------------------------------------------------------------- tables

    /** The columns and rows of a data set. */
    static final class Table {
        final String[] fields;
        final List<Object[]> rows;

        Table(String[] fields, List<Object[]> rows) {
            this.fields = fields;
            this.rows = rows;
        }

        int index(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].equals(n)) {
                    return i;
                }
            }
            throw new IllegalArgumentException("no field " + name + " in " + String.join(",", fields));
        }

        MemDataSet toDataSet() {
            return new MemDataSet(fields, rows);
        }
    }

    /** The rows of a data set, read whole. */
    static Table of(DataSet ds) {
        if (ds instanceof MemDataSet) {
            MemDataSet m = (MemDataSet) ds;
            return new Table(m.fields(), new ArrayList<>(m.rows()));
        }
        String[] fields = ds.getRowMeta().getFieldNames();
        String[] lower = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            lower[i] = fields[i].toLowerCase(Locale.ROOT);
        }
        List<Object[]> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = r.get(i);
            }
            rows.add(row);
        }
        return new Table(lower, rows);
    }

    // ---------------------------------------------------------------- operations

    static Table select(Table t, String sql) {
        return new Parser(sql).select().run(t);
    }

    static Table where(Table t, String condition) {
        Parser p = new Parser(condition);
        Expr cond = p.expr();
        p.end();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : t.rows) {
            if (truth(cond.eval(t, row))) {
                rows.add(row);
            }
        }
        return new Table(t.fields, rows);
    }

    static Table orderBy(Table t, String[] terms) {
        StringBuilder sb = new StringBuilder();
        for (String term : terms) {
            sb.append(sb.length() == 0 ? "" : ", ").append(term);
        }
        Parser p = new Parser(sb.toString());
        List<Order> orders = p.orders();
        p.end();
        List<Object[]> rows = new ArrayList<>(t.rows);
        rows.sort(comparator(t, orders));
        return new Table(t.fields, rows);
    }

    static Table distinct(Table t) {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : t.rows) {
            List<Object> key = new ArrayList<>();
            for (Object v : row) {
                key.add(key(v));
            }
            if (seen.add(key)) {
                rows.add(row);
            }
        }
        return new Table(t.fields, rows);
    }

    /** Groups rows by the given fields; each aggregate is {function, expression, alias}. */
    static Table groupBy(Table t, String[] groupFields, List<String[]> aggregates) {
        Select s = new Select();
        for (String g : groupFields) {
            Parser p = new Parser(g);
            Expr e = p.additive();
            p.end();
            s.items.add(new Item(e, g.trim().toLowerCase(Locale.ROOT)));
            s.groupBy.add(e);
        }
        for (String[] a : aggregates) {
            Parser p = new Parser(a[1]);
            Expr arg = p.expr();
            p.end();
            s.items.add(new Item(new Aggregate(a[0], arg, false), a[2].toLowerCase(Locale.ROOT)));
        }
        s.grouped = true;
        return s.run(t);
    }

    // ---------------------------------------------------------------- values

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte || v instanceof BigInteger;
    }

    /** A value as a grouping or distinct key: equal numbers of any class are one key. */
    private static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal n = number(v);
            return n.signum() == 0 ? BigDecimal.ZERO : n.stripTrailingZeros();
        }
        if (v instanceof Map) {
            return v.toString();
        }
        return v;
    }

    /** Compares two non-null values: as numbers where both are numbers, as dates, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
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
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Nulls first ascending, as the database orders them. */
    private static int compareNullable(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    private static Comparator<Object[]> comparator(Table t, List<Order> orders) {
        return (x, y) -> {
            for (Order o : orders) {
                int c = compareNullable(o.expr.eval(t, x), o.expr.eval(t, y));
                if (c != 0) {
                    return o.desc ? -c : c;
                }
            }
            return 0;
        };
    }

    // ---------------------------------------------------------------- expressions

    interface Expr {
        Object eval(Table t, Object[] row);

        /** The value over a group of rows; a plain expression takes the group's first row. */
        default Object evalGroup(Table t, List<Object[]> rows) {
            return rows.isEmpty() ? null : eval(t, rows.get(0));
        }

        default boolean aggregate() {
            return false;
        }
    }

    private static final class Literal implements Expr {
        private final Object value;

        Literal(Object value) {
            this.value = value;
        }

        public Object eval(Table t, Object[] row) {
            return value;
        }
    }

    private static final class Column implements Expr {
        private final String name;

        Column(String name) {
            this.name = name;
        }

        public Object eval(Table t, Object[] row) {
            return row[t.index(name)];
        }
    }

    private static final class Unary implements Expr {
        private final String op;
        private final Expr arg;

        Unary(String op, Expr arg) {
            this.op = op;
            this.arg = arg;
        }

        public Object eval(Table t, Object[] row) {
            return apply(arg.eval(t, row));
        }

        public Object evalGroup(Table t, List<Object[]> rows) {
            return apply(arg.evalGroup(t, rows));
        }

        private Object apply(Object v) {
            if ("not".equals(op)) {
                return v == null ? null : !truth(v);
            }
            BigDecimal n = number(v);
            return n == null ? null : integral(v) ? (Object) (-((Number) v).longValue()) : n.negate();
        }

        public boolean aggregate() {
            return arg.aggregate();
        }
    }

    private static final class Binary implements Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        public Object eval(Table t, Object[] row) {
            if ("and".equals(op) || "or".equals(op)) {
                boolean l = truth(left.eval(t, row));
                if ("and".equals(op) ? !l : l) {
                    return l;
                }
                return truth(right.eval(t, row));
            }
            return apply(left.eval(t, row), right.eval(t, row));
        }

        public Object evalGroup(Table t, List<Object[]> rows) {
            if ("and".equals(op) || "or".equals(op)) {
                boolean l = truth(left.evalGroup(t, rows));
                if ("and".equals(op) ? !l : l) {
                    return l;
                }
                return truth(right.evalGroup(t, rows));
            }
            return apply(left.evalGroup(t, rows), right.evalGroup(t, rows));
        }

        public boolean aggregate() {
            return left.aggregate() || right.aggregate();
        }

        private Object apply(Object a, Object b) {
            if (a == null || b == null) {
                return null;
            }
            switch (op) {
                case "=":
                    return compare(a, b) == 0;
                case "!=":
                case "<>":
                    return compare(a, b) != 0;
                case "<":
                    return compare(a, b) < 0;
                case "<=":
                    return compare(a, b) <= 0;
                case ">":
                    return compare(a, b) > 0;
                case ">=":
                    return compare(a, b) >= 0;
                case "like":
                    return like(a, b);
                case "not like":
                    return !like(a, b);
                default:
                    return arithmetic(a, b);
            }
        }

        private Object arithmetic(Object a, Object b) {
            if ("+".equals(op) && (number(a) == null || number(b) == null)) {
                return a.toString() + b;
            }
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x == null || y == null) {
                throw new IllegalArgumentException("not a number: " + (x == null ? a : b));
            }
            boolean whole = integral(a) && integral(b);
            switch (op) {
                case "+":
                    return whole ? (Object) (x.longValue() + y.longValue()) : x.add(y);
                case "-":
                    return whole ? (Object) (x.longValue() - y.longValue()) : x.subtract(y);
                case "*":
                    return whole ? (Object) (x.longValue() * y.longValue()) : x.multiply(y);
                case "/":
                    return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
                default:
                    throw new IllegalArgumentException("operator " + op);
            }
        }

        private static boolean like(Object value, Object pattern) {
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toString().toCharArray()) {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(value.toString()).matches();
        }
    }

    private static final class IsNull implements Expr {
        private final Expr arg;
        private final boolean not;

        IsNull(Expr arg, boolean not) {
            this.arg = arg;
            this.not = not;
        }

        public Object eval(Table t, Object[] row) {
            return (arg.eval(t, row) == null) != not;
        }

        public Object evalGroup(Table t, List<Object[]> rows) {
            return (arg.evalGroup(t, rows) == null) != not;
        }

        public boolean aggregate() {
            return arg.aggregate();
        }
    }

    private static final class In implements Expr {
        private final Expr arg;
        private final List<Expr> values;
        private final boolean not;

        In(Expr arg, List<Expr> values, boolean not) {
            this.arg = arg;
            this.values = values;
            this.not = not;
        }

        public Object eval(Table t, Object[] row) {
            Object v = arg.eval(t, row);
            if (v == null) {
                return null;
            }
            for (Expr e : values) {
                Object x = e.eval(t, row);
                if (x != null && compare(v, x) == 0) {
                    return !not;
                }
            }
            return not;
        }
    }

    private static final class Aggregate implements Expr {
        private final String function;
        private final Expr arg;
        private final boolean distinct;

        Aggregate(String function, Expr arg, boolean distinct) {
            this.function = function;
            this.arg = arg;
            this.distinct = distinct;
        }

        public boolean aggregate() {
            return true;
        }

        public Object eval(Table t, Object[] row) {
            return evalGroup(t, java.util.Collections.singletonList(row));
        }

        public Object evalGroup(Table t, List<Object[]> rows) {
            List<Object> values = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (Object[] row : rows) {
                Object v = arg == null ? Boolean.TRUE : arg.eval(t, row);
                if (v != null && (!distinct || seen.add(key(v)))) {
                    values.add(v);
                }
            }
            switch (function) {
                case "count":
                    return (long) values.size();
                case "sum":
                    return sum(values);
                case "avg":
                    if (values.isEmpty()) {
                        return null;
                    }
                    return number(sum(values)).divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64);
                case "min":
                case "max":
                    Object best = null;
                    for (Object v : values) {
                        if (best == null || ("min".equals(function) ? compare(v, best) < 0 : compare(v, best) > 0)) {
                            best = v;
                        }
                    }
                    return best;
                default:
                    throw new IllegalArgumentException("function " + function);
            }
        }

        private static Object sum(List<Object> values) {
            if (values.isEmpty()) {
                return null;
            }
            boolean whole = true;
            BigDecimal total = BigDecimal.ZERO;
            for (Object v : values) {
                BigDecimal n = number(v);
                if (n == null) {
                    throw new IllegalArgumentException("not a number: " + v);
                }
                whole &= integral(v);
                total = total.add(n);
            }
            return whole ? (Object) total.longValue() : total;
        }
    }

    // ---------------------------------------------------------------- select

    private static final class Item {
        final Expr expr;
        final String name;

        Item(Expr expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    private static final class Order {
        final Expr expr;
        final boolean desc;

        Order(Expr expr, boolean desc) {
            this.expr = expr;
            this.desc = desc;
        }
    }

    private static final class Select {
        final List<Item> items = new ArrayList<>();
        boolean star;
        boolean distinct;
        Expr where;
        final List<Expr> groupBy = new ArrayList<>();
        Expr having;
        final List<Order> orderBy = new ArrayList<>();
        boolean grouped;

        Table run(Table t) {
            List<Object[]> input = new ArrayList<>();
            for (Object[] row : t.rows) {
                if (where == null || truth(where.eval(t, row))) {
                    input.add(row);
                }
            }
            List<Item> out = new ArrayList<>();
            if (star) {
                for (String f : t.fields) {
                    out.add(new Item(new Column(f), f));
                }
            }
            out.addAll(items);
            String[] fields = new String[out.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = out.get(i).name;
            }
            boolean group = grouped || !groupBy.isEmpty() || out.stream().anyMatch(i -> i.expr.aggregate());
            List<Object[]> rows = new ArrayList<>();
            if (group) {
                Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
                for (Object[] row : input) {
                    List<Object> key = new ArrayList<>();
                    for (Expr g : groupBy) {
                        key.add(key(g.eval(t, row)));
                    }
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
                if (groups.isEmpty() && groupBy.isEmpty()) {
                    groups.put(new ArrayList<>(), new ArrayList<>());
                }
                for (List<Object[]> g : groups.values()) {
                    if (having != null && !truth(having.evalGroup(t, g))) {
                        continue;
                    }
                    Object[] values = new Object[out.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = out.get(i).expr.evalGroup(t, g);
                    }
                    rows.add(values);
                }
            } else {
                for (Object[] row : input) {
                    Object[] values = new Object[out.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = out.get(i).expr.eval(t, row);
                    }
                    rows.add(values);
                }
            }
            Table result = new Table(fields, rows);
            if (distinct) {
                result = distinct(result);
            }
            if (!orderBy.isEmpty()) {
                result.rows.sort(comparator(result, orderBy));
            }
            return result;
        }
    }

    // ---------------------------------------------------------------- parser

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "select", "distinct", "as", "from", "where", "group", "by", "having", "order", "asc", "desc",
            "and", "or", "not", "like", "in", "is", "null", "true", "false"));

    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("count", "sum", "avg", "min", "max"));

    private static final class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            this.text = text;
            tokenize(text);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < s.length()) {
                        if (s.charAt(i) == '\'') {
                            if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(s.charAt(i++));
                    }
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("unclosed text in " + s);
                    }
                    i++;
                    tokens.add(sb.toString());
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                    int start = i;
                    while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                            || s.charAt(i) == '$' || s.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(s.substring(start, i));
                } else if (i + 1 < s.length() && (s.startsWith("<=", i) || s.startsWith(">=", i) || s.startsWith("<>", i)
                        || s.startsWith("!=", i))) {
                    tokens.add(s.substring(i, i + 2));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected '" + c + "' in " + s);
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean is(String word) {
            String p = peek();
            return p != null && !p.startsWith("'") && p.equalsIgnoreCase(word);
        }

        private boolean accept(String word) {
            if (is(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("expected " + word + " at " + (peek() == null ? "end" : peek()) + " in " + text);
            }
        }

        void end() {
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + peek() + " in " + text);
            }
        }

        Select select() {
            Select s = new Select();
            expect("select");
            s.distinct = accept("distinct");
            do {
                if (accept("*")) {
                    s.star = true;
                    continue;
                }
                int start = pos;
                Expr e = expr();
                String name;
                if (accept("as")) {
                    name = tokens.get(pos++);
                } else if (peek() != null && !peek().startsWith("'") && isName(peek()) && !KEYWORDS.contains(peek().toLowerCase(Locale.ROOT))) {
                    name = tokens.get(pos++);
                } else {
                    name = String.join("", tokens.subList(start, pos));
                }
                s.items.add(new Item(e, name.toLowerCase(Locale.ROOT)));
            } while (accept(","));
            if (accept("where")) {
                s.where = expr();
            }
            if (accept("group")) {
                expect("by");
                do {
                    s.groupBy.add(expr());
                } while (accept(","));
            }
            if (accept("having")) {
                s.having = expr();
            }
            if (accept("order")) {
                expect("by");
                s.orderBy.addAll(orders());
            }
            end();
            return s;
        }

        List<Order> orders() {
            List<Order> orders = new ArrayList<>();
            do {
                Expr e = expr();
                boolean desc = accept("desc");
                if (!desc) {
                    accept("asc");
                }
                orders.add(new Order(e, desc));
            } while (accept(","));
            return orders;
        }

        private static boolean isName(String token) {
            char c = token.charAt(0);
            return Character.isLetter(c) || c == '_' || c == '$';
        }

        Expr expr() {
            Expr e = and();
            while (accept("or")) {
                e = new Binary("or", e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Binary("and", e, not());
            }
            return e;
        }

        private Expr not() {
            if (accept("not")) {
                return new Unary("not", not());
            }
            return predicate();
        }

        private Expr predicate() {
            Expr left = additive();
            String p = peek();
            if (p == null) {
                return left;
            }
            switch (p.toLowerCase(Locale.ROOT)) {
                case "=":
                case "!=":
                case "<>":
                case "<":
                case "<=":
                case ">":
                case ">=":
                    pos++;
                    return new Binary(p, left, additive());
                case "is":
                    pos++;
                    boolean notNull = accept("not");
                    expect("null");
                    return new IsNull(left, notNull);
                case "like":
                    pos++;
                    return new Binary("like", left, additive());
                case "in":
                    pos++;
                    return in(left, false);
                case "not":
                    pos++;
                    if (accept("like")) {
                        return new Binary("not like", left, additive());
                    }
                    expect("in");
                    return in(left, true);
                default:
                    return left;
            }
        }

        private Expr in(Expr left, boolean not) {
            expect("(");
            List<Expr> values = new ArrayList<>();
            do {
                values.add(additive());
            } while (accept(","));
            expect(")");
            return new In(left, values, not);
        }

        Expr additive() {
            Expr e = multiplicative();
            while (is("+") || is("-")) {
                String op = tokens.get(pos++);
                e = new Binary(op, e, multiplicative());
            }
            return e;
        }

        private Expr multiplicative() {
            Expr e = unary();
            while (is("*") || is("/")) {
                String op = tokens.get(pos++);
                e = new Binary(op, e, unary());
            }
            return e;
        }

        private Expr unary() {
            if (accept("-")) {
                return new Unary("-", unary());
            }
            return primary();
        }

        private Expr primary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("unexpected end of " + text);
            }
            pos++;
            if (t.startsWith("'")) {
                return new Literal(t.substring(1));
            }
            if ("(".equals(t)) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (Character.isDigit(t.charAt(0))) {
                return new Literal(t.contains(".") ? (Object) new BigDecimal(t) : (Object) Long.valueOf(t));
            }
            String lower = t.toLowerCase(Locale.ROOT);
            if ("null".equals(lower)) {
                return new Literal(null);
            }
            if ("true".equals(lower) || "false".equals(lower)) {
                return new Literal(Boolean.valueOf(lower));
            }
            if (AGGREGATES.contains(lower) && is("(")) {
                pos++;
                boolean distinct = accept("distinct");
                Expr arg = null;
                if (!accept("*")) {
                    arg = expr();
                }
                expect(")");
                return new Aggregate(lower, arg, distinct);
            }
            if (!isName(t) || KEYWORDS.contains(lower)) {
                throw new IllegalArgumentException("unexpected " + t + " in " + text);
            }
            return new Column(lower);
        }
    }
}
