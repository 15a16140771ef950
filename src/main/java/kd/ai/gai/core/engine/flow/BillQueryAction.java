/*
 * Carries a bill query's metadata, filter and bill id as plain strings set from JSON, and each
 * stays null until set.
 */
package kd.ai.gai.core.engine.flow;

/**
 * A node that queries bills.
 */
public class BillQueryAction extends Action {

    private String metaData;
    private String filter;
    private String billId;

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
}
