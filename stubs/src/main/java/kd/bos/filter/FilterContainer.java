// Stand-in for the host's filter container: the common filter columns of a list, their values as QFilters, and the search events.
package kd.bos.filter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormView;
import kd.bos.standin.Meta;

public class FilterContainer extends Control {
    private String billFormId;
    private boolean needShareScheme = true;
    private LocaleString title;
    private List<FilterColumn> commonFilterColumns;
    private final FilterContainerContext context = new FilterContainerContext();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> afterSearchClickListeners = new ArrayList<>();

    /** The entity whose fields the columns filter: the one set, else the list form's entity. */
    public String getBillFormId() {
        if (billFormId == null && getView() instanceof ListView) {
            return ((ListView) getView()).getBillFormId();
        }
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        this.needShareScheme = needShareScheme;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
        record("title " + title);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        afterSearchClickListeners.add(listener);
    }

    public FilterContainerContext getContext() {
        return context;
    }

    /**
     * The form binds: the common filter columns are made from the metadata ("filterColumns" of the
     * form's control, else of the entity), the init events let plug-ins change them, and their
     * default values become the container's filters.
     */
    public void bindData() {
        commonFilterColumns = createColumns();
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this, commonFilterColumns);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(evt);
        }
        if (getView() instanceof ListView) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(this, commonFilterColumns);
            for (IFormPlugin p : ((ListView) getView()).plugins()) {
                if (p instanceof AbstractListPlugin && !initListeners.contains(p)) {
                    ((AbstractListPlugin) p).filterContainerInit(args);
                }
            }
        }
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn c : commonFilterColumns) {
            // a basedata column's default names the referenced row by its id
            String field = c instanceof CommonBaseDataFilterColumn ? c.getFieldName().split("\\.")[0] + ".id" : c.getFieldName();
            filters.addAll(filtersOf(field, c.getDefaultValues()));
        }
        context.setClientQueryFilterParameter(new FilterParameter(filters, null));
        record("filter columns " + commonFilterColumns + (needShareScheme ? "" : " (no shared schemes)"));
        BillList list = mainList();
        if (list != null) {
            list.setClientQueryFilterParameter(new FilterParameter(filters, null));
        }
    }

    private List<FilterColumn> createColumns() {
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray keys = null;
        if (getView() instanceof FormView) {
            JSONObject byControl = ((FormView) getView()).meta().json.getJSONObject("filterColumns");
            if (byControl != null) {
                keys = byControl.getJSONArray(getKey().toLowerCase(Locale.ROOT));
            }
        }
        Meta entity = Meta.find(getBillFormId());
        if (keys == null && entity != null) {
            keys = entity.json.getJSONArray("filterColumns");
        }
        if (keys != null) {
            for (Object k : keys) {
                String field = String.valueOf(k);
                String type = entity == null ? null : entity.type(field.split("\\.")[0]);
                columns.add(type != null && type.contains("basedata") ? new CommonBaseDataFilterColumn(field)
                        : new FilterColumn(field));
            }
        }
        return columns;
    }

    /** One value: equal; two values: from the first to the second; none: no filter. */
    private static List<QFilter> filtersOf(String field, List<Object> values) {
        List<QFilter> filters = new ArrayList<>();
        if (values == null || values.isEmpty()) {
            return filters;
        }
        if (values.size() == 1) {
            filters.add(new QFilter(field, "=", values.get(0)));
        } else {
            filters.add(new QFilter(field, ">=", values.get(0)));
            filters.add(new QFilter(field, "<=", values.get(1)));
        }
        return filters;
    }

    private BillList mainList() {
        return getView() instanceof ListView ? ((ListView) getView()).getBillList() : null;
    }

    /**
     * A person sets a column's values (none clears it) and searches: the search listeners run, a
     * list form reloads its list with the filters, then the after-search listeners run.
     */
    public void search(String field, List<Object> values) {
        List<QFilter> filters = context.getClientQueryFilterParameter().getQFilters();
        filters.removeIf(f -> f.getProperty().equalsIgnoreCase(field));
        filters.addAll(filtersOf(field, values));
        record("search " + filters);
        SearchClickEvent evt = new SearchClickEvent(this,
                new FilterParameter(context.getClientQueryFilterParameter().getQFilters(), null),
                new ArrayList<>(context.getFastQueryFilterParameter().getQFilters()));
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.click(evt);
        }
        BillList list = mainList();
        if (list != null) {
            list.setClientQueryFilterParameter(new FilterParameter(evt.getFilterParameter().getQFilters(), null));
            list.setQueryFilterParameter(new FilterParameter(evt.getFastQFilters(), null));
            list.getEntryState().setCurrentPageIndex(1);
            list.refresh();
        }
        for (AfterSearchClickListener l : new ArrayList<>(afterSearchClickListeners)) {
            l.click(evt);
        }
    }
}
