/*
 * Imports records of a knowledge repository's source business object from the repository's entity
 * list. An import operation opens either a lookup list of that business object or a custom query
 * form. Both report back under the same close-callback id, and closedCallBack tells them apart by
 * the type of the returned data. The selected primary keys or the filter string are parked in the
 * page cache and a confirmation box is shown; on Yes they are read back, removed from the cache
 * and passed as parameters to a real-time background job. When the job's progress form closes, its
 * result is reported to the user. Each step reads the repository id from the CURRENT_REPO_ID_CACHE
 * page-cache entry and needs it to hold a parseable long.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.StringUtils;

/**
 * 知识库实体中“导入”按钮插件
 *
 */
public class GaiTableRepoDataImportEntityListPlugin extends AbstractListPlugin {
    //region .以下为常量定义
    private final static String CURRENT_REPO_ID_CACHE = "curren_repo_id";//<Cache>当前知识库
    /**
     * Callback id of the confirmation box for a filter-based import; confirmCallBack matches it
     * case-insensitively.
     */
    private final static String CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT = "confirm_callback_batchImportFromBizObject";
    /**
     * Callback id of the confirmation box for an import of selected primary keys.
     */
    private final static String CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT_PKIDS = "confirm_callback_batchImportFromBizObject_pkIds";
    /**
     * Close-callback id used by both the lookup list and the custom query form, so closedCallBack
     * must branch on the type of the returned data.
     */
    private final static String CLOSECALLBACK_IMPORT_SELECT_BIZOBJECTDATA = "CloseCallBack_ImportSelectBizObjectData";
    /**
     * Close-callback id of the background job's progress form; closing it leads to the result
     * message.
     */
    private final static String CLOSECALLBACK_IMPORT_TASK_BIZOBJECTDATA = "CloseCallBack_Import_Task_BizObjectData";
    //endregion

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String strRepoId = (String) this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        // Long.parseLong throws if the cache entry is missing or not numeric, so the repository id
        // must be cached before data binding.
        Long repoId = Long.parseLong(strRepoId);
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        // Without a source business object there is nothing to import from, so both import buttons
        // are hidden.
        if (StringUtils.isEmpty(repo.getSourceBizObjectNumber())){
            getView().setVisible(Boolean.FALSE,new String[]{"bar_importentitydata","bar_schimport"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (opKey.equals("importbyf7")) {//导入业务对象数据
            //弹出业务对象F7界面
            showImportBizObjectForm();
        }
        if(opKey.equals("importbyfilter")){//根据查询条件导入
            //弹出自定义查询界面
            showImportBizObjectByCustom();
        }
        //刷新当前界面
        if(opKey.equals("embeding")){
            getView().invokeOperation("refresh");
        }
		//SCH导入
		if(opKey.equals("schimport")){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("gai_schimport");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The repository id is passed on from this view's own StructRepoID custom parameter
			// rather than from the page cache.
			showParameter.setCustomParam("StructRepoID",
					getView().getFormShowParameter().getCustomParam("StructRepoID"));
			getView().showForm(showParameter);
		}
    }

    /**
     * Opens the source business object's list as a modal lookup, so the user's row selection comes
     * back to closedCallBack as a ListSelectedRowCollection.
     */
    private void showImportBizObjectForm() {
        String strRepoId = (String) this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(strRepoId);
        //当前知识库
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(repo.getSourceBizObjectNumber())) {
            getView().showTipNotification("当前知识库未设置来源业务对象，不支持导入。");
            return;
        }
        String bizObjectEntityNumber = repo.getSourceBizObjectNumber();
        String bizObjectEntityName = repo.getSourceBizObjectName().getLocaleValue();
        // The lookup shows the entity's records (setBillFormId) inside the F7 list form configured
        // for that entity.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(bizObjectEntityNumber);

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCaption(String.format("导入业务数据【%s】", bizObjectEntityName));
        listShowParameter.setLookUp(true);
        listShowParameter.setBillFormId(bizObjectEntityNumber);
        listShowParameter.setFormId(formConfig.getF7ListFormId());
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");//580
        inlineStyleCss.setWidth("960");//960
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);

        //设置回调函数
        listShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_IMPORT_SELECT_BIZOBJECTDATA));
        getView().showForm(listShowParameter);
    }

    /**
     * Opens the gai_repo_import_entity query form with the entity number, its localized name and
     * the createOrg page-cache value; closedCallBack reads FilterStringList and MaxCount from the
     * Map it returns.
     */
    private void showImportBizObjectByCustom() {
        String strRepoId = (String) this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(strRepoId);
        //当前知识库
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(repo.getSourceBizObjectNumber())) {
            getView().showTipNotification("当前知识库未设置来源业务对象，不支持导入。");
            return;
        }
        String bizObjectEntityNumber = repo.getSourceBizObjectNumber();
        String bizObjectEntityName = repo.getSourceBizObjectName().getLocaleValue();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("gai_repo_import_entity");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("entityNumber", bizObjectEntityNumber);
        formShowParameter.setCustomParam("entityName", bizObjectEntityName);
        formShowParameter.setCustomParam("org", getPageCache().get("createOrg"));
        //设置回调函数
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_IMPORT_SELECT_BIZOBJECTDATA));
        getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes result starts an import; any other result leaves the cached filter or batch
        // entries in the page cache.
        if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(callBackId, CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT)){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {//是
                importBizObjectDataByFilter();
            }
        }else if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(callBackId,CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT_PKIDS)){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {//是
                importBizObjectDataByPkIds();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(CLOSECALLBACK_IMPORT_SELECT_BIZOBJECTDATA)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // A lookup list returns selected rows; any other value is cast to a Map, and a Map
            // without FilterStringList is ignored.
            if (returnData instanceof ListSelectedRowCollection) {
                Map<String, Object> mapReturn = returnSelectedRows((ListSelectedRowCollection) returnData);
                showConfirmImportPkIds(mapReturn);
            } else {
                Map<String, Object> mapReturn = (Map<String, Object>) returnData;
                if (mapReturn.containsKey("FilterStringList")) {
                    showConfirmImportFilter(mapReturn);
                }
            }
        }
        //导入知识数据 后台任务 返回结果
        if(actionId.equals(CLOSECALLBACK_IMPORT_TASK_BIZOBJECTDATA)){
            // The list is refreshed whenever the progress form closes, even when no result data
            // comes back.
            getView().invokeOperation("refresh");
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            Map<String,String> mapReturnData = (Map<String,String>) returnData;
            if(mapReturnData.containsKey("taskinfo")) {
                String str = mapReturnData.get("taskinfo");
                // The task info arrives as JSON under "taskinfo"; an empty value shows no message
                // at all.
                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(str)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(str, TaskInfo.class);
                    showImportBizObjectTaskResult(taskInfo);
                }
            }
        }
    }


    /**
     * Caches every entry of the batch map as a string, because the confirm callback runs in a
     * separate event and rebuilds the job parameters from the cache. For 25000 selected rows,
     * batchKey1 to batchKey3, batchKeys and selectedCount are cached. With zero rows only a
     * message appears and nothing is cached.
     */
    private void showConfirmImportPkIds(Map<String, Object> mapReturn) {
        int selectedCount = Integer.parseInt(mapReturn.get("selectedCount").toString());
        if (selectedCount > 0) {
            for (Map.Entry<String, Object> entry : mapReturn.entrySet()) {
                getPageCache().put(entry.getKey(), entry.getValue().toString());
            }
            this.getView().showConfirm(String.format("您共选择了%s条数据，是否确认导入？", selectedCount), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT_PKIDS));
        } else {
            this.getView().showMessage("您没有选择数据，无需导入。");
        }
    }


    private void showConfirmImportFilter(Map<String, Object> mapReturn) {
        String bizObjectfilterListString = mapReturn.get("FilterStringList").toString();
        int maxCount = Integer.parseInt(mapReturn.get("MaxCount").toString());
        if (maxCount > 0) {
            // Only the filter string is cached; MaxCount serves just for the prompt text and for
            // refusing an empty result.
            this.getPageCache().put("CacheKey_FilterStringList", bizObjectfilterListString);
            this.getView().showConfirm(String.format("查询到%s条数据，是否确认导入？", maxCount), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT));
        } else {
            this.getView().showMessage("根据你设置的查询条件，查询到0条数据，无需导入。");
        }
    }

    /**
     * Reads the counts and flags from the task's data JSON. Missing counts default to 0, and
     * success requires the entry to equal the string "true", so a missing flag counts as failure.
     */
    private void showImportBizObjectTaskResult(TaskInfo taskInfo) {
        Map<String, Object> data = (Map) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        boolean bSuccess = data.getOrDefault("success", "false").equals("true");
        int dealCount = Integer.parseInt(data.getOrDefault("dealCount", "0").toString());
        int count = Integer.parseInt(data.getOrDefault("count", "0").toString());
        String error = data.getOrDefault("error", "").toString();
        if (bSuccess) {
            this.getView().showMessage(String.format("导入完成。共%s条记录，导入%s条记录。", count, dealCount));
        } else {
            // The error entry forms the main message; the trace id and the task's failure reason
            // go into the detail text.
            this.getView().showErrMessage(String.format("导入失败。\n%s", error), String.format("失败详细信息:\ntraceId:%s\n%s", taskInfo.getTraceId(), taskInfo.getFailureReason()));
        }
    }

    private void importBizObjectDataByFilter() {
        // The filter is read and then removed at once, so the cache does not keep it after the job
        // has been created.
        String bizObjectFilterString = this.getPageCache().get(("CacheKey_FilterStringList"));
        this.getPageCache().remove(("CacheKey_FilterStringList"));
        //启动导入业务对象数据任务
        Map<String, Object> params = new HashMap<>(2);
        params.put("bizObjectFilterString", bizObjectFilterString);
        //创建后台任务
        createImportTaskJob(params);
    }

    /**
     * 返回选中的数据的ID ,按10000规则分
     *
     * @param selectedRows 选中的行
     */
    private Map<String, Object> returnSelectedRows(ListSelectedRowCollection selectedRows) {
        // Joins the primary keys with commas into batches of at most 10000 ids. For 25000 rows: at
        // i=9999 the test (i+1)%10000==0 closes batchKey1 with rows 1 to 10000; at i=19999 it
        // closes batchKey2. The remaining 5000 ids become batchKey3, and batchKeys reads
        // "batchKey1,batchKey2,batchKey3".
        Map<String, Object> mapReturnData = new HashMap<>(2);
        StringBuilder sbBatchKeys = new StringBuilder();
        StringBuilder sbPkIds = new StringBuilder();
        int batchCount = 10000;
        int allCount = selectedRows.size();
        int j = 1;
        for (int i = 0; i < allCount; i++) {
            ListSelectedRow row = selectedRows.get(i);
            sbPkIds.append(row.getPrimaryKeyValue());
            sbPkIds.append(",");
            if ((i + 1) % batchCount == 0) {
                String batchKey = "batchKey" + j;
                sbBatchKeys.append(batchKey);
                sbBatchKeys.append(",");
                // Drops the trailing comma before the batch is stored; the builder is then
                // replaced for the next batch.
                sbPkIds.deleteCharAt(sbPkIds.length() - 1);
                mapReturnData.put(batchKey, sbPkIds.toString());
                j++;
                sbPkIds = new StringBuilder();
            }
        }
        // Leftover ids that fill less than a full batch form the last batch. With exactly 20000
        // rows the builder is empty here, so no third key is made.
        if (sbPkIds.length() > 0) {
            String batchKey = "batchKey" + j;
            sbBatchKeys.append(batchKey);
            sbBatchKeys.append(",");
            sbPkIds.deleteCharAt(sbPkIds.length() - 1);
            mapReturnData.put(batchKey, sbPkIds.toString());
        }
        // An empty selection makes no batch, so no batchKeys entry is put and only selectedCount
        // (0) is returned.
        if (sbBatchKeys.length() > 0) {
            sbBatchKeys.deleteCharAt(sbBatchKeys.length() - 1);
            mapReturnData.put("batchKeys", sbBatchKeys.toString());
        }
        mapReturnData.put("selectedCount", selectedRows.size());
        return mapReturnData;
    }

    /**
     * Rebuilds the job parameters from the cache: the batchKeys list, selectedCount and each
     * batch's id string, removing each batch entry as it is read. The split needs batchKeys to be
     * cached, which showConfirmImportPkIds does only when at least one row was selected.
     */
    private void importBizObjectDataByPkIds() {
        Map<String, Object> params = new HashMap<>(3);
        String batchKeysCache = getPageCache().get("batchKeys");
        String[] batchKeys = batchKeysCache.split(",");
        getPageCache().remove("batchKeys");
        params.put("batchKeys", batchKeysCache);
        params.put("selectedCount", this.getPageCache().get("selectedCount"));
        for (int i = 0; i < batchKeys.length; i++) {
            String batchKey = batchKeys[i];
            params.put(batchKey, this.getPageCache().get(batchKey));
            getPageCache().remove(batchKey);
        }
        //创建后台任务
        createImportTaskJob(params);
    }

    //创建导入数据后台作业
    private void createImportTaskJob(Map<String, Object> params) {
        String strRepoId = (String) this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(strRepoId);
        // The repository is queried again only to put its source object's localized name into the
        // task caption.
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        //后台任务界面标题
        String taskName = String.format("[批量导入]表格知识数据-%s", repo.getSourceBizObjectName().getLocaleValue());

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("gai");
        // A REALTIME job with a fresh random UUID; the named task class runs the import and
        // receives params.
        jobInfo.setJobType(JobType.REALTIME);
        //标题文本
        jobInfo.setName(taskName);
        //任务ID
        jobInfo.setId(UUID.randomUUID().toString());
        //任务类路径
        jobInfo.setTaskClassname("kd.ai.gai.core.repo.exp.ImportTableRepoDataTask");

        // The job runs as the current request's user and organization, in its language.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(RequestContext.get().getLang());
        //传入当前知识库ID
        params.put("StructRepoID", repoId);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_IMPORT_TASK_BIZOBJECTDATA);
        //弹出作业进度界面
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(taskName);
        // The user may send the job to the background or stop it; closing the progress form fires
        // the close callback, which lands in the task-result branch of closedCallBack.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setParentPageId(getView().getPageId());
        jobFormInfo.setClickClassName("kd.ai.gai.core.repo.exp.ImportTableRepoDataTaskClick");
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, getView());
    }
}
