// Stand-in for the host's before-create-list-columns event: the columns a list grid will show, changeable in place.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The column showing a field (matched without regard to case), or null when there is none. */
    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn c : listColumns) {
            if (c != null && c.getListFieldKey() != null && c.getListFieldKey().equalsIgnoreCase(listFieldKey)) {
                return c;
            }
        }
        return null;
    }
}
