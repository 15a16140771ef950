// Stand-in for the host's hyperlink control: keeps its address.
package kd.bos.form.control;

public class Hyperlink extends Control {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        record("url " + url);
    }
}
