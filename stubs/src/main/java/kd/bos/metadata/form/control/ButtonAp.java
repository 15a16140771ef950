// Stand-in for the host's button metadata: a button and the operation it runs.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
        put("operationKey", operationKey);
    }

    @Override
    protected Control newControl() {
        Button button = new Button();
        button.setOperationKey(operationKey);
        return button;
    }
}
