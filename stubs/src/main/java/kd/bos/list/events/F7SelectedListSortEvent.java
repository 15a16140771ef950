// Stand-in for the host's selected-list sort event: the item values in their new order.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

public class F7SelectedListSortEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<String> values;

    public F7SelectedListSortEvent(Object source, List<String> values) {
        super(source);
        this.values = values;
    }
}
