package kd.ai.gai.core.util;

import java.util.Map;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.flow.script.ScriptException;

/**
 * The "kscript" language of code nodes: the platform script with every input parameter also
 * bound by its own name, converted to the parameter's type.
 */
public final class KScriptUtils {

    private KScriptUtils() {
    }

    /**
     * The code preceded by one declaration per input parameter of the node, reading the raw value
     * from $input and converting it by the parameter's type.
     */
    public static String generateScript(CodeAction action, String code) {
        StringBuilder sb = new StringBuilder();
        for (ParamDefinition def : action.getInputParams()) {
            String name = def.getName();
            if (name == null || !name.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
                continue;
            }
            String raw = "$input['" + name + "']";
            String value;
            switch (def.getType()) {
                case INTEGER -> value = raw + " == null ? null : parseInt(" + raw + ")";
                case FLOAT -> value = raw + " == null ? null : parseFloat(" + raw + ")";
                case BOOLEAN -> value = raw + " == 'true' || " + raw + " === true";
                case OBJECT, ARRAY -> value = raw + " == null || " + raw + " == '' ? null : JSON.parse(" + raw + ")";
                default -> value = raw;
            }
            sb.append("var ").append(name).append(" = ").append(value).append(";\n");
        }
        return sb.append(code == null ? "" : code).toString();
    }

    /** Compiles and runs a generated script with the given bindings. */
    public static Object execScript(String script, Map<String, Object> ctx) throws ScriptException {
        return GaiScript.compile(script, ctx).eval(ctx);
    }
}
