/*
 * Drives a monitoring form that sums up API call records for each API over a date range. It shows
 * the totals in labels and one grid row per API. The entry grid is replaced by the inner
 * TraceLLMGridControl in onGetControl, and that control's onFetchPageData does every fetch: it
 * reads the start and end strings from the page cache, filters the detail records by createtime,
 * aggregates them and refills the grid. afterCreateNewData and query write those cache strings
 * before a fetch. onFetchPageData in turn caches the page number and size that hyperLinkClick
 * needs to map a clicked row to an entry.
 */
package kd.ai.gai.plugin.trace;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * API调用监控
 **/
public class GaiMonitorAPILogFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(GaiMonitorAPILogFormPlugin.class);
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Page cache key under which afterCreateNewData stores the enabled API records as a JSON map
     * keyed by id.
     */
    private static final String API_SERVICE_CHACHE_KEY = "api_service_cache";

    private static final String CONTROL_DATE_RANGE = "daterange";
    private static final String CONTROL_SERVICE_NUMBER_COLUMN_NAME = "llm_service_number";

    private static final String GAI_LOG_LLM_ANA_DETAIL_FORM = "gai_log_llm_ana_detail";

    /**
     * 日期开始控件名称
     */
    private static final String DATE_RANGE_START = "daterange_startdate";

    /**
     * 日期结束控件名称
     */
    private static final String DATE_RANGE_END = "daterange_enddate";

    /**
     * 开始时间缓存key
     */
    private static final String START_DATE_CACHE = "start_date_cache";

    /**
     * 结束时间缓存key
     */
    private static final String END_DATE_CACHE = "end_date_cache";


    /**
     * 查询按钮控件名称
     */
    public static final String BTN_QUERY = "barquery";

    /**
     * Toolbar key registered in registerListener, so item clicks on this toolbar reach itemClick.
     */
    private static final String QUERY_TOOL_BAR = "querytoolbarap";

    /**
     * 初始化自定义控件
     */
    @Override
    public void initialize() {
        super.initialize();
        // Registering the entry key as a custom control makes the framework pass it through
        // onGetControl, where a TraceLLMGridControl is supplied; the cast on the next line depends
        // on that.
        this.getView().addCustomControls(new String[]{ENTRY_ENTITY});
        ((TraceLLMGridControl)this.getControl(ENTRY_ENTITY)).setSplitPage(false);
    }

    /**
     * Paging is switched off before binding, as it also is in initialize and afterBindData, so the
     * grid is set unpaged at each of these stages of the load.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ((TraceLLMGridControl)this.getControl(ENTRY_ENTITY)).setSplitPage(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TraceLLMGridControl gridControl = (TraceLLMGridControl)this.getControl(ENTRY_ENTITY);
        // Clicks on hyperlink cells of the grid are handled by hyperLinkClick.
        gridControl.addHyperClickListener(this);
        this.addItemClickListeners(new String[]{QUERY_TOOL_BAR});
        // Item clicks from both the query toolbar and the main toolbar arrive at itemClick, which
        // acts only on keys starting with BTN_QUERY.
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }

    /**
     * 控件初始化
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String entryKey = e.getKey();
        // Only the entry grid is replaced; every other control keeps what the framework supplied.
        if (entryKey.equalsIgnoreCase(ENTRY_ENTITY)) {
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                return;
            }

            TraceLLMGridControl newCustGrid;
            // An existing TraceLLMGridControl is reused, so repeated lookups return the same
            // instance; otherwise a new one is built and bound to this view and key.
            if (oldGrid instanceof TraceLLMGridControl) {
                newCustGrid = (TraceLLMGridControl)oldGrid;
            } else {
                newCustGrid = new TraceLLMGridControl();
            }

            newCustGrid.setView(this.getView());
            newCustGrid.setKey(entryKey);
            newCustGrid.setEntryKey(entryKey);
            newCustGrid.setSplitPage(false);
            if (oldGrid instanceof EntryGrid) {
                // Columns are copied from the framework grid only when the custom grid has none,
                // so a reused instance does not collect duplicate columns; the page row size is
                // copied on every call.
                if (newCustGrid.getItems().isEmpty()) {
                    newCustGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
                }

                newCustGrid.setPageRow(((EntryGrid)oldGrid).getPageRow());
            }

            e.setControl(newCustGrid);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认搜索最近三个月的数据
        this.setLast3Month(3);

        // 缓存apiService
        List<Map<String, String>> apiInfoList = this.queryAPIInfoList();
        // The enabled API records are keyed by id and stored as one JSON string, because the page
        // cache holds strings.
        Map<String, Map<String, String>> apiInfoMap = this.transformAPIInfoList(apiInfoList);
        this.getPageCache().put(API_SERVICE_CHACHE_KEY, JSON.toJSONString(apiInfoMap));
        EntryGrid entry = (EntryGrid)this.getView().getControl(ENTRY_ENTITY);
        entry.setPageRows(entry.getPageRow());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ((TraceLLMGridControl)this.getControl(ENTRY_ENTITY)).setSplitPage(false);
    }

    /**
     * Sets the date range from midnight month months before today to 23:59:59 today, and caches
     * both ends as yyyy-MM-dd HH:mm:ss strings. With month 3 the start is midnight on the same day
     * of the month three months back.
     */
    private void setLast3Month(int month){
        // 设置默认时间段
        DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
        String startKey = edit.getStartDateFieldKey();
        String endKey = edit.getEndDateFieldKey();
        LocalDate current = LocalDate.now();
        LocalDate threeMonths = current.minusMonths(month);
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTimeStart = threeMonths.atStartOfDay(zoneId);
        ZonedDateTime zonedDateTimeEnd = current.atStartOfDay(zoneId);
        Date startDate = Date.from(zonedDateTimeStart.toInstant());
        Date endDate = Date.from(zonedDateTimeEnd.toInstant());

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // The end is moved to the last second of today by formatting only its day and parsing
            // it back with 23:59:59 appended. If parsing fails, an empty info line is logged and
            // the end stays at midnight today.
            endDate =  sdf.parse(String.format("%s 23:59:59", sdfDate.format(endDate)));
        } catch (ParseException exp){
            logger.info("");
        }
        this.getModel().setValue(startKey, startDate);
        this.getModel().setValue(endKey , endDate);

        String start = sdf.format(startDate);
        String end = sdf.format(endDate);
        // onFetchPageData parses these cached strings into createtime filters and does not read
        // the model's date values, so the cache decides the range of every fetch.
        this.getPageCache().put(START_DATE_CACHE, start);
        this.getPageCache().put(END_DATE_CACHE, end);
    }

    /**
     * 单据体编码列点击超链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String fieldName = hyperLinkClickEvent.getFieldName();
        if (StringUtils.equalsIgnoreCase("api_number", fieldName)) {
            int row = hyperLinkClickEvent.getRowIndex();
            DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int pageIndex = Integer.parseInt(this.getPageCache().get("current_page_number"));
            int pageRows = Integer.parseInt(this.getPageCache().get("page_row"));
            // The entry collection holds only the current page, so the grid row index is shifted
            // by the rows of earlier pages. For example, row 12 on page 2 with 10 rows per page
            // gives 12 - 10 = 2. Both cache values are written by onFetchPageData, so a click
            // needs an earlier fetch; parseInt throws on a missing value.
            int realIndex = row - (pageIndex - 1) * pageRows;
            DynamicObject rowData = collection.get(realIndex);
            if (rowData != null) {
                String apiNumber = rowData.getString("api_number");
                String apiName = rowData.getString("api_name");
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("gai_api_detail");
                showParameter.setStatus(OperationStatus.VIEW);
                QFilter qFilter = new QFilter("number", "=", apiNumber);
                // Loads the API info record whose number matches the clicked row. Its primary key
                // and the cached range become custom parameters of the gai_api_detail list, which
                // opens in a new main tab.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("gai_api_info", new QFilter[]{qFilter});
                String startTime = this.getPageCache().get(START_DATE_CACHE);
                String endTime = this.getPageCache().get(END_DATE_CACHE);
                showParameter.setCustomParam("apiInfoId", dynamicObject.getPkValue());
                showParameter.setCustomParam("startTime", startTime);
                showParameter.setCustomParam("endTime", endTime);
                showParameter.setCaption(String.format("调用明细-%s", apiName));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 自定义表格
     */
    class TraceLLMGridControl extends EntryGrid {
        private static final String ENTRY_ENTITY = "entryentity";

        /**
         * 分页事件 查询处理模块
         */
        protected boolean onFetchPageData(int pageIndex, int pageRows) {
            // 获取原生数据集
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // The entry collection is cleared first, so each fetch replaces all rows instead of
            // appending to them.
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(this.getKey());
            entryEntities.clear();

            // 查询条件
            List<QFilter> qFilters = new ArrayList<>(0);
            Date startDate = null;
            Date endDate = null;
            // 格式化时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startDateCache = GaiMonitorAPILogFormPlugin.this.getPageCache().get(START_DATE_CACHE);
            String endDateCache = GaiMonitorAPILogFormPlugin.this.getPageCache().get(END_DATE_CACHE);
            // A missing or unparseable cache string leaves that date null, and then no filter is
            // added for that side, so the range is open there.
            if (!StringUtils.isEmpty(startDateCache)){
                try {
                    startDate = sdf.parse(startDateCache);
                } catch (ParseException exp){
                }
            }
            if (!StringUtils.isEmpty(endDateCache)){
                try {
                    endDate = sdf.parse(endDateCache);
                } catch (ParseException exp){
                }
            }
            if (startDate != null) {
                QFilter start = new QFilter("createtime", ">=", startDate);
                qFilters.add(start);
            }
            if (endDate != null) {
                QFilter end = new QFilter("createtime", "<=", endDate);
                qFilters.add(end);
            }

            // 汇总数据
            Map<String, Object> res = queryLLMCallData(qFilters, pageIndex, pageRows);
            // count is the number of distinct detail records that match the date filters and is
            // the divisor of the overall average; allCount is the sum of the row counts of the API
            // groups.
            int count = (int)res.get("count");
            int allCount = (int)res.get("allCount");
            int failCount = (int)res.get("failCount");
            // The "#,###" pattern groups thousands and shows no decimals: 12345 shows as 12,345,
            // and an average latency of 175 shows as 175ms.
            DecimalFormat df=new DecimalFormat("#,###");
            // 汇总avgCost
            BigDecimal allAvgLatency = (BigDecimal)res.get("allAvgLatency");
            // 汇总调用次数
            Label allCountLabel = (Label) GaiMonitorAPILogFormPlugin.this.getControl("api_total_count");
            allCountLabel.setText(df.format(allCount));
            // 平均调用时长
            Label avgLatencyLabel = (Label) GaiMonitorAPILogFormPlugin.this.getControl("api_avg_time");
            avgLatencyLabel.setText(df.format(allAvgLatency) + "ms");
            // 异常调用次数
            Label failCountLabel = (Label) GaiMonitorAPILogFormPlugin.this.getControl("api_fail_count");
            failCountLabel.setText(df.format(failCount));
            // 明细数据
            List<Map<String, Object>> list = (List<Map<String, Object>>)res.get("list");

            DynamicObjectType dynamicObjectType = getModel().getEntryEntity("entryentity").getDynamicObjectType();
            // API info is queried again here instead of being read from the JSON cache. Rows are
            // matched on apiId, which is the apiinfo value as a string.
            List<Map<String, String>> apiInfoList = GaiMonitorAPILogFormPlugin.this.queryAPIInfoList();
            Map<String, Map<String, String>> apiInfoMap = GaiMonitorAPILogFormPlugin.this.transformAPIInfoList(apiInfoList);

            if (list != null && !list.isEmpty()){
                for (Map<String, Object> data : list){
                    String apiId = (String)data.get("apiId");
                    int total = (int)data.get("callCount");
                    int fail = (int)data.get("failCount");
                    BigDecimal avgLatency = (BigDecimal)data.get("avgCost");
                    DynamicObject item = new DynamicObject(dynamicObjectType);
                    // An apiId missing from the enabled API list gets an empty map, so its number
                    // and name cells are null while its counts still show.
                    Map<String, String> apiInfo = apiInfoMap.getOrDefault(apiId, new HashMap<>(0));
                    item.set("api_number", apiInfo.get("number"));
                    item.set("api_name", apiInfo.get("name"));
                    item.set("api_total_call_count", total);
                    // The fail count is stored as text, while the total call count is stored as an
                    // int.
                    item.set("api_fail_call_count", fail + "");
                    item.set("api_ava_call_time", avgLatency);
                    entryEntities.add(item);
                }
            }

            // After refilling, the entry cache and view are updated. The page number and size are
            // then cached for hyperLinkClick, and the entity state records a start row of
            // (pageIndex - 1) * pageRows and a row count equal to the number of API groups.
            this.getModel().updateEntryCache(entryEntities);
            this.getView().updateView("entryentity");
            int startRowIndex = (pageIndex - 1) * pageRows;
            GaiMonitorAPILogFormPlugin.this.getPageCache().put("current_page_number", String.valueOf(pageIndex));
            GaiMonitorAPILogFormPlugin.this.getPageCache().put("page_row", String.valueOf(pageRows));
            dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
            dataEntity.getDataEntityState().setEntryRowCount(this.getKey(), list == null ? 0 : list.size());
            return true;
        }

        /**
         * 按API汇总调用次数、平均耗时和异常次数
         * <p>
         * param: filterList
         */
        protected Map<String, Object> queryLLMCallData(List<QFilter> filterList, int pageIndex, int pageRows) {
            // The list is turned into an array before the loop, so this array holds only the date
            // filters, even while filterList briefly carries an apiinfo filter.
            QFilter[] filters = filterList.toArray(new QFilter[filterList.size()]);

            Map<String, Object> data = new HashMap<>(0);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_api_detail",
                    " billno,apiinfo,errcode,cost,createtime ", filters, "createtime desc");
            String sql = "select billno,apiinfo,errcode,cost,createtime ";
            dataSet = dataSet.executeSql(sql);
            // Groups detail rows by apiinfo; summing the expression "1" gives each group's row
            // count, and cost is averaged within each group.
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"apiinfo"});
            groupbyDataSet = groupbyDataSet.sum("1", "total_count");
            groupbyDataSet = groupbyDataSet.avg("cost", "avg_time");
            DataSet llmDataSet = groupbyDataSet.finish();
            Iterator<Row> rowIterator = llmDataSet.iterator();
            List<Map<String, Object>> listDatas = new ArrayList<>(0);
            int allCount = 0;
            BigDecimal allLatency = new BigDecimal(0);
            while(rowIterator.hasNext()){
                Row rowData = rowIterator.next();
                long apiId = rowData.getLong("apiinfo");
                int total = rowData.getInteger("total_count");
                // The filter for one API is appended, used for its fail count and removed again.
                // The caller's filterList therefore ends as it started, and each iteration filters
                // on one API only.
                filterList.add(new QFilter("apiinfo","=", apiId));
                int failCount = queryFailCount(filterList.toArray(new QFilter[filterList.size()]));
                filterList.remove(filterList.size()-1);
                allCount += total;
                BigDecimal avgCost = (BigDecimal)rowData.getBigDecimal("avg_time");
                // 按调用次数加权，累计总耗时
                allLatency = allLatency.add(avgCost.multiply(new BigDecimal(total)));
                Map<String, Object> row = new HashMap<>(3);
                row.put("apiId", apiId + "");
                row.put("callCount", total);
                row.put("failCount", failCount);
                row.put("avgCost", avgCost);
                listDatas.add(row);
            }
            llmDataSet.close();
            dataSet.close();
            int count = queryTotalCount(filters);
            data.put("count", count);
            data.put("list", listDatas);
            data.put("allCount", allCount);
            // 计算平均调用时长
            BigDecimal avg = new BigDecimal(0);
            // The weighted total is divided by count and rounded half up to whole units; with the
            // example above and a count of 40, 7000 / 40 = 175. When count is zero the average
            // stays 0 and no division takes place.
            if (count != 0){
                avg = allLatency.divide(new BigDecimal(count), 0, BigDecimal.ROUND_HALF_UP);
            }
            data.put("allAvgLatency", avg);
            // 统计调用异常总数
            int failCountTotal = queryFailCount(filters);
            data.put("failCount", failCountTotal);
            return data;
        }
    }

    /**
     * Counts the detail records in range by grouping them on id and counting the groups, so each
     * id is counted once.
     */
    private int queryTotalCount(QFilter[] filters){
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_api_detail",
                " id,createtime ", filters, "createtime desc");
        String sql = "select id,createtime";
        GroupbyDataSet groupbyDataSet = dataSet.executeSql(sql).groupBy(new String[]{"id"});
        DataSet apiDataSet = groupbyDataSet.finish();
        int count = apiDataSet.count("id", false);
        apiDataSet.close();
        dataSet.close();
        return count;
    }

    /**
     * Counts the detail records matching the filters whose errcode is not the string '0'; the
     * per-API and overall fail counts both come from here.
     */
    private int queryFailCount(QFilter[] filters){
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gai_api_detail",
                " id,errcode,createtime ", filters, "createtime desc");
        String sql = "select id,errcode,createtime ";
        DataSet resDataSet = dataSet.executeSql(sql).where("errcode != '0'");
        int  count = resDataSet.count("id", false);
        resDataSet.close();
        dataSet.close();
        return count;
    }

    /**
     * When the start or end date subfield changes, its value is read and written back to the same
     * field. The page cache is not touched here, so a new range takes effect only when query runs.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (StringUtils.equalsIgnoreCase(fieldKey, DATE_RANGE_START)){
            DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
            String startKey = edit.getStartDateFieldKey();
            Date startDate = (Date)this.getModel().getValue(startKey);
            if (startDate != null) {
                sdf.format(startDate);
            }
            this.getModel().setValue(startKey, startDate);
        } else if (StringUtils.equalsIgnoreCase(fieldKey, DATE_RANGE_END)){
            DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
            String endKey = edit.getEndDateFieldKey();
            Date endDate = (Date)this.getModel().getValue(endKey);
            if (endDate != null) {
                sdf.format(endDate);
            }
            this.getModel().setValue(endKey, endDate);
        }
    }


    /**
     * 监听工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 实现父类方法
        super.itemClick(evt);
        // 获取工具栏标识
        String key = evt.getItemKey();
        // 查询
        if (key.startsWith(BTN_QUERY)){
            // Any item whose key starts with "barquery" runs the query, not only the exact key.
            query();
        }
    }

    /**
     * 单据体查询
     */
    private void query(){
        // Caches the model's current dates as they are, with no 23:59:59 adjustment of the end. It
        // then fetches page 1 at the grid's page size by calling onFetchPageData directly.
        DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startKey = edit.getStartDateFieldKey();
        String endKey = edit.getEndDateFieldKey();
        Date endDate = (Date)this.getModel().getValue(endKey);
        Date startDate = (Date)this.getModel().getValue(startKey);
        // An empty date field is cached as an empty string, which leaves that side of the range open.
        String start = startDate == null ? "" : sdf.format(startDate);
        this.getPageCache().put(START_DATE_CACHE, start);
        String end = endDate == null ? "" : sdf.format(endDate);
        this.getPageCache().put(END_DATE_CACHE, end);
        TraceLLMGridControl entry = (TraceLLMGridControl)this.getView().getControl(ENTRY_ENTITY);
        int pageRow = entry.getPageRow();
        entry.onFetchPageData(1, pageRow);
    }

    /**
     * 查询api信息
     */
    private List<Map<String, String>> queryAPIInfoList(){
        // Loads gai_api_info records with status "C" and copies id, name, number and path as
        // strings into one map per record. It returns an empty list when nothing is loaded.
        List<Map<String, String>> datas = new ArrayList<>();
        // 过滤条件
        QFilter[] filters = new QFilter[2];
        QFilter status = new QFilter("status", "=", "C");
        filters[0] = status;
        DynamicObject[] collection = BusinessDataServiceHelper.load("gai_api_info",
                "id,number,name,path,status", filters);
        if (collection != null) {
            for (DynamicObject service : collection){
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
     * 转换为map
     */
    private Map<String, Map<String, String>> transformAPIInfoList(List<Map<String, String>> list){
        // Indexes the records by "id"; if two records share an id the later one wins, and a null
        // or empty list gives an empty map.
        Map<String, Map<String, String>> data = new HashMap<>(0);
        if (list != null && !list.isEmpty()){
            for (Map<String, String> apiInfo : list) {
                 String id = apiInfo.get("id");
                 data.put(id, apiInfo);
            }
        }
        return data;
    }

}
