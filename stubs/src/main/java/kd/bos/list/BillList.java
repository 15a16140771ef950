// Stand-in for the host's list control: loads a page of an entity's rows through its data provider, keeps the selection and raises the list events.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormView;
import kd.bos.standin.Meta;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

public class BillList extends Control {
    /** How many rows a list query may count before the list reports that it found too many. */
    private static final String MAX_COUNT_SETTING = "list.maxcount";

    private String billFormId;
    private String entityId;
    private String orderBy;
    private FilterParameter queryFilterParameter = new FilterParameter();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final ListEntryState entryState = new ListEntryState();
    private List<IListColumn> listColumns;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private long dataCount;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<ActiveViewListener> activeViewListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private final List<QueryExceedMaxCountListener> queryExceedMaxCountListeners = new ArrayList<>();

    // ---------------------------------------------------------------- what is listed

    /** The entity whose rows the list shows: the one set on it, else the list form's entity. */
    public String getBillFormId() {
        if (billFormId != null) {
            return billFormId;
        }
        if (entityId != null) {
            return entityId;
        }
        if (getView() instanceof ListView) {
            return ((ListView) getView()).getBillFormId();
        }
        if (getView() instanceof FormView) {
            Meta meta = ((FormView) getView()).meta();
            Object entity = meta.json.getJSONObject("lists") == null ? null
                    : meta.json.getJSONObject("lists").get(getKey().toLowerCase(Locale.ROOT));
            return entity == null ? null : entity.toString();
        }
        return null;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The order of the rows, as "field [asc|desc], ...". */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The view the list's design starts in (the form's metadata "defaultView": gridview, cardview ...), or null. */
    public String getDefaultView() {
        return getView() instanceof kd.bos.standin.FormView
                ? ((kd.bos.standin.FormView) getView()).meta().json.getString("defaultView") : null;
    }

    /** Tells the client which view to show first; the design's default view stays. */
    public void setDefaultView(String defaultView) {
        record("default view " + defaultView);
    }

