// Stand-in for the host's button control.
package kd.bos.form.control;

public class Button extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("text " + text);
    }
}
