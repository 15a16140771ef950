// Stand-in for the host's search-click event of a filter container: its filter and fast filters.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient FilterParameter filterParameter;
    private final transient List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, FilterParameter filterParameter, List<QFilter> fastQFilters) {
        super(source);
        this.filterParameter = filterParameter == null ? new FilterParameter() : filterParameter;
        this.fastQFilters = fastQFilters == null ? new ArrayList<>() : fastQFilters;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
