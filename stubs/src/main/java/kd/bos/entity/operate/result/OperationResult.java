// Stand-in for the host's operation result: success, the saved keys and the messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Records an error message of the operation and marks it failed. */
    public void addError(Object pk, String msg) {
        success = false;
        errors.add(new IOperateInfo() {
            public String getMessage() {
                return msg;
            }

            public Object getPkValue() {
                return pk;
            }

            public String getTitle() {
                return msg;
            }
        });
        if (message == null) {
            message = msg;
        }
    }
}
