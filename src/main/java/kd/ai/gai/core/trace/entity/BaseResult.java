package kd.ai.gai.core.trace.entity;

/**
 * The outcome of a call: whether it succeeded, its data, and a message when it did not.
 */
public class BaseResult {
    private boolean status;
    private String message;
    private Object data;

    public BaseResult() {
    }

    public BaseResult(boolean status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
