package kd.ai.gai.flow.script;

import java.util.Collection;
import java.util.Map;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.ParseProblem;
import org.mozilla.javascript.json.JsonParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A compiled code-node script, run as JavaScript on the Rhino engine. The code is the body of a
 * function, so it may return at its top level; the bindings of the context (such as $input) are
 * its global names, maps and lists given as JavaScript objects and arrays.
 */
public class Script {

    private final org.mozilla.javascript.Script program;

    Script(org.mozilla.javascript.Script program) {
        this.program = program;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /**
     * Parses the code; a syntax error throws with its line.
     */
    public static Script compile(String code, Map<String, Object> ctx) throws ScriptException {
        String source = code == null ? "" : code;
        Context cx = enter();
        try {
            // The code is parsed alone first, so that an error is reported on its own line and not
            // where the wrapping function ends; a return at the top level is allowed.
            CompilerEnvirons env = new CompilerEnvirons();
            env.initFromContext(cx);
            env.setRecoverFromErrors(true);
            env.setIdeMode(true);
            ErrorCollector errors = new ErrorCollector();
            new Parser(env, errors).parse(source, "code", 1);
            for (ParseProblem p : errors.getErrors()) {
                if (p.getType() == ParseProblem.Type.Error && !p.getMessage().equals(ScriptRuntime.getMessage0("msg.bad.return"))) {
                    long line = 1 + source.substring(0, Math.min(p.getFileOffset(), source.length())).chars().filter(c -> c == '\n').count();
                    throw new ScriptException("line " + line + ": " + p.getMessage());
                }
            }
            return new Script(cx.compileString("(function () {" + source + "\n})()", "code", 1, null));
        } catch (RhinoException e) {
            throw error(e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs the script with the context's bindings and returns the value of its return statement,
     * or null when it returns nothing. Objects come back as JSON objects, arrays as JSON arrays.
     */
    public Object eval(Map<String, Object> ctx) throws ScriptException {
        Context cx = enter();
        try {
            Scriptable scope = cx.initSafeStandardObjects();
            if (ctx != null) {
                for (Map.Entry<String, Object> e : ctx.entrySet()) {
                    Object v = e.getValue();
                    v = v instanceof Map || v instanceof Collection
                            ? new JsonParser(cx, scope).parseValue(JSON.toJSONString(v)) : Context.javaToJS(v, scope);
                    ScriptableObject.putProperty(scope, e.getKey(), v);
                }
            }
            return toJava(program.exec(cx, scope));
        } catch (RhinoException e) {
            throw error(e);
        } catch (JsonParser.ParseException e) {
            throw new ScriptException(e.getMessage());
        } finally {
            Context.exit();
        }
    }

    private static ScriptException error(RhinoException e) {
        return new ScriptException("line " + e.lineNumber() + ": " + e.details());
    }

    /** A JavaScript value as Java: whole numbers as Long, objects as JSONObject, arrays as JSONArray. */
    private static Object toJava(Object v) {
        if (v instanceof Wrapper) {
            return ((Wrapper) v).unwrap();
        }
        if (v instanceof NativeArray) {
            JSONArray array = new JSONArray();
            for (Object item : ((NativeArray) v).toArray()) {
                array.add(toJava(item));
            }
            return array;
        }
        if (v instanceof ScriptableObject) {
            ScriptableObject o = (ScriptableObject) v;
            if (!"Object".equals(o.getClassName())) {
                return Context.toString(o);
            }
            JSONObject object = new JSONObject(true);
            for (Object id : o.getIds()) {
                object.put(String.valueOf(id), toJava(id instanceof Integer ? o.get((Integer) id, o) : o.get((String) id, o)));
            }
            return object;
        }
        if (v instanceof Double) {
            double d = (Double) v;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : v;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v instanceof CharSequence ? v.toString() : v == Context.getUndefinedValue() ? null : v;
    }
}
