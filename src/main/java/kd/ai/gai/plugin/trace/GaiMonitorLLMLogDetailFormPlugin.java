/*
 * Shows a paged grid of large-model "generation" steps read from gai_log records, narrowed to one
 * model number when the form is opened with a "serviceNumber" custom parameter. When new data is
 * created it stores two things in the page cache: a JSON map from service number to name (built
 * from aicc_service rows with status C and enable 1), and the service number. onGetControl
 * replaces the standard entry grid with the inner LLMDetailGridControl, so each page request goes
 * to onFetchPageData. That method queries one page plus the total count, rebuilds the entry rows,
 * and writes the current page number and page size back to the page cache. Clicking the session
 * column reads those cached paging values to find the clicked row and opens that session in
 * gai_log_view.
 */
package kd.ai.gai.plugin.trace;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class GaiMonitorLLMLogDetailFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(GaiMonitorLLMLogDetailFormPlugin.class);
    private static final String ENTRY_ENTITY="entryentity";
    /**
     * Page-cache key for the JSON number-to-name map of model services, written once in
     * afterCreateNewData and read on every page fetch.
     */
    private static final String LLM_SERVICE_CHACHE_KEY="llm_service_cache";
    private static final String CONTROL_SESSION_COLUMN_NAME = "sessionid";
    /**
     * Page-cache key for the model number used as an extra query filter; it holds whatever the
     * "serviceNumber" custom parameter was, possibly nothing.
     */
    private static final String LLM_SERVICE_NUMBER_CHACHE_KEY="llm_service_number_cache";
    private static final String QUERY_TOOL_BAR = "toolbarap";
    @Override
    public void initialize() {
        super.initialize();
        // Marks the entry grid as a custom control so that onGetControl can substitute the paging
        // subclass for it.
        this.getView().addCustomControls(new String[]{ENTRY_ENTITY});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This cast relies on onGetControl having already returned an LLMDetailGridControl for
        // this key.
        LLMDetailGridControl gridControl=(LLMDetailGridControl) this.getControl(ENTRY_ENTITY);
        gridControl.addHyperClickListener(this);
        this.addItemClickListeners(QUERY_TOOL_BAR);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        final String entryKey = e.getKey();
        // Controls with any other key are left as the platform created them.
        if (entryKey.equalsIgnoreCase(ENTRY_ENTITY)) {
            Control oldGrid = e.getControl();
            if (oldGrid == null)
                return;
            LLMDetailGridControl newCustGrid ;
            // An instance that is already the subclass is reused, so its items and state are kept
            // rather than rebuilt.
            if (oldGrid instanceof LLMDetailGridControl) {
                newCustGrid = (LLMDetailGridControl) oldGrid;
            }else{
                newCustGrid = new LLMDetailGridControl();
            }
            newCustGrid.setView(getView());
            newCustGrid.setKey(entryKey);
            newCustGrid.setEntryKey(entryKey);
            newCustGrid.setSplitPage(true);
            if(oldGrid instanceof EntryGrid){
                // Columns are copied from the designed grid only while the new grid has none, so
                // wrapping it again does not add them twice.
                if(newCustGrid.getItems().isEmpty()){
                    newCustGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
                }
                newCustGrid.setPageRow(((EntryGrid)oldGrid).getPageRow()); // 分页默认行数
            }
            e.setControl(newCustGrid);
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The service map is built once per form, so names shown on later pages come from this
        // snapshot.
        List<Map<String, String>> list= queryLLMServices(); //查询大模型模型服务
        Map<String,String> serviceData=transformLLMServices(list);  //缓存本地模型服务数据
        getPageCache().put(LLM_SERVICE_CHACHE_KEY, JSONObject.toJSONString(serviceData));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String serviceNumber=(String) formShowParameter.getCustomParam("serviceNumber");
        logger.info("serviceNumber:{}",serviceNumber);
        getPageCache().put(LLM_SERVICE_NUMBER_CHACHE_KEY, serviceNumber);
        EntryGrid entry=(EntryGrid)this.getView().getControl(ENTRY_ENTITY);
        // Reapplies the grid's configured page size before any page is fetched.
        entry.setPageRows(entry.getPageRow());
    }
    /**
     * 单据体超链接点击
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName=hyperLinkClickEvent.getFieldName();
        if (StringUtils.equalsIgnoreCase(CONTROL_SESSION_COLUMN_NAME, fieldName)) {
            int row=hyperLinkClickEvent.getRowIndex();
            DynamicObjectCollection collection=this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Both paging values were cached by onFetchPageData during the most recent page load.
            int pageIndex=Integer.parseInt(getPageCache().get("current_page_number")); //页码
            int pageRows=Integer.parseInt(getPageCache().get("page_row")); //每页行数
            // The event gives the row index across all pages, while the collection holds only the
            // current page. Example: row 25 on page 3 with 10 rows per page gives 25 - 2*10 = 5.
            int realIndex=row-(pageIndex-1)*pageRows; //真实行数
            DynamicObject rowData=collection.get(realIndex); //根据行数获取当前数据
            if (rowData != null) {
                String sessionId = rowData.getString(CONTROL_SESSION_COLUMN_NAME);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gai_log_view");
                showParameter.setStatus(OperationStatus.VIEW);
                // sessionid was stored as a string of a Long, and as "0" when the log row had
                // none, so it parses back to a number.
                showParameter.setCustomParam("id", Long.parseLong(sessionId));
                showParameter.setCustomParam("origin", "session");
                showParameter.setCaption(String.format("会话详情-%s", sessionId));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }
    // 自定义分页表格，按页从日志中查询大模型调用数据
    class LLMDetailGridControl extends EntryGrid{
        private static final String ENTRY_ENTITY="entryentity";
        @Override
        protected boolean onFetchPageData(int pageIndex, int pageRows) {
            // Entry rows hold only the current page; they are cleared and refilled from the query
            // on every page change.
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities =  dataEntity.getDynamicObjectCollection(getKey());
            // 每次查询都需要将原先的恢复到初始化状态，避免之前的数据查询结果依旧存在
            entryEntities.clear();
            List<QFilter> qFilters=new ArrayList<>(0);
            // Only log entries whose step type is "generation" are listed.
            QFilter step = new QFilter("entryentity.steptype","=","generation");
            qFilters.add(step);
            String serviceNumber=GaiMonitorLLMLogDetailFormPlugin.this.getPageCache().get(LLM_SERVICE_NUMBER_CHACHE_KEY);
            // With no cached service number, steps of every model are listed.
            if(!StringUtils.isEmpty(serviceNumber)){
                QFilter numberFilter=new QFilter("entryentity.modelname","=",serviceNumber);
                qFilters.add(numberFilter);
            }
            QFilter[] filters =qFilters.toArray(new QFilter[qFilters.size()]);
            Map<String,Object> res= queryLLMCallData(filters,pageIndex,pageRows); // 查询当前页数据及总行数
            int count = (int)res.get("count");
            List<Map<String,Object>> list=(List<Map<String,Object>>) res.get("list");
            DynamicObjectType dynamicObjectType = getModel().getEntryEntity(ENTRY_ENTITY).getDynamicObjectType();
            if(list!=null&&!list.isEmpty()){
                IPageCache pageCache= GaiMonitorLLMLogDetailFormPlugin.this.getPageCache();
                String serviceCache= pageCache.get(LLM_SERVICE_CHACHE_KEY);
                // The cache key must already be set by afterCreateNewData; the JSON parses back
                // into a plain number-to-name map.
                Map<String,String> serviceData=(Map<String,String>)JSONObject.parseObject(serviceCache,Map.class);
                for(Map<String,Object> data : list){
                    String modelName =(String) data.get("modelName");
                    DynamicObject item = new DynamicObject(dynamicObjectType);
                    //处理模型id到模型名称的转换
                    item.set("llm_service_number",modelName);
                    // When the map is missing, the name field is left unset. When the model number
                    // is not in the map, for example a disabled service, the raw number is shown
                    // as the name.
                    if(serviceData!=null){
                        if(StringUtils.isEmpty(serviceData.get(modelName))){
                            item.set("llm_service_name",modelName);
                        }else{
                            item.set("llm_service_name",serviceData.get(modelName));
                        }
                    }
                    Long stepId=(Long) data.get("stepId");
                    // Missing values fall back to defaults: latency 0, session id 0, and null for
                    // the times and error code.
                    BigDecimal latency=data.get("latency")==null?new BigDecimal(0):(BigDecimal)data.get("latency");
                    Date createTime=data.get("createTime")==null?null:(Date)data.get("createTime");
                    Long sessionId=data.get("sessionId")==null?0l:(Long)data.get("sessionId");
                    String errorCode=data.get("errorCode")==null?null:(String)data.get("errorCode");
                    Date firstTokenTime=data.get("firstTokenTime")==null?null:(Date)data.get("firstTokenTime");
                    // First-token latency is the difference in milliseconds between the first
                    // token time and the step begin time. Example: begin 10:00:00.000 and first
                    // token 10:00:00.350 give 350. It stays empty when either time is missing.
                    if(firstTokenTime!=null&&createTime!=null){
                        long firstLatency=firstTokenTime.getTime()-createTime.getTime();
                        BigDecimal bd = new BigDecimal(firstLatency);
                        item.set("firsttokenlatency",bd);
                    }
                    item.set("stepid",String.valueOf(stepId));
                    item.set("createtime",createTime);
                    item.set("calllatency",latency);
                    item.set("sessionid",String.valueOf(sessionId));
                    // Any error code other than "0", including a missing one, is shown as failed
                    // (失败); only "0" is shown as success (成功).
                    if(!StringUtils.equalsIgnoreCase(errorCode,"0")){
                        item.set("status","失败");
                    }else{
                        item.set("status","成功");
                    }
                    entryEntities.add(item);
                }
            }
            getModel().updateEntryCache(entryEntities);
            getView().updateView(ENTRY_ENTITY);
            // Offset of this page's first row across all rows. Example: page 2 with 20 rows per
            // page starts at row 20.
            int startRowIndex=(pageIndex-1)*pageRows;
            // These values are cached for hyperLinkClick, which needs them to turn a global row
            // index into a position in the collection.
            GaiMonitorLLMLogDetailFormPlugin.this.getPageCache().put("current_page_number",String.valueOf(pageIndex));
            GaiMonitorLLMLogDetailFormPlugin.this.getPageCache().put("page_row",String.valueOf(pageRows));
            // The start index, page size and total count tell the grid which window it holds and
            // how many pages the pager shows.
            dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(getKey(), pageRows);
            dataEntity.getDataEntityState().setEntryRowCount(getKey(), count);
            return true;
        }
        //查询LLM数据
        protected Map<String,Object> queryLLMCallData(QFilter[] filters,int pageIndex,int pageRows){
            Map<String,Object> data=new HashMap<>(0);
            // Selects session and step fields from gai_log and its entry, with the given filters,
            // newest step creation first.
            DataSet dataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "gai_log",
                    " sessionid,entryentity.firsttokentime,entryentity.errorcode,entryentity.step_traceid,entryentity.stepid,entryentity.modelname,entryentity.latency,entryentity.steptype,entryentity.step_createtime,entryentity.stepbegintime,createtime ", filters, "entryentity.step_createtime desc");
            String sql="select sessionid,entryentity.firsttokentime,entryentity.errorcode,entryentity.step_traceid,entryentity.stepid,entryentity.modelname,entryentity.latency,entryentity.steptype,entryentity.step_createtime,entryentity.stepbegintime";
            // Skips (pageIndex-1)*pageRows rows and takes pageRows rows. Example: page 3 with 10
            // rows per page skips 20 and returns rows 21 to 30, sorted again by step creation time
            // descending.
            DataSet llmDataSet=dataSet.limit((pageIndex-1)*pageRows,pageRows).orderBy(new String[]{"entryentity.step_createtime desc"}).executeSql(sql);
            Iterator<Row> iterable=llmDataSet.iterator();
            List<Map<String,Object>> listDatas=new ArrayList<>(0);
            while(iterable.hasNext()){
                Row rowData=iterable.next();
                String modelName=rowData.getString("entryentity.modelname");
                Map<String,Object> row=new HashMap<>(3);
                row.put("modelName",modelName);
                row.put("stepId",rowData.getLong("entryentity.stepid"));
                row.put("latency",rowData.getBigDecimal("entryentity.latency"));
                // The displayed create time is the step begin time, not the step creation time
                // used for sorting.
                row.put("createTime",rowData.getDate("entryentity.stepbegintime"));
                row.put("sessionId",rowData.getLong("sessionid"));
                row.put("traceId",rowData.getLong("entryentity.step_traceid"));
                row.put("errorCode",rowData.getString("entryentity.errorcode"));
                row.put("firstTokenTime",rowData.getDate("entryentity.firsttokentime"));
                listDatas.add(row);
            }
            // Both data sets are closed once the rows have been copied into plain maps.
            llmDataSet.close();
            dataSet.close();
            // The total is counted by a separate query with the same filters, so it does not
            // depend on the page limit.
            int count=queryTotalCount(filters);
            data.put("count",count);
            data.put("list",listDatas);
            return data;
        }
    }

    /**
     * 查询符合条件的详细行数
     */
    private int queryTotalCount(QFilter[] filters){
        // Runs the same filters over gai_log without a limit and counts the step ids that result;
        // the page grid uses this number as its total row count.
        DataSet dataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(),"gai_log", " entryentity.stepid,entryentity.modelname,entryentity.steptype,createtime ", filters,"createtime desc");
        String sql="select entryentity.stepid,entryentity.modelname,entryentity.steptype";
        DataSet llmDataSet = dataSet.executeSql(sql);
        int count = llmDataSet.count("entryentity.stepid", false);
        llmDataSet.close();
        dataSet.close();
        return count;
    }
    /**
     * 查询本地模型服务数据，缓存下来
     * 获取所有启用的模型服务
     */
    private List<Map<String,String>> queryLLMServices(){
        List<Map<String,String>> datas=new ArrayList<>();
        QFilter[] filters=new QFilter[2];
        QFilter status=new QFilter("status","=","C");
        QFilter enable=new QFilter("enable","=","1");
        filters[0]=status;
        filters[1]=enable;
        DynamicObject[] collection = BusinessDataServiceHelper.load("aicc_service", "id,number,name,status,enable", filters);
        if(collection!=null&&collection.length>0){
            for (DynamicObject service:collection){
                String number=service.getString("number");
                String name=service.getString("name");
                Map<String,String> ser=new HashMap<>();
                ser.put("name",name);
                ser.put("number",number);
                datas.add(ser);
            }
        }
        return datas;
    }
    /**
     * 转化成Map
     */
    private Map<String,String> transformLLMServices(List<Map<String,String>> list){
        Map<String,String> data=new HashMap<>(0);
        if(list!=null&&!list.isEmpty()){
            for(Map<String,String> service: list){
                String number=service.get("number");
                String name=service.get("name");
                data.put(number,name);
            }
        }
        return data;
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the "barrefresh" toolbar item is handled; all other items do nothing here.
        switch (key) {
            case "barrefresh":
                refresh();
                break;
            default:
                break;
        }
    }
    /**
     * 刷新数据
     */
    private void refresh(){
        // Asks the view to redraw the entry grid; the cached service map and service number are
        // not reloaded.
        this.getView().updateView(ENTRY_ENTITY);
    }

}