    /** The filters a person set quickly (search, fast filters); changeable in place. */
    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter == null ? new FilterParameter() : filterParameter;
    }

    /** The filters of the filter container; changeable in place. */
    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter filterParameter) {
        this.clientQueryFilterParameter = filterParameter == null ? new FilterParameter() : filterParameter;
    }

    /** Every filter the next query uses: the list's own, the filter container's and the quick ones. */
    public FilterParameter generalFilterParameter() {
        List<QFilter> filters = new ArrayList<>();
        ListShowParameter lsp = listShowParameter();
        if (lsp != null) {
            filters.addAll(lsp.getListFilterParameter().getQFilters());
            Meta meta = Meta.find(getBillFormId());
            if (lsp.isShowApproved() && meta != null && meta.type("status") != null) {
                filters.add(new QFilter("status", "=", "C"));
            }
            if (lsp.isShowUsed() && meta != null && meta.type("enable") != null) {
                filters.add(new QFilter("enable", "=", "1"));
            }
            ListView listView = (ListView) getView();
            if (listView.getTreeModel() != null && listView.getTreeModel().getNodeFilter() != null) {
                filters.add(listView.getTreeModel().getNodeFilter());
            }
        }
        filters.addAll(clientQueryFilterParameter.getQFilters());
        filters.addAll(queryFilterParameter.getQFilters());
        return new FilterParameter(filters, orderBy);
    }

    public ListEntryState getEntryState() {
        return entryState;
    }

    // ---------------------------------------------------------------- listeners

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public void addActiveViewListener(ActiveViewListener listener) {
        activeViewListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public void addQueryExceedMaxCountListener(QueryExceedMaxCountListener listener) {
        queryExceedMaxCountListeners.add(listener);
    }

    // ---------------------------------------------------------------- binding and loading

    /** The form binds its data: before-bind listeners, then the columns, then the first page. */
    public void bindData() {
        BeforeBindDataEvent evt = new BeforeBindDataEvent(this);
        for (BeforeBindDataListener l : new ArrayList<>(beforeBindDataListeners)) {
            l.beforeBindData(evt);
        }
        load();
    }

    /** Reloads the current page with the current filters. */
    public void refresh() {
        load();
    }

    public void refreshData() {
        load();
    }

    private void load() {
        int pageRows = entryState.getPageRows() <= 0 ? 20 : entryState.getPageRows();
        int start = (Math.max(1, entryState.getCurrentPageIndex()) - 1) * pageRows;
        long[] count = new long[1];
        DynamicObjectCollection page = query(start, pageRows, count);
        rows = page == null ? new DynamicObjectCollection() : page;
        dataCount = count[0] >= 0 ? count[0] : rows.size();
        for (ListSelectedRow selected : selectedRows) {
            selected.setRowKey(indexOf(selected.getPrimaryKeyValue()));
        }
        record("rows " + rows.size() + " of " + dataCount + " (page " + entryState.getCurrentPageIndex() + ") "
                + describeRows());
        long max = Settings.get(MAX_COUNT_SETTING) == null ? 10000 : Settings.getLong(MAX_COUNT_SETTING);
        if (dataCount > max) {
            QueryExceedMaxCountEvent exceed = new QueryExceedMaxCountEvent(this);
            for (QueryExceedMaxCountListener l : new ArrayList<>(queryExceedMaxCountListeners)) {
                l.queryExceedMaxCount(exceed);
            }
        }
    }

    /** Every row the list's query finds, on all pages (an export's rows). */
    public DynamicObjectCollection queryAll() {
        DynamicObjectCollection all = query(0, Integer.MAX_VALUE, new long[1]);
        return all == null ? new DynamicObjectCollection() : all;
    }

    /**
     * Runs the list's query: set-filter, then the data provider that the plug-ins and listeners
     * choose (the store's rows by default); count[0] gets the number of rows found, or -1.
     */
    private DynamicObjectCollection query(int start, int limit, long[] count) {
        String entity = getBillFormId();
        if (listColumns == null) {
            listColumns = createColumns(entity);
        }
        List<AbstractListPlugin> listPlugins = listPlugins();
        SetFilterEvent setFilter = new SetFilterEvent(this, generalFilterParameter().getQFilters());
        for (AbstractListPlugin p : listPlugins) {
            p.setFilter(setFilter);
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin p : listPlugins) {
            p.beforeCreateListDataProvider(providerArgs);
        }
        for (CreateListDataProviderListener l : new ArrayList<>(createListDataProviderListeners)) {
            l.createListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider();
        if (provider == null) {
            if (entity == null) {
                throw new IllegalStateException("list " + getKey() + " has no entity");
            }
            provider = new ListDataProvider();
        }
        provider.setEntityId(entity);
        provider.setOrderByExpr(orderBy);
        provider.setQFilters(setFilter.getQFilters());
        DynamicObjectCollection result = provider.getData(start, limit);
        count[0] = provider.getQueryResult().getDataCount();
        return result;
    }

    /** The entity's columns ("listColumns" of its metadata, else its header fields), changed by the listeners. */
    private List<IListColumn> createColumns(String entity) {
        List<IListColumn> columns = new ArrayList<>();
        Meta meta = Meta.find(entity);
        if (meta != null) {
            List<String> keys = new ArrayList<>();
            if (meta.json.getJSONArray("listColumns") != null) {
                meta.json.getJSONArray("listColumns").forEach(k -> keys.add(String.valueOf(k)));
            } else {
                keys.addAll(meta.keys.values());
            }
            int seq = 0;
            for (String key : keys) {
                ListColumn c = new ListColumn();
                c.setKey(key);
                c.setListFieldKey(key);
                c.setFieldName(key);
                c.setCaption(new LocaleString(key));
                c.setSeq(seq++);
                columns.add(c);
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(args);
        }
        for (CreateListColumnsListener l : new ArrayList<>(createListColumnsListeners)) {
            l.createListColumns(args);
        }
        record("columns " + args.getListColumns());
        return args.getListColumns();
    }

    /** The list plug-ins that hear this list's events: those of a list form, for its main list. */
    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        if (getView() instanceof ListView && ((ListView) getView()).getBillList() == this) {
            for (IFormPlugin p : ((ListView) getView()).plugins()) {
                if (p instanceof AbstractListPlugin) {
                    result.add((AbstractListPlugin) p);
                }
            }
        }
        return result;
    }

    private ListShowParameter listShowParameter() {
        if (getView() instanceof ListView && ((ListView) getView()).getBillList() == this) {
            return (ListShowParameter) getView().getFormShowParameter();
        }
        return null;
    }

    private String describeRows() {
        com.alibaba.fastjson.JSONArray declared = kd.bos.standin.Meta.get(getBillFormId()).json.getJSONArray("listColumns");
        String[] keys = declared == null ? new String[]{"number", "billno", "name"} : declared.toArray(new String[0]);
        List<String> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            out.add(describe(row, keys));
        }
        return out.toString();
    }

    /** A row as its key and the values of the list's declared columns (number and name by default). */
    private static String describe(DynamicObject row, String[] keys) {
        StringBuilder sb = new StringBuilder(String.valueOf(row.getPkValue()));
        for (String key : keys) {
            if (row.containsProperty(key) && row.get(key) != null && !"".equals(row.get(key).toString())) {
                sb.append(' ').append(row.get(key));
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- rows and selection

    public List<IListColumn> getListColumns() {
        return listColumns == null ? Collections.emptyList() : listColumns;
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (sameKey(rows.get(i).getPkValue(), pk)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameKey(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject row = rows.get(index);
        return new ListSelectedRow(row.getPkValue(), text(row, "number", "billno"), text(row, "name"), index);
    }

    private static String text(DynamicObject row, String... keys) {
        for (String key : keys) {
            if (row.containsProperty(key) && row.get(key) != null) {
                Object v = row.get(key);
                return v instanceof LocaleString || !(v instanceof Map) ? v.toString() : LocaleString.fromMap(v).toString();
            }
        }
        return null;
    }

    /** The row for a key: from the current page, else loaded from the store. */
    private ListSelectedRow selectedRowOfKey(Object pk) {
        int index = indexOf(pk);
        if (index >= 0) {
            return selectedRow(index);
        }
        DynamicObject row = Store.get().load(getBillFormId(), pk);
        if (row == null) {
            throw new IllegalArgumentException("no row " + pk + " in " + getBillFormId());
        }
        return new ListSelectedRow(row.getPkValue(), text(row, "number", "billno"), text(row, "name"), -1);
    }

    /** Selects the rows of the current page with these indexes, in place of the selection. */
    public void selectRows(int[] indexes) {
        selectedRows.clear();
        focusRow = null;
        for (int index : indexes) {
            if (index >= 0 && index < rows.size()) {
                focusRow = selectedRow(index);
                selectedRows.add(focusRow);
            }
        }
        record("selected " + selectedRows);
    }

    public void selectRows(int index) {
        selectRows(new int[]{index});
    }

    /** Selects the rows with these keys (on this page or not), in place of the selection. */
    public void selectRowsByKeys(List<Object> keys) {
        selectedRows.clear();
        focusRow = null;
        for (Object key : keys) {
            focusRow = selectedRowOfKey(key);
            selectedRows.add(focusRow);
        }
        record("selected " + selectedRows);
    }

    public void clearSelection() {
        selectedRows.clear();
        focusRow = null;
        record("selection cleared");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selectedRows);
    }

    /** The row that has the focus (the last one clicked or selected), or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    /** Every row of the current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(selectedRow(i));
        }
        return all;
    }

    // ---------------------------------------------------------------- what a person does

    /** A person clicks a row: it becomes the selection and the focus, then the row-click events run. */
    public void entryRowClick(int index) {
        if (index < 0 || index >= rows.size()) {
            return;
        }
        selectRows(index);
        rowClicked(index);
    }

    /** Raises the row-click events for a row of the current page, or for the focus row (-1). */
    public void rowClicked(int index) {
        RowClickEvent rowClick = new RowClickEvent(this, index);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(rowClick);
        }
        ListRowClickEvent listRowClick = new ListRowClickEvent(this, index);
        for (ListRowClickListener l : new ArrayList<>(listRowClickListeners)) {
            l.listRowClick(listRowClick);
        }
        for (AbstractListPlugin p : listPlugins()) {
            if (!listRowClickListeners.contains(p)) {
                p.listRowClick(listRowClick);
            }
        }
    }

    /**
     * A person clicks the link of a field on a row: the row gets the focus, the list plug-ins'
     * billListHyperLinkClick and the hyperlink listeners run; unless one cancels, a list form opens
     * the row's bill.
     */
    public void hyperLinkClick(String fieldName, int index) {
        if (index < 0 || index >= rows.size()) {
            throw new IllegalArgumentException("no row " + index + " in list " + getKey());
        }
        selectRows(index);
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, index, focusRow);
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkClickListeners)) {
            l.hyperLinkClick(evt);
        }
        if (!args.isCancel() && getView() instanceof ListView && ((ListView) getView()).getBillList() == this) {
            ((ListView) getView()).showBill(focusRow.getPrimaryKeyValue(), null);
        }
    }

    /** A person moves to a page (from 1): the pager listeners run, then the page loads. */
    public void pagerClick(int pageIndex) {
        entryState.setCurrentPageIndex(pageIndex);
        PagerClickEvent evt = new PagerClickEvent(this);
        for (PagerClickListener l : new ArrayList<>(pagerClickListeners)) {
            l.pagerClick(evt);
        }
        load();
    }

    /** A person switches the list's view (gridview, cardview ...). */
    public void activeView(String view) {
        record("view " + view);
        ActiveViewEvent evt = new ActiveViewEvent(this, view);
        for (ActiveViewListener l : new ArrayList<>(activeViewListeners)) {
            l.activeView(evt);
        }
    }
}
