/*
 * Acts as a lookup dialog for records of the business entity named by the custom parameter
 * "entityNumber". During initialize, a filter container and a bill list are bound to that entity.
 * Each search click, and the first data binding, sends the container's filters through
 * setBillListFilters into the list. Filters on "useorg.id" are replaced by the base-data filter
 * built for that org, and the "org" parameter becomes the default of every common base-data filter
 * column whose field contains "useorg". The toolbar returns either the selected rows or the
 * serialized filters with their matching row count to the parent view, then closes.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class RepoDataImortEntityDataPlugin extends AbstractFormPlugin implements FilterContainerInitListener,
        AfterSearchClickListener {

    private static final Log logger = LogFactory.getLog(RepoDataImortEntityDataPlugin.class);

    /**
     * Entity number cached by getBillFormId on first use; preOpenForm and initialize read the
     * custom parameter directly instead of this field.
     */
    private String billFormId;

    /**
     * Builds the lookup list parameter for the entity only to ask FormConfigFactory for its open
     * config; a non-null "cancel" entry aborts opening with the config's "cancelMessage".
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String billFormId = (String) e.getFormShowParameter().getCustomParam("entityNumber");
        ListShowParameter f7ViewParameter = getShowF7ViewParameter(billFormId);
        Map<String, Object> config = FormConfigFactory.createConfig(f7ViewParameter);
        if (config.get("cancel") != null) {
            e.setCancel(true);
            e.setCancelMessage((String) config.get("cancelMessage"));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        String billFormName = (String) this.getView().getFormShowParameter().getCustomParam("entityName");

        // The container is bound to the target entity, titled with the "entityName" parameter and
        // given this plugin as init listener, so filterContainerInit runs while its columns are
        // prepared; shared schemes are switched off.
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.setBillFormId(billFormId);
            filterContainer.setNeedShareScheme(false);
            filterContainer.setTitle(new LocaleString(billFormName));
            filterContainer.addFilterContainerInitListener(this);

        }

        // The list is bound to the same entity number as the filter container, so the filters
        // built there apply to the list's query.
        BillList billList = getControl("billlistap");
        billList.setBillFormId(getBillFormId());
        billList.setEntityId(getBillFormId());
    }


    /**
     * Reads "entityNumber" lazily and reuses it; while the cached value is empty, each call reads
     * the parameter again.
     */
    private String getBillFormId() {
        if (StringUtils.isEmpty(billFormId)) {
            billFormId = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        }
        return billFormId;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Search clicks come back through click, and toolbar clicks come back through itemClick.
        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.addAfterSearchClickListener(this);

        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    /**
     * Only common filter columns are examined; a column takes the "org" parameter as its default
     * when it is a base-data column and its field name contains the substring "useorg".
     */
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

        List<FilterColumn> filterColumnList = filterContainerInitEvent.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {

            if (filterColumn instanceof CommonBaseDataFilterColumn && filterColumn.getFieldName().contains("useorg")) {

                Object org = this.getView().getFormShowParameter().getCustomParam("org");

                // 设置新的默认值
                filterColumn.setDefaultValue(org.toString());
            }
        }

    }

    /**
     * Passes the search's scheme filters and fast filters to the list, the same path afterBindData
     * takes for the first load.
     */
    public void click(SearchClickEvent searchClickEvent) {
        List<QFilter> clientFilters = searchClickEvent.getFilterParameter().getQFilters();
        List<QFilter> fastFilters = searchClickEvent.getFastQFilters();
        setBillListFilters(clientFilters, fastFilters);
    }

    /**
     * Removes every filter on "useorg.id" from the given list, changing it in place. For each
     * removed filter that has a value, it builds the base-data filter for this entity and that org
     * id, which must parse as a long. When several such filters are present, the last one with a
     * value wins. Example: [useorg.id = 100, other] becomes [other, base-data filter for org 100],
     * then wrapped in a FilterParameter.
     */
    private FilterParameter getBillListClientQueryFilterParameter(List<QFilter> clientFilters) {

        Iterator<QFilter> iterator = clientFilters.listIterator();
        QFilter baseDataFilter = null;
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (qFilter.getProperty().equals("useorg.id")) {
                iterator.remove();
                if (qFilter.getValue() != null) {
                    baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(getBillFormId(), Long.parseLong(qFilter.getValue().toString()));
                }
            }
        }

        if (baseDataFilter != null) {
            clientFilters.add(baseDataFilter);
        }

        return new FilterParameter(clientFilters, null);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Describes a multi-select lookup list for the entity, opened inside the container panel
     * "flex_f7", with a caption taken from the list form config; in this class it serves only as
     * input to FormConfigFactory.createConfig.
     */
    private ListShowParameter getShowF7ViewParameter(String entityNumber) {
        FormConfig formConfig = FormMetadataCache.getListFormConfig(entityNumber);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCaption(String.format("导入业务数据【%s】", formConfig.getCaption()));// 标题
        listShowParameter.setLookUp(true);// 查询态
        listShowParameter.setBillFormId(entityNumber); //设置单据
        listShowParameter.setFormId(formConfig.getF7ListFormId());//设置列表界面
        listShowParameter.setShowTitle(false); //设置不显示列表标题栏
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);//设置在容器打开
        listShowParameter.getOpenStyle().setTargetKey("flex_f7"); //设置容器面板
        listShowParameter.setMultiSelect(true);
        return listShowParameter;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = this.getControl("billlistap");

        // Returning selected rows needs at least one; with none, the user sees a tip and the
        // dialog stays open.
        if (evt.getItemKey().equals("barselected")) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification("请至少选择一行数据。");
                return;
            }

            this.getView().returnDataToParent(selectedRows);
            this.getView().close();
        } else if (evt.getItemKey().equals("barfilter")) {
            // The list's current general filters are serialized, one string per filter, for the
            // parent to rebuild. They are also counted against the entity, so the parent learns
            // the size of the matching data without receiving the rows.
            List<QFilter> qFilterList = billList.generalFilterParameter().getQFilters();

            List<String> qFilterStringList = new ArrayList<>(qFilterList.size());
            qFilterList.forEach(qFilter -> {
                qFilterStringList.add(qFilter.toSerializedString());
            });

            // The algo key combines this class's name with "getMaxCount" to label the count query.
            int maxCount = ORM.create().count(String.format("AlgoKey_%s_%s", this.getClass().getName(), "getMaxCount"),
                    this.getBillFormId(), qFilterList.toArray(new QFilter[0]));

            String cacheFilterString = JSON.toJSONString(qFilterStringList);
            // The keys "FilterStringList" (a JSON array of serialized filters) and "MaxCount" form
            // the contract with the parent that receives this map.
            Map<String, Object> mapReturn = new HashMap<>(2);
            mapReturn.put("FilterStringList", cacheFilterString);
            mapReturn.put("MaxCount", maxCount);

            this.getView().returnDataToParent(mapReturn);
            this.getView().close();

        }

    }

    /**
     * Applies the container's initial filters, including defaults set in filterContainerInit, so
     * the list's first render already matches what a search would show.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterContainer filterContainer = getControl("filtercontainerap");
        List<QFilter> clientFilters = filterContainer.getContext().getClientQueryFilterParameter().getQFilters();
        List<QFilter> fastFilters = filterContainer.getContext().getFastQueryFilterParameter().getQFilters();
        setBillListFilters(clientFilters, fastFilters);
    }

    /**
     * Client filters go through the org replacement and become the list's client query filter,
     * while fast filters become its query filter. The selection is cleared so rows picked under
     * earlier filters cannot be returned by "barselected". The list then reloads, and its control
     * is pushed to the client.
     */
    private void setBillListFilters(List<QFilter> clientFilters, List<QFilter> fastFilters) {
        BillList billList = getControl("billlistap");
        FilterParameter filterParameter = getBillListClientQueryFilterParameter(clientFilters);
        billList.setClientQueryFilterParameter(filterParameter);
        billList.setQueryFilterParameter(new FilterParameter(fastFilters, null));
        billList.clearSelection();
        billList.refresh();
        getView().updateView("billlistap");
    }

}
