// Stand-in for the host's active-view event: the view (gridview, cardview ...) switched to.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ActiveViewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String view;

    public ActiveViewEvent(Object source, String view) {
        super(source);
        this.view = view;
    }

    public String getView() {
        return view;
    }
}
