// Stand-in for the host's before-bind-data event.
package kd.bos.form.events;

public class BeforeBindDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
