package kd.ai.gai.flow.script;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Tokenizer, parser and tree of the code-node script language (see {@link Script}).
 */
final class ScriptParser {

    interface Stmt {
        void run(Map<String, Object> scope) throws ScriptException;
    }

    interface Expr {
        Object eval(Map<String, Object> scope) throws ScriptException;
    }

    /** Carries a return value out of the statements. */
    static final class Return extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Object value;

        Return(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    private static final class Token {
        final char kind; // 'n' number, 's' string, 'i' identifier, 'p' punctuation, 'e' end
        final String text;
        final int line;

        Token(char kind, String text, int line) {
            this.kind = kind;
            this.text = text;
            this.line = line;
        }
    }

    private static final List<String> PUNCT = Arrays.asList("===", "!==", "==", "!=", "<=", ">=", "&&", "||",
            "+=", "-=", "{", "}", "(", ")", "[", "]", ";", ",", ".", ":", "?", "+", "-", "*", "/", "%", "<", ">",
            "!", "=");

    private final List<Token> tokens = new ArrayList<>();
    private int pos;

    ScriptParser(String code) throws ScriptException {
        tokenize(code);
    }

    private void tokenize(String s) throws ScriptException {
        int i = 0;
        int line = 1;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                while (i < s.length() && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (s.startsWith("/*", i)) {
                int end = s.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new ScriptException("line " + line + ": unclosed comment");
                }
                for (int k = i; k < end; k++) {
                    if (s.charAt(k) == '\n') {
                        line++;
                    }
                }
                i = end + 2;
            } else if (c == '"' || c == '\'' || c == '`') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new ScriptException("line " + line + ": unclosed string");
                    }
                    char d = s.charAt(i++);
                    if (d == c) {
                        break;
                    }
                    if (d == '\\' && i < s.length()) {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n' -> sb.append('\n');
                            case 't' -> sb.append('\t');
                            case 'r' -> sb.append('\r');
                            default -> sb.append(e);
                        }
                    } else {
                        sb.append(d);
                    }
                }
                tokens.add(new Token('s', sb.toString(), line));
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token('n', s.substring(start, i), line));
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < s.length() && Character.isJavaIdentifierPart(s.charAt(i))) {
                    i++;
                }
                tokens.add(new Token('i', s.substring(start, i), line));
            } else {
                String p = null;
                for (String candidate : PUNCT) {
                    if (s.startsWith(candidate, i)) {
                        p = candidate;
                        break;
                    }
                }
                if (p == null) {
                    throw new ScriptException("line " + line + ": unexpected character '" + c + "'");
                }
                tokens.add(new Token('p', p, line));
                i += p.length();
            }
        }
        tokens.add(new Token('e', "", line));
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private boolean is(String text) {
        Token t = peek();
        return (t.kind == 'p' || t.kind == 'i') && t.text.equals(text);
    }

    private boolean accept(String text) {
        if (is(text)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String text) throws ScriptException {
        if (!accept(text)) {
            throw error("'" + text + "' expected");
        }
    }

    private ScriptException error(String msg) {
        Token t = peek();
        return new ScriptException("line " + t.line + ": " + msg + (t.kind == 'e' ? " at end" : " near '" + t.text + "'"));
    }

    List<Stmt> parseProgram() throws ScriptException {
        List<Stmt> list = new ArrayList<>();
        while (peek().kind != 'e') {
            list.add(statement());
        }
        return list;
    }

    private Stmt statement() throws ScriptException {
        if (accept(";")) {
            return scope -> { };
        }
        if (accept("{")) {
            List<Stmt> body = new ArrayList<>();
            while (!accept("}")) {
                if (peek().kind == 'e') {
                    throw error("'}' expected");
                }
                body.add(statement());
            }
            return scope -> {
                for (Stmt s : body) {
                    s.run(scope);
                }
            };
        }
        if (accept("return")) {
            Expr value = is(";") || is("}") || peek().kind == 'e' ? scope -> null : expression();
            accept(";");
            return scope -> {
                throw new Return(value.eval(scope));
            };
        }
        if (accept("if")) {
            expect("(");
            Expr cond = expression();
            expect(")");
            Stmt then = statement();
            Stmt otherwise = accept("else") ? statement() : null;
            return scope -> {
                if (truthy(cond.eval(scope))) {
                    then.run(scope);
                } else if (otherwise != null) {
                    otherwise.run(scope);
                }
            };
        }
        if (accept("var") || accept("let") || accept("const")) {
            List<String> names = new ArrayList<>();
            List<Expr> values = new ArrayList<>();
            do {
                Token name = peek();
                if (name.kind != 'i') {
                    throw error("variable name expected");
                }
                pos++;
                names.add(name.text);
                values.add(accept("=") ? assignment() : scope -> null);
            } while (accept(","));
            accept(";");
            return scope -> {
                for (int i = 0; i < names.size(); i++) {
                    scope.put(names.get(i), values.get(i).eval(scope));
                }
            };
        }
        Expr e = expression();
        accept(";");
        return e::eval;
    }

    private Expr expression() throws ScriptException {
        return assignment();
    }

    private Expr assignment() throws ScriptException {
        int start = pos;
        Expr target = conditional();
        String op = is("=") ? "=" : is("+=") ? "+=" : is("-=") ? "-=" : null;
        if (op == null) {
            return target;
        }
        pos++;
        Expr value = assignment();
        Expr[] place = place(start);
        return scope -> {
            Object v = value.eval(scope);
            if (!op.equals("=")) {
                v = binary(op.substring(0, 1), target.eval(scope), v);
            }
            if (place[0] == null) {
                scope.put(tokens.get(start).text, v);
            } else {
                setMember(place[0].eval(scope), place[1].eval(scope), v);
            }
            return v;
        };
    }

    /** Re-parses the assignment target: {null} for a name, or {object, key} for a member. */
    private Expr[] place(int start) throws ScriptException {
        int end = pos;
        pos = start;
        Token first = peek();
        if (first.kind != 'i') {
            throw error("invalid assignment target");
        }
        pos++;
        Expr object = null;
        Expr key = null;
        final String firstName = first.text;
        Expr current = scope -> lookup(scope, firstName);
        while (is(".") || is("[")) {
            object = current;
            if (accept(".")) {
                String name = peek().text;
                pos++;
                key = scope -> name;
            } else {
                pos++;
                key = expression();
                expect("]");
            }
            Expr o = object;
            Expr k = key;
            current = scope -> getMember(o.eval(scope), k.eval(scope));
        }
        pos = end;
        return new Expr[]{object, key};
    }

    private Expr conditional() throws ScriptException {
        Expr cond = binaryLevel(0);
        if (accept("?")) {
            Expr a = assignment();
            expect(":");
            Expr b = assignment();
            return scope -> truthy(cond.eval(scope)) ? a.eval(scope) : b.eval(scope);
        }
        return cond;
    }

    private static final String[][] LEVELS = {
            {"||"}, {"&&"}, {"==", "!=", "===", "!=="}, {"<", ">", "<=", ">="}, {"+", "-"}, {"*", "/", "%"}};

    private Expr binaryLevel(int level) throws ScriptException {
        if (level == LEVELS.length) {
            return unary();
        }
        Expr left = binaryLevel(level + 1);
        while (true) {
            String op = null;
            for (String candidate : LEVELS[level]) {
                if (peek().kind == 'p' && peek().text.equals(candidate)) {
                    op = candidate;
                }
            }
            if (op == null) {
                return left;
            }
            pos++;
            Expr right = binaryLevel(level + 1);
            Expr l = left;
            String o = op;
            if (o.equals("&&")) {
                left = scope -> {
                    Object a = l.eval(scope);
                    return truthy(a) ? right.eval(scope) : a;
                };
            } else if (o.equals("||")) {
                left = scope -> {
                    Object a = l.eval(scope);
                    return truthy(a) ? a : right.eval(scope);
                };
            } else {
                left = scope -> binary(o, l.eval(scope), right.eval(scope));
            }
        }
    }

    private Expr unary() throws ScriptException {
        if (accept("!")) {
            Expr e = unary();
            return scope -> !truthy(e.eval(scope));
        }
        if (accept("-")) {
            Expr e = unary();
            return scope -> binary("-", 0L, e.eval(scope));
        }
        if (accept("typeof")) {
            Expr e = unary();
            return scope -> typeOf(e.eval(scope));
        }
        return postfix();
    }

    private Expr postfix() throws ScriptException {
        Expr e = primary();
        while (true) {
            if (accept(".")) {
                Token name = peek();
                if (name.kind != 'i') {
                    throw error("property name expected");
                }
                pos++;
                Expr object = e;
                if (is("(")) {
                    List<Expr> args = arguments();
                    e = scope -> call(object.eval(scope), name.text, evalAll(args, scope));
                } else {
                    e = scope -> getMember(object.eval(scope), name.text);
                }
            } else if (accept("[")) {
                Expr key = expression();
                expect("]");
                Expr object = e;
                e = scope -> getMember(object.eval(scope), key.eval(scope));
            } else {
                return e;
            }
        }
    }

    private List<Expr> arguments() throws ScriptException {
        expect("(");
        List<Expr> args = new ArrayList<>();
        if (!accept(")")) {
            do {
                args.add(assignment());
            } while (accept(","));
            expect(")");
        }
        return args;
    }

    private static List<Object> evalAll(List<Expr> exprs, Map<String, Object> scope) throws ScriptException {
        List<Object> values = new ArrayList<>();
        for (Expr e : exprs) {
            values.add(e.eval(scope));
        }
        return values;
    }

    private Expr primary() throws ScriptException {
        Token t = peek();
        pos++;
        switch (t.kind) {
            case 'n': {
                Object n = t.text.contains(".") ? (Object) Double.valueOf(t.text) : (Object) Long.valueOf(t.text);
                return scope -> n;
            }
            case 's':
                return scope -> t.text;
            case 'i': {
                switch (t.text) {
                    case "true":
                        return scope -> Boolean.TRUE;
                    case "false":
                        return scope -> Boolean.FALSE;
                    case "null":
                    case "undefined":
                        return scope -> null;
                    default:
                        break;
                }
                if (is("(")) {
                    List<Expr> args = arguments();
                    return scope -> callFunction(t.text, evalAll(args, scope));
                }
                return scope -> lookup(scope, t.text);
            }
            default:
                break;
        }
        if (t.text.equals("(")) {
            Expr e = expression();
            expect(")");
            return e;
        }
        if (t.text.equals("{")) {
            List<Expr> keys = new ArrayList<>();
            List<Expr> values = new ArrayList<>();
            if (!accept("}")) {
                do {
                    if (is("}")) {
                        break;
                    }
                    Token key = peek();
                    if (key.kind == 'e' || key.kind == 'p') {
                        throw error("property name expected");
                    }
                    pos++;
                    keys.add(scope -> key.text);
                    if (accept(":")) {
                        values.add(assignment());
                    } else {
                        values.add(scope -> lookup(scope, key.text));
                    }
                } while (accept(","));
                expect("}");
            }
            return scope -> {
                JSONObject obj = new JSONObject(true);
                for (int i = 0; i < keys.size(); i++) {
                    obj.put(String.valueOf(keys.get(i).eval(scope)), values.get(i).eval(scope));
                }
                return obj;
            };
        }
        if (t.text.equals("[")) {
            List<Expr> items = new ArrayList<>();
            if (!accept("]")) {
                do {
                    if (is("]")) {
                        break;
                    }
                    items.add(assignment());
                } while (accept(","));
                expect("]");
            }
            return scope -> new JSONArray(evalAll(items, scope));
        }
        pos--;
        throw error("expression expected");
    }

    // ---- run time ----

    private static Object lookup(Map<String, Object> scope, String name) throws ScriptException {
        if (scope.containsKey(name)) {
            return scope.get(name);
        }
        if (name.equals("JSON") || name.equals("Math")) {
            return name;
        }
        throw new ScriptException(name + " is not defined");
    }

    static boolean truthy(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        if (v instanceof String) {
            return !((String) v).isEmpty();
        }
        return true;
    }

    private static String typeOf(Object v) {
        if (v == null) {
            return "undefined";
        }
        if (v instanceof String) {
            return "string";
        }
        if (v instanceof Number) {
            return "number";
        }
        if (v instanceof Boolean) {
            return "boolean";
        }
        return "object";
    }

    /** The text of a value as the language shows it. */
    static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
            return String.valueOf(d);
        }
        if (v instanceof Map || v instanceof List) {
            return JSON.toJSONString(v);
        }
        return v.toString();
    }

    private static Number number(Object v) throws ScriptException {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v == null) {
            return 0L;
        }
        String s = v.toString().trim();
        try {
            return s.contains(".") ? (Number) Double.valueOf(s) : (Number) Long.valueOf(s.isEmpty() ? "0" : s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static boolean integral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    static Object binary(String op, Object a, Object b) throws ScriptException {
        switch (op) {
            case "+":
                if (a instanceof String || b instanceof String || a instanceof Map || b instanceof Map
                        || a instanceof List || b instanceof List) {
                    return text(a) + text(b);
                }
                return arithmetic(op, number(a), number(b));
            case "-":
            case "*":
            case "/":
            case "%":
                return arithmetic(op, number(a), number(b));
            case "==":
                return looseEquals(a, b);
            case "!=":
                return !looseEquals(a, b);
            case "===":
                return strictEquals(a, b);
            case "!==":
                return !strictEquals(a, b);
            default:
                int c;
                if (a instanceof String && b instanceof String) {
                    c = ((String) a).compareTo((String) b);
                } else {
                    c = Double.compare(number(a).doubleValue(), number(b).doubleValue());
                }
                return switch (op) {
                    case "<" -> c < 0;
                    case ">" -> c > 0;
                    case "<=" -> c <= 0;
                    default -> c >= 0;
                };
        }
    }

    private static Object arithmetic(String op, Number x, Number y) throws ScriptException {
        if (integral(x) && integral(y)) {
            long a = x.longValue();
            long b = y.longValue();
            switch (op) {
                case "+":
                    return a + b;
                case "-":
                    return a - b;
                case "*":
                    return a * b;
                case "%":
                    if (b != 0) {
                        return a % b;
                    }
                    break;
                default:
                    if (b != 0 && a % b == 0) {
                        return a / b;
                    }
                    break;
            }
        }
        double a = x.doubleValue();
        double b = y.doubleValue();
        return switch (op) {
            case "+" -> a + b;
            case "-" -> a - b;
            case "*" -> a * b;
            case "%" -> a % b;
            default -> a / b;
        };
    }

    private static boolean strictEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    private static boolean looseEquals(Object a, Object b) throws ScriptException {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            return number(a).doubleValue() == number(b).doubleValue();
        }
        return strictEquals(a, b);
    }

    @SuppressWarnings("unchecked")
    private static Object getMember(Object object, Object key) throws ScriptException {
        if (object == null) {
            throw new ScriptException("Cannot read property '" + text(key) + "' of null");
        }
        if (object instanceof Map) {
            return ((Map<String, Object>) object).get(text(key));
        }
        if (object instanceof List) {
            List<Object> list = (List<Object>) object;
            if ("length".equals(key)) {
                return (long) list.size();
            }
            int index = number(key).intValue();
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }
        if (object instanceof String) {
            String s = (String) object;
            if ("length".equals(key)) {
                return (long) s.length();
            }
            int index = number(key).intValue();
            return index >= 0 && index < s.length() ? String.valueOf(s.charAt(index)) : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void setMember(Object object, Object key, Object value) throws ScriptException {
        if (object instanceof Map) {
            ((Map<String, Object>) object).put(text(key), value);
        } else if (object instanceof List) {
            List<Object> list = (List<Object>) object;
            int index = number(key).intValue();
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, value);
        } else {
            throw new ScriptException("Cannot set property '" + text(key) + "' of " + text(object));
        }
    }

    private static Object callFunction(String name, List<Object> args) throws ScriptException {
        Object first = args.isEmpty() ? null : args.get(0);
        switch (name) {
            case "parseInt":
                return first == null ? Double.NaN : (Object) number(text(first).replaceAll("\\..*$", "")).longValue();
            case "parseFloat":
            case "Number":
                return number(first);
            case "String":
                return text(first);
            default:
                throw new ScriptException(name + " is not a function");
        }
    }

    @SuppressWarnings("unchecked")
    private static Object call(Object target, String method, List<Object> args) throws ScriptException {
        Object first = args.isEmpty() ? null : args.get(0);
        if ("JSON".equals(target)) {
            if (method.equals("stringify")) {
                return text(first);
            }
            if (method.equals("parse")) {
                return JSON.parse(text(first));
            }
        }
        if ("Math".equals(target)) {
            double x = number(first).doubleValue();
            switch (method) {
                case "round":
                    return Math.round(x);
                case "floor":
                    return (long) Math.floor(x);
                case "ceil":
                    return (long) Math.ceil(x);
                case "abs":
                    return arithmetic("*", number(first), Math.signum(x) < 0 ? -1L : 1L);
                case "max":
                case "min": {
                    Number best = number(first);
                    for (Object a : args) {
                        Number n = number(a);
                        if (method.equals("max") ? n.doubleValue() > best.doubleValue() : n.doubleValue() < best.doubleValue()) {
                            best = n;
                        }
                    }
                    return best;
                }
                default:
                    break;
            }
        }
        if (target instanceof String) {
            String s = (String) target;
            switch (method) {
                case "toUpperCase":
                    return s.toUpperCase();
                case "toLowerCase":
                    return s.toLowerCase();
                case "trim":
                    return s.trim();
                case "indexOf":
                    return (long) s.indexOf(text(first));
                case "includes":
                    return s.contains(text(first));
                case "startsWith":
                    return s.startsWith(text(first));
                case "endsWith":
                    return s.endsWith(text(first));
                case "split":
                    return new JSONArray(new ArrayList<>(Arrays.asList(s.split(java.util.regex.Pattern.quote(text(first)), -1))));
                case "replace":
                    return s.replace(text(first), text(args.size() > 1 ? args.get(1) : ""));
                case "substring": {
                    int from = Math.max(0, Math.min(s.length(), number(first).intValue()));
                    int to = args.size() > 1 ? Math.max(0, Math.min(s.length(), number(args.get(1)).intValue())) : s.length();
                    return s.substring(Math.min(from, to), Math.max(from, to));
                }
                case "toString":
                    return s;
                default:
                    break;
            }
        }
        if (target instanceof List) {
            List<Object> list = (List<Object>) target;
            switch (method) {
                case "push":
                    list.addAll(args);
                    return (long) list.size();
                case "join": {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < list.size(); i++) {
                        if (i > 0) {
                            sb.append(first == null ? "," : text(first));
                        }
                        sb.append(list.get(i) == null ? "" : text(list.get(i)));
                    }
                    return sb.toString();
                }
                case "includes":
                    return list.contains(first);
                case "indexOf":
                    return (long) list.indexOf(first);
                default:
                    break;
            }
        }
        if (target instanceof Map && method.equals("get")) {
            return ((Map<String, Object>) target).get(text(first));
        }
        if (method.equals("toString")) {
            return text(target);
        }
        throw new ScriptException(text(target) + "." + method + " is not a function");
    }
}
