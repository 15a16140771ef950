// Stand-in for the host's before-bind-data listener of a list or grid control.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent evt);
}
