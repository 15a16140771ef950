// Stand-in for the host's client proxy: actions sent to the browser, recorded on the view.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object params);
}
