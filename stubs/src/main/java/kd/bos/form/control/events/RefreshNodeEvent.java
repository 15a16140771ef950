// Stand-in for the host's refresh-node event: a tree node whose children are reloaded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
