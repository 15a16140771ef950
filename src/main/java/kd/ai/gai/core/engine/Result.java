package kd.ai.gai.core.engine;

/**
 * The outcome of one run of the chat engine.
 */
public class Result {
    private final Errors errorCode;

    public Result(Errors errorCode) {
        this.errorCode = errorCode;
    }

    public Errors getErrorCode() {
        return errorCode;
    }
}
