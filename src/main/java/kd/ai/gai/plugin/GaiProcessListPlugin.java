/*
 * Backs the task-flow (gai_process) list page. The update and rollback toolbar items switch one
 * stored flow between legacy and VARIABLE parameter mode, and keep the legacy string in a
 * gai_process_backup row with the same key. The import operation opens a modal dialog. When that
 * dialog closes, closedCallBack reads the uploaded files from the temp file cache and imports them
 * inside one transaction. Export writes the selected flows to a JSON temp file and opens its URL,
 * and delete removes process references first. A page-cache flag set in beforeDoOperation is read,
 * and then cleared, by the next beforeShowBill.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.process.ImportTypeEnum;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class GaiProcessListPlugin extends AbstractListPlugin
{
    private static final Log log = LogFactory.getLog(GaiProcessListPlugin.class);

    /**
     * Operation key that afterDoOperation matches to open the import dialog.
     */
    private static final String KEY_IMPORT_PROCESS = "importprocess";

    /**
     * Operation key that afterDoOperation matches to build and open the export file.
     */
    private static final String KEY_EXPORT_PROCESS = "exportprocess";
    
    // 页面内唯一标识
    private static final String PAGE_ID = "pageId";

    // 标识（其他页面需要调用当前页面方法时的标识）
    private static final String ACTION_ID = "gai_upload_file";

    /**
     * Key in the dialog's return data that holds the import type; execImport defaults to the
     * INCREMENT id when it is absent.
     */
    private static final String KEY_IMPORT_TYPE = "importtype";

    /**
     * Key in the dialog's return data that holds the list of uploaded-file maps, each read by its
     * "url" entry.
     */
    private static final String KEY_FILES = "files";

    /**
     * The flag is set only when a New operation carries this operate key.
     */
    private static final String OPERATE_KEY_NEW_OLD = "new_old";
    
    /**
     * Serves as the page-cache key, where the value is the string "true", and as the custom
     * parameter name on the opened bill, where the value is boolean true.
     */
    public static final String CACHE_KEY_NEW_OLD_FLOW = "new_old_flow";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Without this listener, itemClick would not receive the "update" and "rollback" toolbar
        // items.
        addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        // 老版任务流升级
        if("update".equals(evt.getItemKey())){
            // 选中行
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Exactly one selected row is required; zero or several rows only show a tip.
            if(selectedRows.size() != 1){
                getView().showTipNotification("请选中一行任务流执行升级");
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject originData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "gai_process");
            String flowStr = originData.getString("flow");
            // The flow is stored as a Base64 string and is decoded into a Flow so its parameter
            // mode can be read.
            Flow flow = JsonUtil.fromBase64String(flowStr);
            ParamMode paramMode = ParamMode.VARIABLE;
            // A flow whose paramMode equals the name "VARIABLE" counts as already upgraded, so
            // nothing is written.
            if(paramMode.name().equals(flow.getParamMode())){
                getView().showTipNotification("已是新版任务流， 无需升级");
                return;
            }
            // 备份原始数据
            backupFlow(originData, flowStr);
            // 更新新版数据
            updateNewFlow(originData, flow);

            getView().showSuccessNotification("升级成功");
        }

        // 老版任务流恢复
        if("rollback".equals(evt.getItemKey())){
            // 选中行
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if(selectedRows.size() != 1){
                getView().showTipNotification("请选中一行任务流执行恢复");
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject originData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "gai_process");
            String flowStr = originData.getString("flow");
            Flow flow = JsonUtil.fromBase64String(flowStr);
            ParamMode paramMode = ParamMode.VARIABLE;
            // Rollback applies only to flows currently in VARIABLE mode, which is the reverse of
            // the update check.
            if(!paramMode.name().equals(flow.getParamMode())){
                getView().showTipNotification("非新版任务流， 无需恢复");
                return;
            }
            // 获取备份数据
            DynamicObject backupData = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "gai_process_backup");
            // A null result means no backup row exists for this key, so there is nothing to
            // restore.
            if(backupData == null){
                getView().showTipNotification("无升级过程数据， 无法恢复， 请确认是否为升级任务流");
                return;
            }
            // 恢复旧版本数据
            rollbackFlow(originData, backupData);

            getView().showSuccessNotification("恢复成功");
        }
    }

    // 备份旧版本任务流
    private void backupFlow(DynamicObject originData, String flowStr){
        // The backup row reuses the process's primary key, so each process has at most one backup
        // and a repeated upgrade overwrites it.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gai_process_backup");
        DynamicObject backupData = new DynamicObject(dataEntityType);
        backupData.set("id", originData.getPkValue());
        backupData.set("billno", originData.getString("number"));
        backupData.set("flow_tag", flowStr);

        // If a row already exists with this key it is updated; on the first upgrade a new row is
        // saved.
        boolean exists = QueryServiceHelper.exists("gai_process_backup", originData.getPkValue());
        if(exists){
            SaveServiceHelper.update(new DynamicObject[]{backupData});
        }else {
            SaveServiceHelper.save(new DynamicObject[]{backupData});
        }

    }

    // 升级为新版任务流
    private void updateNewFlow(DynamicObject originData, Flow flow){
        // 处理节点入参变量
        Start start = flow.getStart();
        End end = flow.getEnd();
        List<Action> actions = flow.getActions();
        // 开始节点
        LegacyMigrationHelper.migrateNode(start);
        // 结束节点
        LegacyMigrationHelper.migrateNode(end);
        // 所有action节点
        for(Action action : actions){
            LegacyMigrationHelper.migrateNode(action);
        }

        // 修改任务流参数模式
        flow.setParamMode(ParamMode.VARIABLE.name());
        // The flow is re-encoded to Base64 to match the format that itemClick decodes.
        String flowStr = JsonUtil.toBase64String(flow);
        originData.set("flow", flowStr);
        SaveServiceHelper.update(originData);
    }

    // 回滚旧版任务流
    private void rollbackFlow(DynamicObject originData, DynamicObject backupData){
        // Restores the exact Base64 string saved by backupFlow; the backup row itself is left in
        // place.
        String flowStr = backupData.getString("flow_tag");
        originData.set("flow", flowStr);
        SaveServiceHelper.update(originData);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);
        String filedName= args.getFieldName();
        //技能id
        boolean isSkill = QueryServiceHelper.exists("gai_skill", new QFilter[]{new QFilter("skillid","=",getFocusRowPkId())});
        if(isSkill ){
            // Only the name and number links of skill rows are redirected to the view operation;
            // other links keep their default behaviour.
            if(filedName.equals("name") || filedName.equals("number")){
                //取消默认链接跳转
                args.setCancel(true);
                //执行查看方法
                this.getView().invokeOperation("view");

            }
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        Object source = args.getSource();
        FormOperate formOperate = (FormOperate)source;
        String operateKey = formOperate.getOperateKey();
        // 分支1：删除任务流时，同步删除关联引用
        if(source instanceof Delete){
            // Reads the keys of the rows checked in billlistap so their references are removed
            // before the delete proceeds.
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] processIdArr = selectedRows.getPrimaryKeyValues();
            ProcessService.deleteProcessRefOperation(processIdArr);
        }
        // 新老任务流对接
        else if (source instanceof New && operateKey.equals(OPERATE_KEY_NEW_OLD)) {
            // The flag goes into the page cache because the bill form is opened later, in
            // beforeShowBill.
            getView().getPageCache().put(CACHE_KEY_NEW_OLD_FLOW, "true");
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 新老任务流对接
        String newOldFlow = getView().getPageCache().get(CACHE_KEY_NEW_OLD_FLOW);
        // The flag is removed after it is copied, so bills opened later from this list do not
        // receive the custom parameter.
        if (StringUtils.isNotEmpty(newOldFlow)) {
            e.getParameter().setCustomParam(CACHE_KEY_NEW_OLD_FLOW, true);
            getView().getPageCache().remove(CACHE_KEY_NEW_OLD_FLOW);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only the import dialog's callback is handled; null return data means there is nothing to
        // import.
        if (ACTION_ID.equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) {
                return;
            }

            // Any exception that escapes execImport marks the transaction for rollback, is logged
            // and is rethrown, so rows imported from earlier files are undone too. IOExceptions
            // are caught per file inside execImport and never reach this handler.
            try (TXHandle txHandle = TX.required("gai_process_import")) {
                try {
                    execImport(returnData);
                } catch (Throwable ex) {
                    txHandle.markRollback();
                    log.error("gai_process_import exception:{}", ex.getMessage(), ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * 触发导入操作
     */
    private void execImport(Map<String, Object> returnData) {
        // The type is compared to the INCREMENT id ignoring case, so "INCREMENT" and "increment"
        // give the same increment flag.
        String importType = (String) returnData.getOrDefault(KEY_IMPORT_TYPE, ImportTypeEnum.INCREMENT.getId());
        boolean increment = StringUtils.equalsIgnoreCase(importType, ImportTypeEnum.INCREMENT.getId());
        log.info("importType:{} userName:{}", importType, RequestContext.get().getUserName());
        int successCount = 0;
        int ingoreCount = 0;
        // 导入时指定的组织
        long createOrg = RequestContext.get().getOrgId();
        String createOrgCache = getView().getPageCache().get("createOrg");
        if (StringUtils.isNotEmpty(createOrgCache)) {
            createOrg = Long.parseLong(createOrgCache);
        }
        List<Map<String, Object>> uploadFiles = (List<Map<String, Object>>) returnData.get(KEY_FILES);
        // A null or empty file list produces no notification and no refresh.
        if (Objects.nonNull(uploadFiles) && !uploadFiles.isEmpty()) {
            for (int i = 0; i < uploadFiles.size(); i++) {
                Map<String, Object> uploadFile = uploadFiles.get(i);
                String url = (String) uploadFile.get("url");
                InputStream inputStream =
                        CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                String content = null;
                try {
                    content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                    Map<String, Integer> importResultMap =
                            ProcessService.importProcessWithResult(content, importType, increment, createOrg);
                    // Counts are added up across files, and a missing key counts as 0. For
                    // example, {successCount:3, ingoreCount:1} followed by {successCount:2} gives
                    // 5 successes and 1 ignored.
                    successCount += importResultMap.getOrDefault("successCount", 0);
                    ingoreCount += importResultMap.getOrDefault("ingoreCount", 0);
                } catch (IOException e) {
                    // A read failure is only logged; the loop moves on to the next file and that
                    // file adds nothing to either count.
                    log.error("上传文件失败:{}", e.getMessage(), e);
                } finally {
                    // The stream is closed in finally, so each file's stream is released whether
                    // reading succeeds or fails.
                    IOUtils.closeQuietly(inputStream);
                }
            }
            // Any ignored row turns the result into a tip rather than a success notification. Both
            // use the same two-placeholder text, so 5 and 1 fill it as 5 imported and 1 ignored.
            if (ingoreCount > 0) {
                String message = ResManager.loadKDString("成功导入%s条，忽略%s条", "GaiProcessListPlugin_1", "ai-gai-plugin");
                getView().showTipNotification(String.format(message, successCount, ingoreCount));
            } else {
                String message = ResManager.loadKDString("成功导入%s条，忽略%s条", "GaiProcessListPlugin_1", "ai-gai-plugin");
                getView().showSuccessNotification(String.format(message, successCount, ingoreCount));
            }
            // Refreshes the list so the imported flows appear.
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, KEY_IMPORT_PROCESS)) {
            RequestContext rc = RequestContext.get();
            // The import dialog opens only if the current user has the given permission item on
            // gai_process in the gai app.
            boolean hasPermmission = PermissionServiceHelper.checkPermission(rc.getCurrUserId(), "gai", "gai_process", "4730fc9f000003ae");
            // 有引入权限
            if(hasPermmission){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(GaiFormIdEnum.GAI_PROCESS_IMPORT_DLG.getId());
                // Passes this list's page id to the dialog under PAGE_ID.
                showParameter.setCustomParam(PAGE_ID, getView().getPageId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The callback names this class and ACTION_ID, so closing the dialog calls
                // closedCallBack on this plugin.
                showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ID));
                getView().showForm(showParameter);
            }else{ // 无引入权限
                String message = ResManager.loadKDString("无“任务流”的“引入”权限，请联系管理员。", "GaiProcessListPlugin_0", "ai-gai-plugin");
                getView().showErrorNotification(message);
            }
        }
        // 任务流导出
        else if(StringUtils.equals(operateKey, KEY_EXPORT_PROCESS)){
            // 获取勾选行
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] processIdArr = selectedRows.getPrimaryKeyValues();

            // 获取任务流导出信息
            JSONArray processJa = ProcessService.assemblyExportProcess(processIdArr);

            // The file name carries a 14-digit yyyyMMddHHmmss timestamp, and the content is the
            // JSON array built for the selected keys.
            Map<String, Object> tempFileMap = FileService.uploadStringToCacheFile("process_export_" + DateFormatUtils.format(KDDateUtils.now(), "yyyyMMddHHmmss") + ".json", processJa.toJSONString());
            Object url = tempFileMap.get("url");
            log.info("export url : {}", url);
            // 生成json文件，返回文件地址：openUrl
            getView().openUrl((String) url);
        }
    }


}
