// Stand-in for the host's button control: keeps its text; as a bar item it runs its own operation key.
package kd.bos.form.control;

public class Button extends Control {
    private String text;
    private String operationKey;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("text " + text);
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    protected String operationOf(String itemKey) {
        return operationKey != null && !operationKey.isEmpty() ? operationKey : super.operationOf(itemKey);
    }
}
