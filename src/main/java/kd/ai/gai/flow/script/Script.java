package kd.ai.gai.flow.script;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A compiled code-node script: a small JavaScript-like language evaluated in process. It knows
 * variable declarations (var, let, const), assignment, if/else, blocks and return; string, number,
 * boolean and null literals, object and array literals; member and index access; the arithmetic,
 * comparison and logical operators and the conditional operator; a few built-ins (JSON.stringify,
 * JSON.parse, parseInt, parseFloat, String, Number) and common string and array methods. The
 * bindings of the context (such as $input) are the script's global names.
 */
public class Script {

    private final List<ScriptParser.Stmt> program;

    Script(List<ScriptParser.Stmt> program) {
        this.program = program;
    }

    /**
     * Parses the code; a syntax error throws with its line.
     */
    public static Script compile(String code, Map<String, Object> ctx) throws ScriptException {
        return new Script(new ScriptParser(code == null ? "" : code).parseProgram());
    }

    /**
     * Runs the script with the context's bindings and returns the value of its return statement,
     * or null when it returns nothing. Objects come back as JSON objects, arrays as JSON arrays.
     */
    public Object eval(Map<String, Object> ctx) throws ScriptException {
        Map<String, Object> scope = new HashMap<>();
        if (ctx != null) {
            scope.putAll(ctx);
        }
        try {
            for (ScriptParser.Stmt stmt : program) {
                stmt.run(scope);
            }
        } catch (ScriptParser.Return r) {
            return r.value;
        }
        return null;
    }
}
