/*
 * Carries the checked filter key and a filter list from GaiListPlugin.setCardFilter to an
 * ICardListListener; the source is the checked RadioButtonAp, and the QFilters the listener adds
 * become the list's client filters.
 */
package kd.ai.gai.plugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class RadioButtonFilterEvent extends EventObject {
    private String currentCheckKey;
    private List<QFilter> filters;

    public String getCurrentCheckKey() {
        return currentCheckKey;
    }

    public void setCurrentCheckKey(String currentCheckKey) {
        this.currentCheckKey = currentCheckKey;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public RadioButtonFilterEvent(Object source) {
        super(source);
    }
}
