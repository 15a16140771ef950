/*
 * Drives a tab that lists trace logs from gai_log, filtered by a date range, chat session id,
 * monitor trace id and agent or process name. The refresh and clear toolbar items write the filter
 * values into the page cache as JSON and then redraw the bill list. The inner data provider
 * rebuilds query filters from that cache, loads all matching logs, derives token, latency and
 * input columns for each row, and pages the rows in memory. Row hyperlinks open a log view form or
 * a monitor URL, and a switch field swaps this form for the session tab. The page cache is the
 * only link between the filter handlers and the provider, so cacheQueryFilter must run before a
 * redraw for new filter values to take effect.
 */
package kd.ai.gai.plugin.session;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.ai.gai.core.util.ShowFormUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class GaiTraceTabPlugin extends AbstractFormPlugin implements BeforeBindDataListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(GaiTraceTabPlugin.class);
    /**
     * Key of the bill list control, looked up by initialize, registerListener and refreshBillList,
     * and by the data provider when it resets the page index.
     */
    private String TRACE_BILL_LIST = "tracebilllistap";
    private String TRACE_FILTER_CONTAILER = "tracefiltercontainerap";
    private String ITEM_CLICK_REFRESH = "tracerefresh";

    private static final String ITEM_REFRESH = "refresh";

    private static final String  CONTROL_DATE_RANGE = "daterange";

    /**
     * Page cache key under which cacheQueryFilter stores the JSON filter map and buildQueryFilters
     * reads it back.
     */
    private static final String FILTER_CONDITION_CACHE = "filter_condition_cache";

    private static final String CONTROL_BTN_CLEAN = "barclear";



    /**
     * Hooks before-bind on the list so beforeBindData can install the custom data provider before
     * the list first loads data.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(TRACE_BILL_LIST);
        billList.addBeforeBindDataListener(this);
    }

    /**
     * Listens for hyperlink clicks on list rows and for item clicks on the trace toolbar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(TRACE_BILL_LIST);
        billList.addHyperClickListener(this);
        this.addItemClickListeners("tracetoolbarap");
    }

    /**
     * Both refresh keys validate the date range, cache the filters and redraw; the clear key
     * resets the filters to their defaults and redraws.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(key.equals(ITEM_CLICK_REFRESH) || key.equals(ITEM_REFRESH)){
            DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
            String startKey = edit.getStartDateFieldKey();
            String endKey = edit.getEndDateFieldKey();
            Date endDate = (Date) this.getModel().getValue(endKey);
            Date startDate = (Date) this.getModel().getValue(startKey);
            if (startDate == null || endDate == null) {
                this.getView().showTipNotification("请选择查询时间范围");
                return;
            }
            // Limits the span to seven days: a start of day 1 at 00:00 plus 7 days is day 8 at
            // 00:00, so an end of day 8 at 23:59:59 is rejected while an end of day 8 at 00:00 is
            // accepted.
            if (KDDateUtils.addDays(startDate, 7).before(endDate)) {
                this.getView().showTipNotification("最长可查看7天内的记录");
                return;
            }

            // Caching must come before the redraw because the provider reads filters only from the
            // page cache, not from the model.
            cacheQueryFilter();
            refreshBillList();
        }else if(key.equals(CONTROL_BTN_CLEAN)){
            clearQueryCondition();
            refreshBillList();
        }
    }

    /**
     * Redrawing the list makes it reload through the data provider's getData, which applies the
     * cached filters.
     */
    private void refreshBillList() {
        BillList billList = this.getControl(TRACE_BILL_LIST);
        this.getView().updateView(billList.getKey());
    }

    /**
     * Resets the range to today, from the value of KDDateUtils.today() up to today at 23:59:59,
     * clears the three text filters, and re-caches so the page cache matches the cleared fields.
     */
    private void clearQueryCondition() {
        DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
        String startKey = edit.getStartDateFieldKey();
        String endKey = edit.getEndDateFieldKey();

        this.getModel().setValue(startKey, KDDateUtils.today());
        // The end value is text produced by formatting the current time with the pattern
        // "yyyy-MM-dd 23:59:59", which keeps today's date and fixes the time to the last second of
        // the day.
        this.getModel().setValue(endKey, DateFormatUtils.format(KDDateUtils.now(), String.format("%s 23:59:59", "yyyy-MM-dd")));

        this.getModel().setValue("schatsessionid", null);
        this.getModel().setValue("smonitortrace", null);
        this.getModel().setValue("sagentname", null);

        cacheQueryFilter();
    }

    /**
     * Runs when the form opens, so the first list load already finds today's range in the page
     * cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        clearQueryCondition();
    }

    /**
     * Serializes the current filter fields to JSON in the page cache; buildQueryFilters is the
     * only reader.
     */
    private void cacheQueryFilter(){
        DateRangeEdit edit = this.getControl(CONTROL_DATE_RANGE);
        String startKey = edit.getStartDateFieldKey();
        String endKey = edit.getEndDateFieldKey();

        // Both ends are written with second precision in the same pattern that buildQueryFilters
        // parses.
        String start = DateFormatUtils.format((Date) this.getModel().getValue(startKey), "yyyy-MM-dd HH:mm:ss");
        String end = DateFormatUtils.format((Date) this.getModel().getValue(endKey), "yyyy-MM-dd HH:mm:ss");

        Map<String, String> filterCondition = new HashMap<>();
        filterCondition.put("startTime", start);
        filterCondition.put("endTime", end);
        // The session and trace ids go in even when empty, because buildQueryFilters adds no
        // filter for an empty value.
        filterCondition.put("chatSessionId", (String) this.getModel().getValue("schatsessionid"));
        filterCondition.put("monitorTraceId", (String) this.getModel().getValue("smonitortrace"));
        String sAgentName = (String) this.getModel().getValue("sagentname");
        // The agent name key is added only when non-empty, since buildQueryFilters always adds a
        // filter for this key, even one that matches nothing.
        if(!StringUtils.isEmpty(sAgentName)){
            filterCondition.put("sagentname", (String) this.getModel().getValue("sagentname"));
        }

        this.getPageCache().put(FILTER_CONDITION_CACHE, JSONObject.toJSONString(filterCondition));
    }

    /**
     * Replaces the list's data provider with TraceBillListDataProvider so that every load goes
     * through its getData.
     */
    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        BillList billList = this.getControl(TRACE_BILL_LIST);
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                beforeCreateListDataProviderArgs.setListDataProvider(new TraceBillListDataProvider());
            }
        });
    }

    /**
     * Turns the cached JSON map into QFilters and matches keys case-insensitively; an empty or
     * missing cache gives an empty list, so the list is not narrowed.
     */
    private List<QFilter> buildQueryFilters(){
        String condition = this.getPageCache().get(FILTER_CONDITION_CACHE);
        List<QFilter> filters = new ArrayList<>(0);
        if(!StringUtils.isEmpty(condition)){
            // The pattern matches the one cacheQueryFilter writes; a value that fails to parse
            // leaves the date null, so that bound is dropped rather than raising an error.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, String> cons = JSONObject.parseObject(condition, Map.class);
            for(Map.Entry<String, String> entry : cons.entrySet()){
                String queryKey = entry.getKey();
                String queryValue = entry.getValue();
                if(StringUtils.equalsIgnoreCase(queryKey, "startTime")){
                    if(!StringUtils.isEmpty(queryValue)){
                        Date startDate = null;
                        try{
                            startDate = sdf.parse(queryValue);
                        }catch (ParseException e){

                        }

                        if(startDate != null){
                            // The lower bound on createtime is inclusive.
                            QFilter start = new QFilter("createtime", ">=", startDate);
                            filters.add(start);
                        }
                    }

                }else if(StringUtils.equalsIgnoreCase(queryKey, "endTime")){
                    if(!StringUtils.isEmpty(queryValue)) {
                        Date endDate = null;
                        try {
                            endDate = sdf.parse(queryValue);
                        } catch (ParseException e) {

                        }

                        if(endDate != null) {
                            // The upper bound is inclusive, so the default end of 23:59:59 takes
                            // in the whole day.
                            QFilter end = new QFilter("createtime", "<=", endDate);
                            filters.add(end);
                        }
                    }
                }else if(StringUtils.equalsIgnoreCase(queryKey, "chatSessionId")) {
                    if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(queryValue)) {
                        QFilter chatSessionIdQFilter = new QFilter("chatsessionid", "=", queryValue);
                        filters.add(chatSessionIdQFilter);
                    }
                }else if(StringUtils.equalsIgnoreCase(queryKey, "monitorTraceId")) {
                    if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(queryValue)) {
                        QFilter monitorTraceIdQFilter = new QFilter("monitortraceid", "=", queryValue);
                        filters.add(monitorTraceIdQFilter);
                    }
                }else if(StringUtils.equalsIgnoreCase(queryKey, "sagentname")){
                    // A log matches when either its agent or its process name contains the
                    // keyword; for example, agents 5 and 6 plus process 9 give agent in [5,6] or
                    // process in [9].
                    Map<String, List<Long>> agentKeys = this.searchAgentAndProcess(queryValue);
                    if(!agentKeys.isEmpty()){
                        QFilter agentFilter = null;
                        if(agentKeys != null && agentKeys.containsKey("agent")){
                            agentFilter = new QFilter("agent", "in", agentKeys.get("agent"));
                        }

                        QFilter processFilter = null;
                        if(agentKeys.containsKey("process")){
                            processFilter = new QFilter("process", "in", agentKeys.get("process"));
                        }

                        // The two filters are joined with OR only when both exist; otherwise the
                        // single one found is added alone.
                        if(agentFilter != null && processFilter != null){
                            QFilter filter = agentFilter.or(processFilter);
                            filters.add(filter);
                        }else{
                            if(agentFilter != null){
                                filters.add(agentFilter);
                            }

                            if(processFilter != null){
                                filters.add(processFilter);
                            }
                        }
                    }else{
                        // 无匹配结果：使用不存在的组件id，使查询结果为空
                        filters.add(new QFilter("agent", "=", Long.MAX_VALUE));
                    }
                }
            }
        }

        return filters;
    }

    /**
     * Searches agents and processes whose name contains the keyword, with % on both sides of it.
     * The map holds an "agent" or "process" id list only when that query found rows, so an empty
     * map means nothing matched.
     */
    private Map<String, List<Long>> searchAgentAndProcess(String keywords){
        Map<String, List<Long>> agentKeys = new HashMap<>(0);
        String likeStr = "%"+keywords+"%";
        DynamicObjectCollection agents = QueryServiceHelper.query("gai_agent", "id,name", new QFilter[]{
                new QFilter("name", "like", likeStr)
        });
        DynamicObjectCollection processes = QueryServiceHelper.query("gai_process", "id,name", new QFilter[]{
                new QFilter("name", "like", likeStr)
        });

        if(agents!=null && !agents.isEmpty()){
            // Collects the primary key ids of the matching agents.
            List<Long> agentIds = agents.stream().map(new Function<DynamicObject, Long>() {
                @Override
                public Long apply(DynamicObject dynamicObject) {
                    return dynamicObject.getLong("id");
                }
            }).collect(Collectors.toList());
            agentKeys.put("agent", agentIds);
        }

        if(processes!=null && !processes.isEmpty()){
            List<Long> processIds = processes.stream().map(new Function<DynamicObject, Long>() {
                @Override
                public Long apply(DynamicObject dynamicObject) {
                    return dynamicObject.getLong("id");
                }
            }).collect(Collectors.toList());
            agentKeys.put("process", processIds);
        }

        return agentKeys;
    }

    /**
     * Loads the full gai_log record of the clicked row. The traceid and chatsessionid links open
     * gai_log_view, monitortraceid opens the monitor log query page, and any other field does
     * nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        BillList traceBillList = (BillList) hyperLinkClickEvent.getSource();
        ListSelectedRow selectedRow = traceBillList.getCurrentSelectedRowInfo();
        // The unboxing cast requires the row's primary key to be a Long.
        long pkId = (long) selectedRow.getPrimaryKeyValue();
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "gai_log");


        if(!StringUtils.equals(fieldName, "traceid") && !StringUtils.equals(fieldName, "chatsessionid")){
            if(kd.bos.dataentity.utils.StringUtils.equals(fieldName, "monitortraceid")){
                String monitorTraceId = rowData.getString("monitortraceid");
                String clientFullContextPath = RequestContext.get().getClientFullContextPath();
                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(clientFullContextPath)) {
                    // A context path ending in "/" loses that slash before the monitor path is
                    // appended, so the URL has no doubled slash.
                    clientFullContextPath = kd.bos.dataentity.utils.StringUtils.endsWith(clientFullContextPath, "/") ?
                            clientFullContextPath.substring(0, clientFullContextPath.length() - 1) : clientFullContextPath;
                    this.getView().openUrl(String.format("%s/monitor/eye/#/logQuery-new?traceId=%s", clientFullContextPath, monitorTraceId));
                }else{
                    // Without a client context path no URL can be built, so only a tip is shown.
                    this.getView().showTipNotification("clientFullContextPath为空，无法跳转至monitor");
                }

            }
        }else{
            // The view form receives the chat session id plus an origin and an id; origin tells
            // the form whether id is a trace id or a session id.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_log_view");
            showParameter.setStatus(OperationStatus.VIEW);
            String chatSessionId = rowData.getString("chatsessionid");
            showParameter.setCustomParam("chatSessionId", chatSessionId);

            switch (fieldName){
                case "traceid": {
                    long traceId = rowData.getLong("traceid");
                    showParameter.setCustomParam("origin", "trace");
                    showParameter.setCustomParam("id", traceId);
                    // The caption carries the numeric trace id.
                    showParameter.setCaption(String.format("Trace详情-%s", traceId));
                    break;
                }
                case "chatsessionid":{
                    long sessionId = rowData.getLong("sessionid");
                    showParameter.setCustomParam("origin", "session");
                    showParameter.setCustomParam("id", sessionId);
                    // The caption shows at most the first 8 characters of the chat session id; an
                    // empty id gives an empty suffix.
                    showParameter.setCaption(String.format("会话详情-%s", StringUtils.left(StringUtils.defaultString(chatSessionId), 8)));
                    break;
                }
                default:
            }
            // Opens the detail in a new main tab instead of replacing this page.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * A non-static inner class, so it can call buildQueryFilters and reach the plugin's list
     * control through the enclosing instance.
     */
    public class TraceBillListDataProvider extends ListDataProvider {

        /**
         * Combines the list's own filters with the cached ones, remaps name and number filters,
         * adds the permission filter, then loads every matching log, newest first. Paging happens
         * in memory, and the total count is the size of that full load.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            List<QFilter> qFilters = super.getQFilters();

            // 查询按钮设置的过滤器
            List<QFilter> timeQFilter = buildQueryFilters();
            qFilters.addAll(timeQFilter);

            String properties = buildProperties();
            /**
             * 权限：
             * 细分为会话日志的查看权限，以及查看会话日志的数据权限
             */
            QFilter dataQFilter = PermissionServiceHelper.getOperationRuleFilter("gai", "gai_log", "view",
                    new StringBuilder("无权限访问"));

            // 将number/name过滤条件映射到创建者/组织名称
            Map<String, String> propMapper = new HashMap<>();
            // The list columns number and name are filled from creator name and create org name in
            // CustomPageByDynamicObjectCollection, so filters on them are redirected to those
            // source fields.
            propMapper.put("number", "creator.name");
            propMapper.put("name", "createorg.name");
            // The length is taken before the loop, so entries appended inside it are not
            // revisited.
            int len = qFilters.size();
            for(int i = 0; i < len; i++){
                QFilter qFilter = qFilters.get(i);
                String fieldName = qFilter.getProperty();
                if(propMapper.containsKey(fieldName)){
                    QFilter tmpFilter = new QFilter(propMapper.get(fieldName), qFilter.getCP(), qFilter.getValue());
                    qFilters.set(i, tmpFilter);
                }
                qFilters.add(qFilters.get(i));
            }

            if(dataQFilter != null){
                qFilters.add(dataQFilter);
            }
            QFilter[] filters = qFilters.toArray(new QFilter[0]);

            DynamicObject[] tracesObjects = BusinessDataServiceHelper.load("gai_log", properties, filters, "createtime desc");

            // 计算trace总记录数
            int totalSize = tracesObjects.length;

            // When start lies past the last row, for example after narrower filters, the view
            // jumps to the last page. With 45 rows, a limit of 20 and a start of 60, the integer
            // division 44/20 gives 2, so start becomes 40 and the 1-based page index becomes 3.
            // Zero rows give page 0, start 0 and index 1.
            if(start >= totalSize){
                double pageHandle = Math.max(totalSize - 1, 0) / limit;
                int page = (int) Math.ceil(pageHandle);
                start = page * limit;

                // 修改当前分页所处的界面
                BillList billList = (BillList)GaiTraceTabPlugin.this.getControl(TRACE_BILL_LIST);
                billList.getEntryState().setCurrentPageIndex(page + 1);
            }

            DynamicObjectCollection dynamicObjects = CustomPageByDynamicObjectCollection(tracesObjects, start, limit);
            if(dynamicObjects.size() == 0){
                // 如果trace查询到的数据为空，手动查询一个session，让界面第一行为空白行
                // filter: 1111
                QFilter nullFilter = new QFilter("sessionid", "=", 1111);
                dynamicObjects = QueryServiceHelper.query("gai_log", "sessionid, cloudid, appid", nullFilter.toArray());
            }
            // The data count is the full total rather than the page size, so the pager shows every
            // page.
            this.getQueryResult().setNumberFormatProvider(new NumberFormatProvider(new ArrayList<>(), dynamicObjects));
            this.getQueryResult().setCollection(dynamicObjects);
            this.getQueryResult().setDataCount(totalSize);
            return dynamicObjects;
        }

        /**
         * Skips the first start rows, then takes up to limit rows and fills their derived columns.
         * Because index is 1-based, a start of 20 with a limit of 20 takes rows 21 to 40. Each
         * returned row is the same loaded object, updated in place.
         */
        public DynamicObjectCollection CustomPageByDynamicObjectCollection(DynamicObject[] tracesObjects, int start, int limit){
            int fieldLength = tracesObjects.length;
            int index = 0;
            int dataCount = 0;
            DynamicObjectCollection newCollection = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : tracesObjects) {
                DynamicObjectCollection collection = (DynamicObjectCollection)dynamicObject.get("entryentity");
                // 把索引从0标记调整为1标志
                if((++index) > start){
                    if(dataCount >= limit){
                        return newCollection;
                    }

                    // trace输入取分录id最小的步骤的输入
                    String inputContent = "";
                    Date tmpMinTime = null;
                    Date tmpMaxTime = null;
                    long tmpMinEntryId = 0;

                    int totalToken = 0;
                    long tracelatency = 0;
                    // Tokens are summed over every step, while only steps with a non-zero id and a
                    // finish time count toward the input and the time span.
                    for(DynamicObject subObject : collection){
                        // 计算trace使用的tokens和持续时间
                        int childToken = (int) subObject.get("totaltoken");
                        totalToken += childToken;

                        Date beginDate = (Date) subObject.get("stepbegintime");
                        Date finishDate = (Date) subObject.get("stepfinishtime");
                        long beginEntryId = (long) subObject.get("id");
                        if(beginEntryId != 0 && finishDate != null){
                            // The trace input comes from the step with the smallest entry id; the
                            // user input extracted by SessionLogUtil replaces the raw tag text
                            // whenever it is non-empty.
                            if(tmpMinEntryId == 0 || beginEntryId < tmpMinEntryId){
                                tmpMinEntryId = beginEntryId;

                                inputContent = subObject.get("stepinput_tag").toString();
                                String userInput = SessionLogUtil.getUserInput(inputContent);
                                if(StringUtils.isNotEmpty(userInput)){
                                    inputContent = userInput;
                                }
                            }

                            // Latency runs from the earliest step begin to the latest step finish
                            // among the counted steps.
                            if(tmpMaxTime == null || finishDate.compareTo(tmpMaxTime) > 0){
                                tmpMaxTime = finishDate;
                            }

                            if(tmpMinTime == null || beginDate.compareTo(tmpMinTime) < 0){
                                tmpMinTime = beginDate;
                            }
                        }
                    }

                    if(tmpMaxTime != null && tmpMinTime != null){
                        // Whole seconds, truncated: a span of 2500 ms gives 2.
                        tracelatency = TimeUnit.MILLISECONDS.toSeconds(tmpMaxTime.getTime() - tmpMinTime.getTime());
                    }
                    dynamicObject.set("tracetoken", totalToken);
                    dynamicObject.set("tracelatency", tracelatency);
                    dynamicObject.set("traceinput", inputContent);

                    // 查询agent名称
                    Long agentId = (Long) dynamicObject.getLong("agent");
                    dynamicObject.set("agentname", this.findAgentName(agentId, "gai_agent"));
                    // 查询process名称
                    Long processId = (Long) dynamicObject.getLong("process");
                    dynamicObject.set("processname", this.findAgentName(processId, "gai_process"));

                    dynamicObject.set("name", dynamicObject.get("createorg.name"));
                    dynamicObject.set("number", dynamicObject.get("creator.name"));

                    dynamicObject.set("chatsessionid", dynamicObject.get("chatsessionid"));

                    newCollection.add(dynamicObject);
                    dataCount += 1;
                }
            }
            return newCollection;
        }

        /**
         * Returns the name of the record with the given id in the given entity, or an empty string
         * when the id is 0 or no record is found.
         */
        private String findAgentName(Long agentId, String entryNumber) {
            String agentName = "";
            if(agentId != 0){
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(entryNumber,"id,name", new QFilter[]{
                        new QFilter("id", "=", agentId)
                });

                return dynamicObject != null ? dynamicObject.getString("name") : "";
            }

            return agentName;
        }

        /**
         * Lists the header fields, including the derived columns that
         * CustomPageByDynamicObjectCollection fills in, followed by the step fields of
         * entryentity, all joined with commas for the load call.
         */
        public String buildProperties() {
            String traceProperties = StringUtils.join(new String[] {
                    "traceid", "sessionid", "appid", "cloudid", "userid", "createtime",
                    "tracetoken", "tracelatency", "traceinput", "name",
                    "chatsessionid", "createorg.name", "creator.name", "monitortraceid","agent", "agentname","process","processname" }, ',');
            String stepProperties = StringUtils
                    .join(new String[] { String.format("%s.%s", "entryentity", "totaltoken"),
                            String.format("%s.%s", "entryentity", "stepinput_tag"),
                            String.format("%s.%s", "entryentity", "stepinput"),
                            String.format("%s.%s", "entryentity", "stepbegintime"),
                            String.format("%s.%s", "entryentity", "stepfinishtime"),
                            String.format("%s.%s", "entryentity", "entryid") }, ",");
            String tmpProps = StringUtils.join(new String[] {traceProperties, stepProperties}, ",");
            return StringUtils
                    .join(new String[] { traceProperties, stepProperties }, ",");
        }
    }
    /**
     * A change to switchlist replaces the current form with the trace or session tab, chosen
     * case-insensitively from the first change's new value; any other value does nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("switchlist".equals(propertyName)) {
            String value = (String) e.getChangeSet()[0].getNewValue();
            if("trace".equalsIgnoreCase(value)){
                ShowFormUtil.showFormInCurrentForm(this.getView(), GaiFormIdEnum.GAI_TRACE_TAB.getId(), "会话日志");
            }else if("session".equalsIgnoreCase(value)){
                ShowFormUtil.showFormInCurrentForm(this.getView(), GaiFormIdEnum.GAI_SESSION_TAB.getId(), "会话日志");
            }
        }
    }
}
