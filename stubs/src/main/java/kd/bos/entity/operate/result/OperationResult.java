// Stand-in for the host's operation result: success, the saved keys and the messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private boolean showMessage = true;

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

    /** Records a validation message; an Error or FatalError marks the operation failed. */
    public void addErrorInfo(kd.bos.entity.validate.ValidationErrorInfo info) {
        errors.add(info);
        if (info.getLevel() != kd.bos.entity.validate.ErrorLevel.Warning) {
            success = false;
        }
        if (message == null) {
            message = info.getMessage();
        }
    }

    /** Takes in the messages of another operation's result; it fails when the other failed. */
    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        errors.addAll(other.errors);
        if (!other.success) {
            success = false;
        }
        if (message == null) {
            message = other.message;
        }
    }

    /** Whether the form shows the result's message after the operation. */
    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
