/*
 * An API call detail form that shows records from gai_api_detail in a custom paged grid that
 * replaces the entryentity control. On creation it caches the active API definitions as JSON and
 * the optional apiInfoId filter in the page cache. Each page fetch reads those cache entries,
 * queries one page of records newest-first, fills the entry rows, and writes the current page
 * number and page size back to the cache. The session hyperlink handler uses those two values to
 * map a clicked row to the loaded row and open its session log view. The refresh toolbar item
 * re-renders the grid.
 */
package kd.ai.gai.plugin.trace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * API 调用明细的表单插件，使用自定义分页表格展示调用记录
 */
public class GaiMonitorAPILogDetailFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(GaiMonitorAPILogDetailFormPlugin.class);
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Page cache key for a JSON map from API id to number, name and path. It is written on
     * creation and read on every page fetch.
     */
    private static final String API_INFO_CHACHE_KEY = "api_info_cache";
    /**
     * Grid column whose hyperlink opens the session view.
     */
    private static final String CONTROL_SESSION_COLUMN_NAME = "sessionid";
    /**
     * Page cache key for the apiInfoId filter, stored as text. An empty string means no filter.
     */
    private static final String API_INFO_ID_CHACHE_KEY = "api_info_id_cache";
    private static final String QUERY_TOOL_BAR = "toolbarap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // 自定义表格控件， 代替原有普通表格控件
        this.getView().addCustomControls( new String[]{ENTRY_ENTITY});
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast depends on onGetControl having already supplied the custom grid. This plugin
        // listens for its hyperlinks and for the toolbar items.
        LLMDetailGridControl gridControl = (LLMDetailGridControl) this.getControl(ENTRY_ENTITY);
        gridControl.addHyperClickListener(this);
        this.addItemClickListeners(QUERY_TOOL_BAR);
    }


    /**
     * 自定义表格控件
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String entryKey = e.getKey();
        // The key is compared case-insensitively. Other controls pass through unchanged.
        if (entryKey.equalsIgnoreCase(ENTRY_ENTITY)) {
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                return;
            }
            LLMDetailGridControl newCustGrid;
            // An instance that is already custom is reused; otherwise a new one is built and bound
            // below.
            if (oldGrid instanceof LLMDetailGridControl) {
                newCustGrid = (LLMDetailGridControl) oldGrid;
            } else {
                newCustGrid = new LLMDetailGridControl();
            }

            newCustGrid.setView(this.getView());
            newCustGrid.setKey(entryKey);
            newCustGrid.setEntryKey(entryKey);

            // Split paging makes the grid fetch each page through onFetchPageData instead of
            // holding every row.
            newCustGrid.setSplitPage(true);
            if (oldGrid instanceof EntryGrid) {
                // 将原表格控件上装配的列项复制到自定义表格控件上
                newCustGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
                // 控件开启的翻页也需要自动设置一下
                newCustGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            }

            e.setControl(newCustGrid);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Map<String, String>> list = queryAPIInfoList();
        Map<String, Map<String, String>> apiInfoMap = transformAPIInfoList(list);
        // The map is stored as JSON text and parsed back on each page fetch.
        this.getPageCache().put(API_INFO_CHACHE_KEY, JSON.toJSONString(apiInfoMap));
        // 查询条件apiinfo的id，存缓存
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter must be a Long or absent.
        Long apiInfoId = (Long) formShowParameter.getCustomParam("apiInfoId");
        logger.info("apiInfoId:{}", apiInfoId);
        // Absence is recorded as an empty string, which the page fetch reads as "no apiinfo
        // filter".
        this.getPageCache().put(API_INFO_ID_CHACHE_KEY, apiInfoId == null ? "" : apiInfoId + "");

        EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity");
        // Applies the grid's configured page size as its page rows.
        entry.setPageRows(entry.getPageRow());
    }


    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // The column name is compared case-insensitively; other columns are ignored.
        if (StringUtils.equalsIgnoreCase(CONTROL_SESSION_COLUMN_NAME, fieldName)) {
            int row = hyperLinkClickEvent.getRowIndex();
            DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Both cache values come from the latest page fetch, so a page must have loaded before
            // a click. Example: on page 3 with 20 rows per page, a click on absolute row 45 maps
            // to 45 - 40 = 5 in the collection, which holds only the current page.
            int pageIndex = Integer.parseInt(this.getPageCache().get("current_page_number"));
            int pageRows = Integer.parseInt(this.getPageCache().get("page_row"));
            int realIndex = row - (pageIndex - 1) * pageRows;
            DynamicObject rowData = (DynamicObject) collection.get(realIndex);
            if (rowData != null) {
                String sessionId = rowData.getString("sessionid");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gai_log_view");
                showParameter.setStatus(OperationStatus.VIEW);
                // The stored sessionid text is parsed to a long. Rows with no resolved session
                // carry "0", so id 0 is passed.
                showParameter.setCustomParam("id", Long.parseLong(sessionId));
                showParameter.setCustomParam("origin", "session");
                showParameter.setCaption(String.format("会话详情-%s", sessionId));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 自定义分页大表格
     */
    class LLMDetailGridControl extends EntryGrid {
        private static final String ENTRY_ENTITY = "entryentity";

        /**
         * 按页从数据库加载分录数据, 重写 onFetchPageData
         */
        @Override
        protected boolean onFetchPageData(int pageIndex, int pageRows) {

            // 加载条目分页
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(this.getKey());
            // Previous rows are cleared so the entry holds only the page being loaded.
            entryEntities.clear();
            List<QFilter> qFilters = new ArrayList<>(0);
            String apiInfoId = GaiMonitorAPILogDetailFormPlugin.this.getPageCache().get(API_INFO_ID_CHACHE_KEY);
            // Records are filtered by apiinfo only when a cached id exists; otherwise all records
            // are paged.
            if(!StringUtils.isEmpty(apiInfoId)) {
                QFilter numberFilter = new QFilter("apiinfo", "=", Long.parseLong(apiInfoId));
                qFilters.add(numberFilter);
            }
            QFilter[] filters = qFilters.toArray(new QFilter[qFilters.size()]);
            Map<String, Object> res = queryAPICallData(filters, pageIndex, pageRows);
            int count = (int) res.get("count");
            List<Map<String, Object>> list = (List<Map<String, Object>>) res.get("list");

            DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(ENTRY_ENTITY).getDynamicObjectType();
            if (list != null && !list.isEmpty()) {
                IPageCache pageCache = GaiMonitorAPILogDetailFormPlugin.this.getPageCache();
                String apiInfoCache = pageCache.get(API_INFO_CHACHE_KEY);
                // The map is parsed as a raw Map whose keys are id strings, matching the string
                // apiId values read from the query.
                Map<String, Map<String, String>> apiInfoMap = JSONObject.parseObject(apiInfoCache, Map.class);
                for (Map<String, Object> data : list) {
                    String apiId = (String) data.get("apiId");
                    Map<String, String> apiInfo = apiInfoMap.get(apiId);
                    DynamicObject item = new DynamicObject(dynamicObjectType);
                    // A record whose API is not in the cached active set keeps its number, name
                    // and path fields empty.
                    if (apiInfo != null) {
                        item.set("apinumber", apiInfo.get("number"));
                        item.set("apiname", apiInfo.get("name"));
                        item.set("apipath", apiInfo.get("path"));
                    }
                    String billno = (String) data.get("billno");
                    // Cost arrives as a string and must be numeric text to parse.
                    Long cost = Long.parseLong((String) data.get("cost"));
                    item.set("cost", cost);
                    Date createTime = data.get("createTime") == null ? null : (Date) data.get("createTime");
                    String chatsessionid = (String) data.get("chatsessionid");
                    String errorCode = data.get("errCode") == null ? null : (String) data.get("errCode");
                    // String.valueOf turns a null billno or chatsessionid into the text "null".
                    item.set("billno", String.valueOf(billno));
                    item.set("createtime", createTime);
                    item.set("chatsessionid", String.valueOf(chatsessionid));
                    // The session link opens the gai_log session of this chat session; none gives 0.
                    Long sessionId = SessionLogUtil.querySessionIdByChatSessionId(chatsessionid);
                    item.set("sessionid", String.valueOf(sessionId == null ? 0L : sessionId));
                    // Any code other than "0", including null, is shown as a failure. The
                    // comparison ignores case.
                    if (!StringUtils.equalsIgnoreCase(errorCode, "0")) {
                        item.set("errcode", "失败");
                    } else {
                        item.set("errcode", "成功");
                    }
                    entryEntities.add(item);
                }
            }
            // Pushes the rebuilt rows into the model's entry cache and redraws the grid.
            this.getModel().updateEntryCache(entryEntities);
            getView().updateView(ENTRY_ENTITY);
            // Example: page 2 with 10 rows gives start index 10.
            int startRowIndex = (pageIndex - 1) * pageRows;
            // 设置分页的缓存参数，其中 current_page_number 为当前页
            GaiMonitorAPILogDetailFormPlugin.this.getPageCache().put("current_page_number", String.valueOf(pageIndex));
            GaiMonitorAPILogDetailFormPlugin.this.getPageCache().put("page_row", String.valueOf(pageRows));

            // page_row 为每一页呈现的行数

            // 分页所需的起始行、每页行数和总行数需手动设置到 dataEntity 的数据状态上
            dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
            // The total row count lets the pager work out how many pages exist.
            dataEntity.getDataEntityState().setEntryRowCount(this.getKey(), count);
            return true;
        }

        protected Map<String, Object> queryAPICallData(QFilter[] filters, int pageIndex, int pageRows) {
            Map<String, Object> data = new HashMap<>(0);
            // The base query applies the filters and sorts by newest createtime.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_api_detail",
                    " billno,chatsessionid,apiinfo,cost,errcode,createtime ", filters, "createtime desc");
            String sql = "select  billno,chatsessionid,apiinfo,cost,errcode,createtime ";
            // The offset is (pageIndex - 1) * pageRows. Page 3 with 20 rows skips 40 and takes 20,
            // and the result is re-sorted newest-first.
            DataSet llmDataSet = dataSet.limit((pageIndex - 1) * pageRows, pageRows)
                    .orderBy(new String[]{"createtime desc"})
                    .executeSql(sql);
            Iterator<Row> iterable = llmDataSet.iterator();
            List<Map<String, Object>> listDatas = new ArrayList<Map<String, Object>>(0);
            while (iterable.hasNext()) {
                Row rowData = iterable.next();
                // apiinfo is read as a string so it can serve as a key into the cached API map.
                String apiId = rowData.getString("apiinfo");
                Map<String, Object> row = new HashMap<>(3);
                row.put("apiId", apiId);
                row.put("billno", rowData.getString("billno"));
                row.put("cost", rowData.getString("cost"));
                row.put("chatsessionid", rowData.getString("chatsessionid"));
                row.put("errCode", rowData.getString("errcode"));
                row.put("createTime", rowData.getDate("createtime"));
                listDatas.add(row);
            }
            // Both datasets are closed once the rows have been copied into plain maps.
            llmDataSet.close();
            dataSet.close();
            // The total comes from a separate query that uses the same filters.
            int count = queryTotalCount(filters);
            data.put("count", count);
            data.put("list", listDatas);
            return data;
        }
    }

    /**
     * Counts matching gai_api_detail rows for the pager, using the same filters as the page query.
     */
    private int queryTotalCount(QFilter[] filters) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_api_detail",
                " id,apiinfo,cost,createtime ", filters, "createtime desc");
        String sql = "select  id,apiinfo,cost,createtime ";
        DataSet llmDataSet = dataSet.executeSql(sql);
        int count = llmDataSet.count("apiinfo", false);
        llmDataSet.close();
        dataSet.close();
        return count;
    }

    /**
     * Loads gai_api_info records with status "C" into string maps with the keys id, name, number
     * and path. This feeds the JSON cache.
     */
    private List<Map<String, String>> queryAPIInfoList() {

        List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
        QFilter[] filters = new QFilter[2];
        QFilter status = new QFilter("status", "=", "C");
        filters[0] = status;
        DynamicObject[] collection = BusinessDataServiceHelper.load("gai_api_info", "id,number,name,path,status", filters);
        if (collection != null) {
            for (DynamicObject service : collection) {
                String id = service.getString("id");
                String name = service.getString("name");
                String number = service.getString("number");
                String path = service.getString("path");
                Map<String, String> ser = new HashMap<>();
                ser.put("id", id);
                ser.put("name", name);
                ser.put("number", number);
                ser.put("path", path);
                datas.add(ser);
            }
        }
        return datas;
    }

    /**
     * apiinfo返回结果集转为以id为键的map
     *
     * @param list
     * @return
     */
    private Map<String, Map<String, String>> transformAPIInfoList(List<Map<String, String>> list) {
        // A null or empty list gives an empty map. A duplicate id keeps the last entry.
        Map<String, Map<String, String>> data = new HashMap<>(0);
        if (list != null && !list.isEmpty()) {
            for (Map<String, String> apiInfo : list) {
                String id = apiInfo.get("id");
                data.put(id, apiInfo);
            }
        }
        return data;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only barrefresh is handled; other toolbar items fall through to the default.
        switch (key) {
            case "barrefresh":
                this.refresh();
                break;
            default:
                break;
        }
    }

    private void refresh() {
        // Updating the grid view redisplays the entry rows currently held in the model.
        getView().updateView(ENTRY_ENTITY);
    }
}
