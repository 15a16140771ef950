/*
 * Stores a natural-language bill query's settings as read from JSON: its query configuration,
 * metadata, filter text, bill id and filter variables. It has no logic beyond returning and
 * replacing them.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that queries bills from a question in natural language.
 */
public class BillNLQueryAction extends Action {

    /**
     * Null until set, so an action read from JSON without this field has no query configuration.
     */
    private QueryEntityConfig queryENtityConfig;
    private String metaData;
    private String filter;
    private String billId;
    /**
     * Starts as an empty list rather than null, but setFilterList stores whatever list it is
     * given, including null.
     */
    private List<Var> filterList = new ArrayList<>();

    /**
     * The model and prompts that turn the question into a query.
     */
    public QueryEntityConfig getQueryENtityConfig() {
        return queryENtityConfig;
    }

    public void setQueryENtityConfig(QueryEntityConfig queryENtityConfig) {
        this.queryENtityConfig = queryENtityConfig;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public List<Var> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<Var> filterList) {
        this.filterList = filterList;
    }
}
