package kd.ai.gai.flow.script;

/**
 * A syntax or run-time error of a code-node script.
 */
public class ScriptException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }
}
