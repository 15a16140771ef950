/*
 * Carries the values a bill save uses, as plain strings set from JSON: business id, app id, bill
 * metadata and filter.
 */
package kd.ai.gai.core.engine.flow;

/**
 * A node that saves a bill.
 */
public class BillSaveAction extends Action {

    /**
     * All four fields stay null until set, and nothing here checks or parses them, so callers must
     * allow for a missing value.
     */
    private String bizId;
    private String appId;
    private String metadada;
    private String filter;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The bill metadata (fields to save) as JSON.
     */
    public String getMetadada() {
        return metadada;
    }

    public void setMetadada(String metadada) {
        this.metadada = metadada;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
