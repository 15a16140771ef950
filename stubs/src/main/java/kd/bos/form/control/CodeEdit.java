// Stand-in for the host's code editor control: keeps its text.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("code " + (text == null ? "" : text.length() > 200 ? text.substring(0, 200) + "..." : text));
    }
}
