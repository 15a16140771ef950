// Stand-in for the host's filter container state: the filters its columns and its quick search make.
package kd.bos.filter;

import kd.bos.entity.filter.FilterParameter;

public class FilterContainerContext {
    private FilterParameter clientQueryFilterParameter = new FilterParameter();
    private FilterParameter fastQueryFilterParameter = new FilterParameter();

    /** The filters of the common filter columns. */
    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter filterParameter) {
        this.clientQueryFilterParameter = filterParameter;
    }

    /** The filters of the quick search. */
    public FilterParameter getFastQueryFilterParameter() {
        return fastQueryFilterParameter;
    }

    public void setFastQueryFilterParameter(FilterParameter filterParameter) {
        this.fastQueryFilterParameter = filterParameter;
    }
}
