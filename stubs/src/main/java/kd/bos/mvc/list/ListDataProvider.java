// Stand-in for the host's list data provider: loads one page of the listed entity's rows from the store, filtered and ordered.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entityId;
    private String orderByExpr;
    private List<QFilter> qFilters = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    /** The entity whose rows are listed. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    /** The filters of the query; the list may be changed in place. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /**
     * The rows from start (0-based) to start + limit of the entity's rows that meet the filters, in
     * the list's order; the query result keeps the page and the number of rows found.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        List<QFilter> filters = getQFilters();
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, null,
                filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]), orderByExpr);
        int from = Math.max(0, Math.min(start, rows.length));
        int to = limit < 0 ? rows.length : (int) Math.min(rows.length, (long) from + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(Store.get().type(entityId), null,
                Arrays.asList(rows).subList(from, to));
        queryResult.setCollection(page);
        queryResult.setDataCount(rows.length);
        return page;
    }
}
