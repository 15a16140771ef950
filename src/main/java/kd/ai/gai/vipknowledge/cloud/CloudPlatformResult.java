package kd.ai.gai.vipknowledge.cloud;

/**
 * The answer of the vendor's cloud platform to a call: whether it succeeded, its message, its data.
 */
public class CloudPlatformResult {
    private final boolean success;
    private final String message;
    private final Object data;

    public CloudPlatformResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** The data of a successful call (for an authorisation, a JSON object with the code). */
    public Object getData() {
        return data;
    }
}
