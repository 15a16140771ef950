/*
 * List plugin for the data rows of one structured table knowledge repository, keeping that
 * repository's id and field definitions in the page cache so that separate UI events can share
 * them. Page creation reads the repository id from the show parameter, and every later handler
 * parses it back from the cache, so that entry must exist first. The field definitions hide the
 * unused datafield columns, retitle and reorder the used ones, limit the rows to the repository,
 * and label exports and the import template. Deleting checks the rows' status, asks for
 * confirmation, then removes the rows from the knowledge service and from the form. Editing takes
 * per-row edit locks before opening the data form.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.plugin.impexp.StructRepoDataExportUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiTableRepoListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(GaiTableRepoListPlugin.class);
    /**
     * JSON list of the datafield column keys the repository does not define; written once at page
     * creation and read when the list columns are built.
     */
    private static final String INIT_HIDDEN_COLUMN_CACHE = "init_hidden_column_cache";
    /**
     * JSON map of field name to display caption; getShowColumnCache rewrites it from the current
     * definitions each time it is called.
     */
    private static final String SHOW_COLUMN_CACHE = "show_column_cache";
    /**
     * Repository id as text. Every handler runs Long.parseLong on it, so a missing StructRepoID
     * parameter (stored as "null") makes those handlers throw NumberFormatException.
     * getStructRepoFields uses the literal value of this key, so the two must stay equal.
     */
    private static final String CURRENT_REPO_ID_CACHE = "curren_repo_id";
    private static final String CURRENT_SHOW_FIELDS_CACEH = "current_show_fields_cache";
    private static final String DATA_DELETE_CONFIRM_ID = "DATA_DELETE_CONFIRM_ID";
    /**
     * JSON list of row ids waiting for delete confirmation; written just before the confirm dialog
     * and read back when it closes with Yes.
     */
    private static final String CURRENT_DELETE_SELECT_ROW_CACHE = "current_delete_selected_row_pks";
    /**
     * Callback id of the dialog asking whether to edit only the rows whose lock was obtained; the
     * locked ids wait under the "batchedit_dataPkIds" cache key.
     */
    private static final String CONFIRMCALLBACK_SHOW_BATCH_EDIT = "confirm_callback_showbatchedit";
    /**
     * JSON list of field names in the order the repository defines them; this order drives the
     * column order of the import template.
     */
    private static final String CURRENT_SHOW_FIELDS_SEQ_CACEH = "current_show_fields_seq_cache";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast needs the custom parameter to be a Long; any other boxed number type throws
        // ClassCastException here.
        Long repoId = (Long)formShowParameter.getCustomParam("StructRepoID");
        //1.缓存知识库数据。
        this.getPageCache().put(CURRENT_REPO_ID_CACHE, String.valueOf(repoId));

        //查询字段信息
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        // Keeps the definition order of the fields, unlike the caption map built below, which is a
        // HashMap and has no order.
        List<String> seqFieldNames = fields.stream().map(new Function<StructRepoField, String>() {
            @Override
            public String apply(StructRepoField structRepoField) {
                return structRepoField.getFieldName();
            }
        }).collect(Collectors.toList());
        this.getPageCache().put(CURRENT_SHOW_FIELDS_SEQ_CACEH,JSONObject.toJSONString(seqFieldNames));


        logger.info("fields:{}", JSONObject.toJSONString(fields));
        //不需要显示的字段
        List<String> list = getHiddenColumns(fields);
        List<String> showFields = getShowColumns(fields);
        this.getPageCache().put(CURRENT_SHOW_FIELDS_CACEH,JSONObject.toJSONString(showFields));
        this.getPageCache().put(INIT_HIDDEN_COLUMN_CACHE,JSONObject.toJSONString(list));

        //需要显示并且修改名字的字段
        Map<String,String> map = getChangeColumns(fields);
        this.getPageCache().put(SHOW_COLUMN_CACHE, JSONObject.toJSONString(map));
    }

    /**
     * Re-queries the field definitions on every call rather than trusting the value cached at page
     * creation, so renamed captions show up. Returns the same JSON it stores.
     */
    private String getShowColumnCache(){
        Long repoId = Long.parseLong(this.getPageCache().get(CURRENT_REPO_ID_CACHE));
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        Map<String,String> map = getChangeColumns(fields);
        String json = JSONObject.toJSONString(map);
        this.getPageCache().put(SHOW_COLUMN_CACHE, json);
        return json;
    }

    /**
     * Same re-query-and-store pattern as getShowColumnCache, but for the ordered list of field
     * names.
     */
    private String getSeqFieldNameCache(){
        Long repoId = Long.parseLong(this.getPageCache().get(CURRENT_REPO_ID_CACHE));
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        List<String> seqFieldNames = fields.stream().map(new Function<StructRepoField, String>() {
            @Override
            public String apply(StructRepoField structRepoField) {
                return structRepoField.getFieldName();
            }
        }).collect(Collectors.toList());
        String json = JSONObject.toJSONString(seqFieldNames);
        this.getPageCache().put(CURRENT_SHOW_FIELDS_SEQ_CACEH, json);
        return json;
    }

    /**
     * 构造列表显示列：
     * 1.加字段有序显示
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The column order built here is: the columns that are not data columns stay in place (the
        // "number" column and undefined non-data keys), then the defined data fields in definition
        // order, then the other non-data columns. Example: with datafield01 "Name" and datafield03
        // "Price", 18 datafield columns are dropped, both kept fields are captioned and fixed, and
        // they are appended as datafield01 then datafield03.
        super.beforeCreateListColumns(args);
        String namesStr = this.getShowColumnCache();
        Map<String,String> nameMap = JSONObject.parseObject(namesStr, Map.class);

        String hiddenStr = this.getPageCache().get(INIT_HIDDEN_COLUMN_CACHE);
        List<String> list = JSONObject.parseArray(hiddenStr,String.class);
        // Uses the hidden list cached at page creation, not a fresh query, so fields added to the
        // repository since then stay hidden until the page is opened again.
        for(String field:list){
            IListColumn column = args.getListColumn(field);
            args.getListColumns().remove(column);
        }
        Map<String,IListColumn> columnMap = new HashMap<>(0);
        //获取原始的字段
        List<IListColumn> originList = args.getListColumns();
        List<IListColumn> notDataFieldList = new ArrayList<>(0);
        List<IListColumn> removeList = new ArrayList<>(0);
        for(IListColumn column:originList){
            String fieldName = column.getListFieldKey();
            // Columns whose key starts with "datafield" or equals "number" (ignoring case) stay
            // put; every other column is parked so it can be re-appended after the data fields.
            if(!fieldName.startsWith("datafield") && !fieldName.equalsIgnoreCase("number")){
                notDataFieldList.add(column);
                removeList.add(column);
            }
        }

        args.getListColumns().removeAll(removeList);
        //显示的字段：修改标题并固定
        for (Map.Entry<String, String> entry : nameMap.entrySet()) {
            String fieldName = entry.getKey();
            String name = entry.getValue();
            IListColumn column = args.getListColumn(fieldName);
            // Fixed columns stay in view when the list scrolls sideways.
            column.setCaption(new LocaleString(name));
            column.setFixed(true);
            columnMap.put(fieldName,column);
            // The column is taken out here and put back below in definition order, because the
            // caption map gives no order.
            args.getListColumns().remove(column);
        }
        //开始进行排序.
        String repo = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields(repoId);
        List<IListColumn> dataFieldList = new ArrayList<>(0);
        for(int i =0; i<fieldDefinitionList.size();i++){
            StructRepoField fieldDefinition = fieldDefinitionList.get(i);
            String fieldName = fieldDefinition.getFieldName();
            dataFieldList.add(columnMap.get(fieldName));
        }
        args.getListColumns().addAll(dataFieldList);
        args.getListColumns().addAll(notDataFieldList);
    }

    //获取不需要显示的列
    private List<String> getHiddenColumns(List<StructRepoField> fields) {
        // Only 20 data columns exist. Names are padded to two digits: index 1 gives "datafield01"
        // and index 10 gives "datafield10", so these names must match the repository's field names
        // exactly.
        int size = 20;
        List<String> fieldList = new ArrayList<>(0);
        for(int i = 0;i< size;i++) {
            int index = i+1;
            if(index < 10) {
                fieldList.add(String.format("datafield0%s", index));
            }else{
                fieldList.add(String.format("datafield%s", index));
            }

        }

        // With no definitions, all 20 data columns are hidden.
        if(fields == null || fields.isEmpty())return fieldList;
        for(StructRepoField repo:fields){
            String fieldName = repo.getFieldName();
            // List.remove(Object) drops only the first match; the generated names are unique, so
            // one removal per defined field is enough.
            if(fieldList.contains(fieldName)){
                fieldList.remove(fieldName);
            }
        }
        logger.info("隐藏的列为：{}",JSONObject.toJSONString(fieldList));

        return fieldList;
    }

    //获取显示的列
    private List<String> getShowColumns(List<StructRepoField> fields) {
        // Returns the field names in definition order, or an empty list when there are no
        // definitions.
        List<String> fieldList = new ArrayList<>(0);
        if (fields == null || fields.isEmpty()) return fieldList;
        for (StructRepoField repo : fields) {
            String fieldName = repo.getFieldName();
            fieldList.add(fieldName);
        }
        return fieldList;
    }



    /**
     * Maps each field name to its caption. If two definitions share a field name, HashMap.put
     * keeps the caption of the later one.
     */
    private Map<String,String> getChangeColumns(List<StructRepoField> fields) {
        Map<String,String> map = new HashMap<>(0);
        if(fields == null || fields.isEmpty()) return map;
        for(StructRepoField repo:fields){
            String columnName = repo.getFieldName();
            String name = repo.getName();
            map.put(columnName,name);
        }
        return map;
    }

    /**
     * 列表按钮点击事件
     * 1、当点击删除的时候
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // Filled by the validate methods as an out-parameter; only the delete branch reads it
        // afterwards.
        List<Long> dataIdList = new ArrayList<>(0);
        if(StringUtils.equalsIgnoreCase(operationKey, "modifydata")) {
            this.validateModifySelectedData(evt,dataIdList);
        } else if (StringUtils.equalsIgnoreCase(operationKey,"deletedata")) {
            Boolean success = this.validateDeleteDataSelected(evt,dataIdList);
            // On false the method just returns. validateDeleteDataSelected cancels the event
            // itself, but only when a row is processing; an empty selection returns without
            // cancelling.
            if(!success) return;
            int size = dataIdList.size();
            logger.info("开始进行删除前的确认操作，共删除{}条表格知识数据",size);
            // The confirm result comes back in confirmCallBack, a separate callback, so the ids
            // are handed over through the page cache.
            this.getPageCache().put(CURRENT_DELETE_SELECT_ROW_CACHE,JSONObject.toJSONString(dataIdList));
            ConfirmCallBackListener listener = new ConfirmCallBackListener(DATA_DELETE_CONFIRM_ID, this);
            this.getView().showConfirm("删除选中的"+size+"张单据后将无法恢复，\n确定要删除该记录吗？", MessageBoxOptions.OKCancel, listener);
        }
    }

    /**
     * 列表确认弹框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles two dialogs. The delete confirmation removes the cached ids. The partial-lock
        // confirmation either opens the edit form for the locked rows or gives their locks back.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase(DATA_DELETE_CONFIRM_ID,callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                String pkJson = this.getPageCache().get(CURRENT_DELETE_SELECT_ROW_CACHE);
                List<Long> dataIdList = JSONObject.parseArray(pkJson, Long.class);
                logger.info("批量删除表格知识数据删除，dataIds：{}",dataIdList);
                if(dataIdList != null && !dataIdList.isEmpty()) {
                    String repo = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
                    Long repoId = Long.parseLong(repo);
                    //转换下ID类型.
                    List<Object> knoDataIds = dataIdList.stream().map(new Function<Long, Object>() {
                        @Override
                        public Object apply(Long aLong) {
                            return aLong;
                        }
                    }).collect(Collectors.toList());
                    DelKnoDataParam param = buildBatchDeleteTableDataParam(repoId, knoDataIds);
                    logger.info("开始批量删除表格知识数据请求参数：{}",JSONObject.toJSONString(param));
                    // The knowledge-service entries are removed before the form rows. A
                    // KDBizException from either step skips what follows, including the list
                    // refresh.
                    try {
                        KnowledgeRepoServiceHelper.getDataService().batchDelKnowledge(param);
                        logger.info("完成批量删除表格知识数据");
                        logger.info("开始批量删除表格知识表单数据");

                        DeleteServiceHelper deleteServiceHelper = new DeleteServiceHelper();
                        OperateOption option = OperateOption.create();
                        OperationResult result =  deleteServiceHelper.deleteOperate("gai_table_repo",
                                knoDataIds.toArray(),option);
                        if(result.isSuccess()){
                            logger.info("批量删除表格知识表单数据成功");
                            this.getView().showSuccessNotification("删除成功。", 3000);
                        }else{
                            logger.info("批量删除表格知识表单数据失败 :{}", result.toString());
                            // The result's text is read as JSON, and the first "allErrorInfo"
                            // message is shown. When none is found, the generic failure text is
                            // used.
                            String errorMsg = parseErrorMsg(result.toString());
                            if(!StringUtils.isEmpty(errorMsg)){
                                this.getView().showErrorNotification(errorMsg);
                            }else {
                                this.getView().showErrorNotification("删除失败。");
                            }
                        }

                        // Refreshes after success and after a reported failure, so the grid shows
                        // whichever rows remain.
                        BillList list = (BillList) this.getControl("billlistap");
                        list.refresh();

                    }catch (KDBizException e){
                        logger.error("批量删除表格知识数据出错，错误信息：{}",e.getMessage());
                        this.getView().showErrorNotification("删除表格知识数据时出现异常，异常信息="+e.getMessage());
                    }
                }
            } else if (value == MessageBoxResult.Cancel.getValue()) {

            }
        }else if(StringUtils.equalsIgnoreCase(callBackId,CONFIRMCALLBACK_SHOW_BATCH_EDIT)){
            // Filled by validateModifySelectedData or billListHyperLinkClick only in the
            // partial-lock case; an empty value means there is nothing to edit or release.
            String jsonSuccessPkIds = this.getPageCache().get("batchedit_dataPkIds");
            if(StringUtils.isEmpty(jsonSuccessPkIds)){
                this.getView().showErrorNotification("打开批量编辑界面失败，无法从缓存中获取到已选择的数据。");
                return;
            }
            List<Object> dataPkIds = JSON.parseObject(jsonSuccessPkIds,
                    new TypeReference<List<Object>>() { }, new Feature[0]);
            // Both Cancel and closing the dialog count as not Yes.
            if (messageBoxClosedEvent.getResult().getValue() != MessageBoxResult.Yes.getValue()) {
                // Not going on: the edit locks taken for the batch edit are given back.
                StructRepoUtil.batchReleaseDataMutex("gai_table_repo", "modify", dataPkIds);
                return;
            }
            // Opens the edit form with only the rows whose lock was obtained. Those locks are not
            // released here.
            this.showBatchEditForm(dataPkIds);

        }
    }

    /** 从操作结果中解析第一条错误信息 */
    private String parseErrorMsg(String result) {
        // Example: {"allErrorInfo":[{"message":"X"}]} yields "X". A null or empty input, a missing
        // or empty array, or a null first item yields "".
        String errorMsg = "";
        if(!StringUtils.isEmpty(result)){
            JSONObject item = JSONObject.parseObject(result);
            if(item != null && item.containsKey("allErrorInfo")){
                JSONArray allErrorInfo = item.getJSONArray("allErrorInfo");
                if(allErrorInfo != null && !allErrorInfo.isEmpty()){
                    JSONObject errorItem = allErrorInfo.getJSONObject(0);
                    if(errorItem != null){
                        errorMsg = errorItem.getString("message");
                    }
                }
            }
        }
        return errorMsg;
    }

    /** 构造批量删除表格知识请求参数 */
    private DelKnoDataParam buildBatchDeleteTableDataParam(Long repoId, List<Object> knoDataIds) {
        // The repository must exist, because its number is read without a null check. That number
        // is the schema number the knowledge service deletes under.
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        DelKnoDataParam param = new DelKnoDataParam();
        String repoNumber = repo.getRepoNumber();
        param.setSchemaNumber(repoNumber);
        param.setKnoDataIds(knoDataIds);
        return param;
    }


    /**
     * “修改数据”校验-选择性缓存
     */
    private void validateModifySelectedData(BeforeItemClickEvent evt , List<Long> dataIdList){
        //增加对于向量化正在处理中的数据控制
        if(!this.checkProcessStatus())return;

        // 1、校验选中的数据的状态，如果是处理中；则不允许修改。
        //2、开始配置互斥。
        ListSelectedRowCollection collection = ((IListView) this.getView()).getSelectedRows();
        if(!collection.isEmpty()) {
            List<Object> pkIds = new ArrayList<>(collection.size());
            collection.forEach(row -> pkIds.add(row.getPrimaryKeyValue()));
            // The returned list is treated as the keys whose lock was obtained. Its size is
            // compared with the request, and it becomes the set of rows passed to the edit form.
            List<Object> successPkIds = StructRepoUtil.batchRequireDataMutex("gai_table_repo",
                    "modify", pkIds);
            if (successPkIds.isEmpty()) {
                //校验结果
                this.getView().showTipNotification("您选择的所有数据正在被其他用户编辑中。", 3000);
            } else if (successPkIds.size() == pkIds.size()) {
                //全部互斥成功，可进行修改
                this.showBatchEditForm(successPkIds);
            } else {
                //缓存数据 -- 以防重新编辑
                this.getPageCache().put("batchedit_dataPkIds", JSON.toJSONString(successPkIds));
                String message = String.format("您选择的数据中有%s条正在被其他用户编辑，您可编辑%s条数据。是否继续？", pkIds.size() - successPkIds.size(),
                        successPkIds.size());
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CONFIRMCALLBACK_SHOW_BATCH_EDIT, this));
            }
        }
    }

    /**
     * 检查表格集合中是否有数据是在处理中的，只要有一条在处理中则提示
     * @return 返回True，表示可以修改，false表示不可以修改
     */
    private Boolean checkProcessStatus(){
        // Loads each selected row separately, one query per row, and stops at the first processing
        // row. An empty selection passes. Rows that cannot be loaded are skipped.
        Boolean pass = Boolean.TRUE;
        ListSelectedRowCollection collection = ((IListView) this.getView()).getSelectedRows();
        for(int i=0; i<collection.size(); i++){
            ListSelectedRow row = collection.get(i);
            Object pk = row.getPrimaryKeyValue();
            DynamicObject repoData = BusinessDataServiceHelper.loadSingle(pk,"gai_table_repo");
            if(repoData != null){
                String datastatus = repoData.getString("datastatus");
                if(StringUtils.equalsIgnoreCase(datastatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())){
                    this.getView().showTipNotification("向量化状态为处理中的数据不允许修改。");
                    pass = Boolean.FALSE;
                    return pass;
                }
            }

        }
        return pass;
    }

    /**
     * “删除数据”校验。
     * 主要用于如果数据处于处理中，则提示不允许删除
     */
    private boolean validateDeleteDataSelected(BeforeItemClickEvent evt,List<Long> dataIdList){
        // Returns false for an empty selection or when any loaded row is processing. Only the
        // processing case cancels the event. Rows that fail to load are left out of dataIdList, so
        // the count in the confirm text can be smaller than the selection.
        Boolean success = Boolean.TRUE;
        ListSelectedRowCollection collection = ((IListView) this.getView()).getSelectedRows();
        if(!collection.isEmpty()) {
            for(int i=0; i<collection.size(); i++){
                ListSelectedRow row = collection.get(i);
                Object pk = row.getPrimaryKeyValue();
                DynamicObject repoData = BusinessDataServiceHelper.loadSingle(pk,"gai_table_repo");
                // 需要存储KnoData，用于批量删除数据；
                if(repoData != null){
                    String datastatus = repoData.getString("datastatus");
                    Long dataId = repoData.getLong("id");
                    dataIdList.add(dataId);
                    if(StringUtils.equalsIgnoreCase(datastatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())){
                        this.getView().showTipNotification("向量化状态为处理中的数据不允许删除。");
                        evt.setCancel(Boolean.TRUE);
                        success = Boolean.FALSE;
                        break;
                    }
                }

            }
        }else{
            success = Boolean.FALSE;
        }
        return success;
    }

    /**
     * 新增数据并填充
     */
    private void showBatchAddForm(){
        // Opens the data form in a new main tab in add mode for this repository. It uses the same
        // close-callback id as editing, so closedCallBack refreshes the list either way.
        String repo = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        logger.info("维护表格知识库数据新增，知识库ID：{}",repoId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_table_repo_data");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("StructRepoID", repoId);
        showParameter.setCustomParam("model","add");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "batch_edit_data_callback"));
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshes the list when the add or edit data form closes, so changes made there appear.
        // Other action ids are ignored.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(actionId.equals("batch_edit_data_callback")){
            BillList billList= (BillList) this.getControl("billlistap");
            billList.refresh();

        }
    }

    /**
     * <pre>
     *     批量修改数据-form
     * </pre>
     */
    private void showBatchEditForm(List<Object> repoDataIds) {
        // The locked row ids travel to the data form as one JSON string in StructRepoDataIDS,
        // together with the repository id and edit mode.
        String repo = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        logger.info("维护表格知识库数据修改，知识库ID：{}",repoId);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_table_repo_data");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("model", "edit");
        showParameter.setCustomParam("StructRepoID", repoId);
        showParameter.setCustomParam("StructRepoDataIDS", JSONObject.toJSONString(repoDataIds));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "batch_edit_data_callback"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // "refresh" only rewrites the caption cache from the current definitions; the other two
        // keys open the add form or download the template.
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if(StringUtils.equalsIgnoreCase(operationKey,"adddata")){
            this.showBatchAddForm();
        }else if(StringUtils.equalsIgnoreCase(operationKey, "exporttemplate")){
            this.downImportTemplate();
        }else if(StringUtils.equalsIgnoreCase(operationKey, "refresh")){
            this.getShowColumnCache();
        }
    }

    /** 下载模板 */
    private void downImportTemplate() {
        // The template's columns follow the definition order, and their captions come from the
        // caption map. Both are re-queried here, not taken from earlier cached values.
        String str = this.getSeqFieldNameCache();
        List<String> dataFields = JSONObject.parseArray(str,String.class);
        String namesStr = this.getShowColumnCache();
        Map<String,String> nameMap = JSONObject.parseObject(namesStr, Map.class);

        // The cast needs the page to have been opened with a ListShowParameter, which must also
        // carry the "StructRepoNumber" parameter.
        ListShowParameter listShowParameter = (ListShowParameter )this.getView().getFormShowParameter();
        String repoNumber = (String)listShowParameter.getCustomParam("StructRepoNumber");
        try{
            String path = StructRepoTemplateUtil.createRepoTableDataImportTemplate(repoNumber,dataFields,nameMap);
            // The generated file path is appended to the client context path under
            // /attachment/download.do. Any error in building the template or the URL is logged and
            // rethrown as a RuntimeException.
            String downloadUrl = RequestContext.get().getClientFullContextPath() + "/attachment/download.do?path=" + path;
            this.getView().openUrl(downloadUrl);
        }catch (Exception e){
            logger.error("引出模版失败，错误信息={}",e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 增加列表过滤，只查询当前知识库数据，不查询别的数据。
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds a structrepo equality filter so that the list only loads rows of the cached
        // repository.
        super.setFilter(e);
        String repo = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        QFilter filter = new QFilter("structrepo","=",repoId);
        e.getQFilters().add(filter);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink handling so that clicking a row goes through the same
        // status check and lock flow as "modifydata", with a single row.
        args.setCancel(Boolean.TRUE);
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        Object repoDataId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        //判断数据是否处于处理中
        DynamicObject repoData = BusinessDataServiceHelper.loadSingle(repoDataId,"gai_table_repo");
        if(repoData != null){
            String datastatus = repoData.getString("datastatus");
            if(StringUtils.equalsIgnoreCase(datastatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())){
                this.getView().showTipNotification("向量化状态为处理中的数据不允许修改。");
                return;
            }
        }
        List<Object> pkDataIds = new ArrayList<>(0);
        pkDataIds.add(repoDataId);
        //开始进行互斥配置
        List<Object> successPkIds = StructRepoUtil.batchRequireDataMutex("gai_table_repo",
                "modify", pkDataIds);
        if (successPkIds.isEmpty()) {
            //校验结果
            this.getView().showTipNotification("您选择的所有数据正在被其他用户编辑中。", 3000);
        } else if (successPkIds.size() == pkDataIds.size()) {
            //全部互斥成功，可进行修改
            this.showBatchEditForm(successPkIds);
        } else {
            //缓存数据 -- 以防重新编辑
            this.getPageCache().put("batchedit_dataPkIds", JSON.toJSONString(successPkIds));
            String message = String.format("您选择的数据中有%s条正在被其他用户编辑，您可编辑%s条数据。是否继续？", pkDataIds.size() - successPkIds.size(),
                    successPkIds.size());
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRMCALLBACK_SHOW_BATCH_EDIT, this));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        this.getPageCache().put("CurOperateKey", operateKey);
    }

    /**导出之前为表格知识数据导出增加自定义模版。*/
    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        super.beforeExportFile(e);
        // Only list exports started by "exportlist" are changed. Each field's caption is
        // registered as the header both for the field and for its "_tag" companion column.
        if (e.getSource() instanceof ListView) {
            ListView listView = (ListView) e.getSource();
            String operateKey = listView.getPageCache().get("CurOperateKey");
            if (StringUtils.isNotEmpty(operateKey) &&
                    operateKey.equals("exportlist")) {
                List<StructRepoField> repoFieldList = getStructRepoFields();
                // Casting the event to ExportFileEvent requires the runtime event to be of that
                // type.
                Map<String, String> mapHeader = ((ExportFileEvent) e).getCustomHeaderMap();
                repoFieldList.forEach(field -> {
                    mapHeader.put(field.getFieldName(), field.getName());
                    mapHeader.put(field.getFieldName() + "_tag", field.getName());
                });
            }
        }
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        super.afterExportFile(e);
        // After a list export, the written file is passed with the current field definitions to
        // StructRepoDataExportUtil for further processing.
        if (e.getSource() instanceof ListView) {
            ListView listView = (ListView) e.getSource();
            String operateKey = listView.getPageCache().get("CurOperateKey");
            if (StringUtils.isNotEmpty(operateKey) &&
                    operateKey.equals("exportlist")) {
                List<StructRepoField> structRepoFieldList = this.getStructRepoFields();
                File file = e.getFile();
                StructRepoDataExportUtil.exportFields(file,structRepoFieldList);
            }
        }
    }

    //获取知识库的字段
    private List<StructRepoField> getStructRepoFields() {
        // The literal must stay equal to CURRENT_REPO_ID_CACHE; a different key would return null
        // and make Long.parseLong throw.
        String repo = getPageCache().get("curren_repo_id");
        Long repoId = Long.parseLong(repo);
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        return fields;
    }
}
