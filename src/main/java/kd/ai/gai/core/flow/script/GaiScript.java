package kd.ai.gai.core.flow.script;

import java.util.Map;

import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.ScriptException;

/**
 * The flow engine's entry to the platform script of code nodes.
 */
public final class GaiScript {

    private GaiScript() {
    }

    /**
     * Compiles the code of a code node; a syntax error throws.
     */
    public static Script compile(String code, Map<String, Object> ctx) throws ScriptException {
        return Script.compile(code, ctx);
    }
}
