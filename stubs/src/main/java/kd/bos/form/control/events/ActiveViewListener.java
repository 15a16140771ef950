// Stand-in for the host's active-view listener.
package kd.bos.form.control.events;

public interface ActiveViewListener {
    void activeView(ActiveViewEvent evt);
}
