// Stand-in for the host's list filter parameter: the filters a list is opened with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    private static final long serialVersionUID = 1L;

    /** Adds one filter to those the list is opened with. */
    public void setFilter(QFilter filter) {
        if (filter != null) {
            getQFilters().add(filter);
        }
    }
}
