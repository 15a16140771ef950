// Stand-in for the host's HTML control.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public String getContent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
        record("html " + (content == null ? "" : content.length() > 80 ? content.substring(0, 80) + "..." : content));
    }
}
