/*
 * Form plugin behind the knowledge-repository record: it checks and saves the repo header with its
 * doc_manage entry rows, moves newly uploaded temporary files into the file service, starts a
 * chunking task, and opens the upload and chunk-view dialogs. It also deletes a document row
 * together with its chunks, vector entries and optional full-text entries. Files arrive through
 * the newfile dialog, whose close callback appends entry rows. The save and handle buttons
 * validate and persist in beforeItemClick, and handle then dispatches the task in itemClick.
 * Deleting a stored document goes through a Yes/No confirm whose callback runs delDocInfo and then
 * updateRepoStatus. The file_status letters on each row drive which branch every handler takes.
 */
package kd.ai.gai.plugin.repo;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class GaiRepoInfoPlugin extends AbstractFormPlugin implements ItemClickListener {


    /**
     * Operation keys of Donothing operations, matched in beforeDoOperation.
     */
    private final static String op_newfile = "newfile";
    private final static String op_viewentry = "viewentry";
    private final static String op_delentry = "delentry";
    /**
     * Custom-parameter key that passes this view's page id to the dialogs it opens.
     */
    private final static String PAGE_ID = "pageId";
    /**
     * Close-callback action id given to the upload dialog; closedCallBack only processes returns
     * carrying this id.
     */
    private final static String ACTION_ID = "gai_upload_file";
    private static final String toolbar = "tbmain";
    private static final String bar_save = "bar_save";
    private static final String bar_handle = "bar_handle";
    private static Log LOGGER = LogFactory.getLog(GaiRepoInfoPlugin.class);

    /**
     * Without this listener on tbmain, neither beforeItemClick nor itemClick receives the save and
     * handle clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar tbmain = this.getView().getControl(toolbar);
        tbmain.addItemClickListener(this);
    }

    /**
     * Runs on each data bind: refills the embedding-model combo, overwrites useorg with the
     * current request's org, and re-enables save and handle when the header status is "D".
     */
    @Override
    public void afterBindData(EventObject e) {
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createEmbeddingComboItem();
        ComboEdit indexMethod = this.getView().getControl("index_method");
        indexMethod.setComboItems(comboItems);
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("useorg", orgId);

        String repoStatus = (String) this.getModel().getValue("status");
        if ("D".equals(repoStatus)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{bar_handle, bar_save});
        }
    }

    /**
     * Rejects an index_method value that is not in the AICC instance list. updateView restores the
     * old display, and the cancel keeps the model value unchanged before the configuration hint is
     * shown.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        if ("index_method".equals(fieldName)) {
            String language_model = (String) e.getValue();
            List<String> instanceList = AiccService.getAiccInstanceList();
            if (!instanceList.contains(language_model)) {
                this.getView().updateView(fieldName);
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("未配置语言模型，请进入【Agent平台】-【配置中心】-【模型服务】列表中配置模型API参数。", "GaiRepoInfoPlugin_3", "ai-gai-plugin", new Object[0]), MessageBoxOptions.OK);
            }
        }
    }

    /**
     * Shared pre-click step for save and handle: validate, reject non-json rows for
     * code-generation repos, push temporary files to the file service, assign id, number and
     * status to a record not yet in the database, then save. Cancelling here also stops the
     * itemClick step for the same click.
     */
    @Override

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String item = evt.getItemKey();
        switch (item) {
            case bar_save:
            case bar_handle:
                DynamicObject entity = this.getModel().getDataEntity(true);
                // checkFailed shows its own tip, so this only cancels. For handle, that also means
                // no task is dispatched.
                boolean failed = checkFailed(entity);
                if (failed) {
                    evt.setCancel(true);
                    return;
                }
                String repoType = entity.getString("type");
                boolean codeGen = "kd_code_gen".equals(repoType);
                DynamicObjectCollection files = this.getModel().getEntryEntity("doc_manage");
                if (Objects.nonNull(files) && files.size() > 0) {
                    //Temporary file processing The file on the server is returned and saved
                    for (DynamicObject f : files) {
                        String fileType = f.getString("file_type");
                        boolean noJson = !"json".equals(fileType);
                        // The whole check loop finishes before any file is moved, so one non-json
                        // row in a kd_code_gen repo aborts the save with nothing uploaded.
                        if (codeGen && noJson) {
                            this.getView().showTipNotification(ResManager.loadKDString("保存失败，知识库-代码生成类型，文档类型有误，请上传Json类型。", "GaiRepoInfoPlugin_4", "ai-gai-plugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                    // One id is generated per row so that index i maps to row i. Example: three
                    // rows where only row 1 is "E" gives pkIds of length 3, and row 1 uses
                    // pkIds[1] as the attachment key; the other two ids go unused.
                    long[] pkIds = ORM.create().genLongIds("gai_repo_info", files.size());
                    for (int i = 0; i < files.size(); i++) {
                        DynamicObject f = files.get(i);
                        // Only "E" rows still hold a temporary path. Switching them to "A" after
                        // the move keeps a later save from uploading the same file again.
                        if ("E".equals(f.getString("file_status"))) {
                            String tmpUrl = f.getString("file_tmp_path");
                            String fileName = f.getString("file_name");
                            long pkId = pkIds[i];
                            String filePath = AttachmentServiceHelper.saveTempToFileService(tmpUrl, "gai", "gai_repo_info", pkId, fileName);
                            this.getModel().setValue("file_path", filePath, i);
                            this.getModel().setValue("file_status", "A", i);
                        }
                    }
                    // The total counts every row whatever its status.
                    entity.set("file_total", files.size());
                }
                Object pkValue = entity.getPkValue();
                boolean exists = QueryServiceHelper.exists("gai_repo_info", pkValue);
                // A record missing from the database gets a fresh id, status "A" and a code-rule
                // number. These are set on the entity, not through setValue, so they reach the
                // save without a field-by-field view update.
                if (!exists) {
                    pkValue = DB.genLongId("gai_repo_info");
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
                    // The code rule and number are computed against a blank gai_repo_info object,
                    // not the form data, and the result replaces any number already entered.
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entity.getDataEntityType().getName(), dynamicObject, null);
                    String number = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
                    entity.set("id", pkValue);
                    entity.set("status", "A");
                    entity.set("number", number);
                }
                SaveServiceHelper.save(new DynamicObject[]{entity});
                break;
            default:
                break;
        }
    }

    /**
     * Handles only the handle button. beforeItemClick has already saved the record by this point,
     * so the primary key cast to long refers to a stored row.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        switch (item) {
            case bar_handle:
                DynamicObject entity = this.getModel().getDataEntity(true);
                long pkValue = (long) entity.getPkValue();
                boolean enableFT = entity.getBoolean("isfulltext");
                // The full-text index is initialised before dispatch so the task can write to it
                // when isfulltext is on.
                if (enableFT) {
                    RepoFulltextService.getInstance().initRepoIndex();
                }
                //创建分块任务
                boolean addStatus = RepoDispatchService.dispatchTask(pkValue);
                // Only a successful dispatch moves the header to "B" and saves again. On failure
                // it is only logged and the status stays as it was.
                if (addStatus) {
                    this.getModel().setValue("id", pkValue);
                    this.getModel().setValue("status", "B");
                    entity = this.getModel().getDataEntity(true);
                    SaveServiceHelper.save(new DynamicObject[]{entity});
                    LOGGER.info("【Agent 平台-知识库】创建分块任务成功");
                } else {
                    LOGGER.info("【Agent 平台-知识库】创建分块任务失败");
                }
                // Pointing the cached show parameter at this pk in EDIT state makes later
                // refreshes reopen the saved record instead of a new blank one.
                BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
                billShowParameter.setPkId(pkValue);
                billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                this.getView().cacheFormShowParameter();
                break;
            default:
                break;
        }
    }

    /**
     * Only Donothing operations are routed here; any other operation passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operate = donothing.getOperateKey();
            switch (operate) {
                case op_newfile:
                    // Modal upload dialog that receives the page id and repo type. The close
                    // callback sends its returned file list to closedCallBack under ACTION_ID.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("gai_repo_upload_files");
                    showParameter.setCustomParam(PAGE_ID, this.getView().getPageId());
                    showParameter.setCustomParam("type", this.getModel().getValue("type"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ID));
                    this.getView().showForm(showParameter);
                    break;
                case op_viewentry:
                    // isRunning cancels the operation itself when the current row is "F" or "B".
                    if (isRunning(args)) {
                        break;
                    }
                    Object repoId = this.getModel().getDataEntity(true).getPkValue();
                    // The chunk viewer receives the repo pk and the pk of the currently selected
                    // entry row.
                    int index = this.getModel().getEntryCurrentRowIndex("doc_manage");
                    DynamicObject entity = this.getModel().getEntryRowEntity("doc_manage", index);
                    Object currnFileId = entity.getPkValue();
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("gai_repo_show_chunk");
                    parameter.setCustomParam(PAGE_ID, this.getView().getPageId());
                    parameter.setCustomParam("showRepoId", repoId);
                    parameter.setCustomParam("showFileId", currnFileId);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(parameter);
                    break;
                case op_delentry:
                    index = this.getModel().getEntryCurrentRowIndex("doc_manage");
                    entity = this.getModel().getEntryRowEntity("doc_manage", index);
                    String fileStatus = entity.getString("file_status");
                    // An "E" row has only a temporary file and no stored chunks, so it is removed
                    // at once without a confirmation and without any database call.
                    if ("E".equals(fileStatus)) {
                        //删除临时文件
                        String fileTmpUrl = entity.getString("file_tmp_path");
                        CacheFactory.getCommonCacheFactory().getTempFileCache().remove(fileTmpUrl);
                        //删除列表中的实体记录
                        this.getModel().deleteEntryRow("doc_manage", index);
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GaiRepoInfoPlugin_11", "ai-gai-plugin", new Object[0]));
                        break;
                    }
                    if (isRunning(args)) {
                        break;
                    }
                    // Any other status needs a Yes/No confirmation; the callback id is matched in
                    // confirmCallBack.
                    this.getView().showConfirm(ResManager.loadKDString("文档数据将会被清理，是否删除?", "GaiRepoInfoPlugin_0", "ai-gai-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delDocCallBack"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes the selected document row and its stored data. A plain break leaves only the switch
     * and carries on to file and row deletion, while break deleteDoc jumps past that deletion to
     * the file-total refresh.
     */
    private void delDocInfo() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("doc_manage");
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("doc_manage", rowIndex);

        long repoId = (long) entity.getPkValue();
        long fileId = (long) rowEntity.getPkValue();
        String path = rowEntity.getString("file_path");
        String fileStatus = rowEntity.getString("file_status");
        String indexMethod = entity.getString("index_method");
        String metricType = entity.getString("metric_type");
        VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);

        boolean isfulltext = entity.getBoolean("isfulltext");
        LLM llm = LLM.parse(indexMethod);
        // leaving this block skips the file deletion but still refreshes the file total
        deleteDoc:
        try {
            // "A" and "D" rows skip chunk cleanup and go straight to deleting the stored file and
            // the row.
            switch (fileStatus) {
                case "D":
                case "A":
                    break;
                // "E" is fully handled inside this case: the temporary cache entry and the model
                // row are removed, and the file-service and SQL deletes below are skipped.
                case "E":
                    TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    String tmpPath = (String) this.getModel().getValue("file_tmp_path");
                    tempFile.remove(tmpPath);
                    this.getModel().deleteEntryRow("doc_manage", rowIndex);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GaiRepoInfoPlugin_7", "ai-gai-plugin", new Object[0]));
                    break deleteDoc;
                case "H":
                case "C":
                case "G":
                    // Chunk ids of this file are read from gai_text_chunk. The same ids are used
                    // to delete the matching vector entries.
                    DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("fileid", "=", fileId)});
                    if (dids != null) {
                        List<Long> ids = dids.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                        // A file with no chunks skips the full-text and vector cleanup but still
                        // has its stored file and row deleted.
                        if (ids.isEmpty()) {
                            break;
                        }
                        //清理es数据
                        if (isfulltext) {
                            // Full-text entries are deleted by repo id plus this single file id.
                            RepoFulltextDeleteParam deleteParam = new RepoFulltextDeleteParam(repoId, new Long[]{fileId});
                            long fulltextDel = RepoFulltextService.getInstance().deleteByQuery(deleteParam);
                            LOGGER.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},fileId:{}", fulltextDel, repoId, fileId);
                        }
                        LOGGER.info("【知识库】删除-向量数据 repoId:{},fileId:{},ids:{}", repoId, fileId, JsonUtil.toJson(ids));
                        boolean milvusDel;
                        // The vector store is chosen by the enableVDB switch, and both paths are
                        // keyed by the embedding model and metric type stored on the header.
                        if (MilvusService.enableVDB()) {
                            milvusDel = VDBServiceManager.getStore(llm, vectorMetricType).delByIdList(ids);
                        } else {
                            milvusDel = MilvusService.getExecutor(llm, vectorMetricType).delByIdList(ids);
                        }
                        // Chunk rows are deleted only after their vectors are removed. A failed
                        // vector delete throws, the catch below handles it, and the stored file
                        // and entry row stay in place.
                        if (milvusDel) {
                            LOGGER.info("【知识库】删除-文件 repoId:{},fileId:{}", repoId, fileId);
                            DeleteServiceHelper.delete("gai_text_chunk", new QFilter[]{new QFilter("fileid", "=", fileId)});
                        } else {
                            throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_DEL_ERR, ResManager.loadKDString("文件-向量值删除失败，检查向量库服务", "GaiRepoInfoPlugin_5", "ai-gai-plugin", new Object[0])), new Object[0]);
                        }
                        break;
                    }
                    break;
                // A running task blocks deletion; nothing is removed.
                case "F":
                case "B":
                    this.getView().showTipNotification(ResManager.loadKDString("【知识库】任务运行中，请完成后再操作。", "GaiRepoInfoPlugin_8", "ai-gai-plugin", new Object[0]));
                    break deleteDoc;
                default:
                    break deleteDoc;
            }
            // The order is stored attachment, then the entry row in the aidb database via direct
            // SQL, then the row in the form model, so both the database and the screen lose the
            // row.
            FileServiceFactory.getAttachmentFileService().delete(path);
            DB.update(DBRoute.of("aidb"), "delete t_gai_repo_doc_manage  where fentryid=?", new Object[]{fileId});
            this.getModel().deleteEntryRow("doc_manage", rowIndex);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GaiRepoInfoPlugin_6", "ai-gai-plugin", new Object[0]));
        } catch (Exception e) {
            LOGGER.error(String.format("【知识库】文档删除异常 msg:%s", e.getMessage()), e);
            this.getModel().setValue("file_status", "H");
            entity.set("file_status", "H");
            SaveServiceHelper.update(entity);
            this.getView().showTipNotification(ResManager.loadKDString("【知识库】档删除异常，请重新操作。", "GaiRepoInfoPlugin_9", "ai-gai-plugin", new Object[0]));
        }

        // The total is recomputed from the entity's current rows after every outcome. Example:
        // four rows with one deleted gives 3; with a failed delete it stays 4.
        DynamicObjectCollection files = entity.getDynamicObjectCollection("doc_manage");
        int fileSize = files != null ? files.size() : 0;
        this.getModel().setValue("file_total", fileSize);
        entity.set("file_total", fileSize);
        this.getView().updateView("doc_manage");
    }

    /**
     * Runs the delete only when the answer to the delDocCallBack confirm is Yes; any other answer
     * changes nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("delDocCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            delDocInfo();
            updateRepoStatus();
        }
    }

    /**
     * Marks the repo "C" once no entry row is left with a status other than "C". Example: rows C,C
     * match nothing and the header becomes "C"; rows C,G match, so the header is left as it is.
     */
    private void updateRepoStatus() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        Object repoId = entity.getPkValue();
        boolean noSuccess = QueryServiceHelper.exists(
                "gai_repo_info",
                new QFilter[]{
                        new QFilter("id", "=", repoId)
                                .and(String.format("%s.%s", "doc_manage", "file_status"), "!=", "C")});

        if (!noSuccess) {
            //更新至已完成
            this.getModel().setValue("status", "C");
            entity = this.getModel().getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[]{entity});
            SaveServiceHelper.update(entity);
        }
    }

    /**
     * Shared guard for the view and delete operations. For an "F" or "B" row it cancels the
     * operation, shows a tip and returns true, so the caller stops.
     */
    private boolean isRunning(BeforeDoOperationEventArgs args) {
        int index = this.getModel().getEntryCurrentRowIndex("doc_manage");
        DynamicObject entity = this.getModel().getEntryRowEntity("doc_manage", index);
        String repoStatus = entity.getString("file_status");
        switch (repoStatus) {
            case "F":
            case "B":
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("【知识库】当前文件任务运行中，请完成后再操作。", "GaiRepoInfoPlugin_10", "ai-gai-plugin", new Object[0]));
                return true;
            default:
                return false;
        }
    }


    /**
     * Turns the upload dialog's returned list of maps into new doc_manage rows. The maps are read
     * by the keys type, name, size, url and createdate.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        IFormView view = evt.getView();
        try {
            if (ACTION_ID.equals(actionId)) {
                List<Map<String, Object>> uploadFiles = (List<Map<String, Object>>) evt.getReturnData();
                if (Objects.nonNull(uploadFiles) && uploadFiles.size() > 0) {
                    String repoType = (String) this.getModel().getValue("type");
                    int docCount = this.getModel().getEntryRowCount("doc_manage");
                    // New rows go after the existing ones. Example: 2 existing rows and 3 uploads
                    // fill rows 2, 3 and 4.
                    this.getModel().batchCreateNewEntryRow("doc_manage", uploadFiles.size());
                    for (int i = 0; i < uploadFiles.size(); i++) {
                        int index = docCount + i;
                        Map<String, Object> f = uploadFiles.get(i);
                        String attFileType = (String) f.get("type");
                        // Word MIME types are reduced to doc or docx. Any other type string is
                        // kept as it is and then matched by substring against the handled types,
                        // where the first match wins and no match leaves file_type unset.
                        if (attFileType.equals("application/msword")) {
                            attFileType = "doc";
                        } else if (attFileType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                            attFileType = "docx";
                        }
                        for (String type : Constant.RepoInfo.handle_file_type) {
                            if (attFileType.contains(type)) {
                                this.getModel().setValue("file_type", type, index);
                                break;
                            }
                        }
                        String currenFileSource;
                        // The file source is "code" for kd_code_gen repos, "html" for qa repos
                        // with a json file, and "doc" otherwise.
                        if ("kd_code_gen".equals(repoType)) {
                            currenFileSource = "code";
                        } else if ("qa".equals(repoType) && attFileType.contains("json")) {
                            currenFileSource = "html";
                        } else {
                            currenFileSource = "doc";
                        }
                        this.getModel().setValue("file_source", currenFileSource, index);
                        this.getModel().setValue("file_name", f.get("name"), index);
                        this.getModel().setValue("file_size", f.get("size"), index);
                        this.getModel().setValue("file_tmp_path", f.get("url"), index);
                        // createdate is read as a Long in epoch milliseconds. A missing or
                        // non-Long value throws, and the catch below reports it.
                        this.getModel().setValue("create_date", new Date((Long) f.get("createdate")), index);
                    }
                }
            }
        } catch (Exception e) {
            // Rows created by batchCreateNewEntryRow stay in the entry even when filling one of
            // them fails.
            view.showTipNotification("OCR Exception ");
            LOGGER.error("Agent 平台,知识库文件上传,操作异常: " + e.getMessage(), e);
        }
    }


    /**
     * Gathers the names of empty required fields into msg and chunk-size range errors into msg2.
     * Each non-empty list is shown as its own tip, and the method returns true if either is shown.
     */
    private boolean checkFailed(DynamicObject repo) {
        StringBuilder msg = new StringBuilder();
        String repoNumber = repo.getString("number");
        String repoName = repo.getString("name");
        String indexMethod = repo.getString("index_method");
        DynamicObject userOrg = repo.getDynamicObject("useorg");
        int identifiertype = repo.getInt("identifiertype");
        if (StringUtils.isEmpty(repoName)) {
            msg.append("名称,");
        }
        if (StringUtils.isEmpty(repoNumber)) {
            msg.append("编码,");
        }
        if (StringUtils.isEmpty(indexMethod)) {
            msg.append("向量模型,");
        }
        if (Objects.isNull(userOrg)) {
            msg.append("使用组织,");
        }
        StringBuilder msg2 = new StringBuilder();
        // The max-length and identifier checks apply only to the IDENTIFIER chunk strategy.
        if (repo.getString("chunk_strategy").equals(RepoChunkStrategy.IDENTIFIER.getType())) {
            int maxlength = repo.getInt("chunk_maxlength");
            LLM llm = LLM.parse(indexMethod);
            RepoChunkEmbeddingRule repoChunkEmbeddingRule = RepoChunkEmbeddingRule.parse(llm, RepoChunkStrategy.IDENTIFIER);
            if (maxlength <= 0) {
                msg2.append("分块最大长度不能为空且必须大于0");
            } else {
                // The allowed range comes from the embedding rule for the selected model; with no
                // rule, only the greater-than-zero check applies. Example: a rule range of 100 to
                // 2000 and an entered 3000 produce the range message.
                if (repoChunkEmbeddingRule != null && (maxlength > (repoChunkEmbeddingRule.getMaxSize()) || (maxlength < repoChunkEmbeddingRule.getMinSize()))) {
                    msg2.append(String.format("当前选择的向量模型，其分块最大长度取值范围为 %d ~ %d ,请重新输入", repoChunkEmbeddingRule.getMinSize(), repoChunkEmbeddingRule.getMaxSize()));
                }
            }
            // identifiertype 1 requires a preset identifier and 2 requires a custom text
            // identifier; any other value checks neither.
            if (identifiertype==1) {
                String presetIdentifier = repo.getString("combo_presetidentifier");
                if (StringUtils.isEmpty(presetIdentifier)) {
                    msg.append("预置标识符,");
                }
            } else if (identifiertype==2) {
                String textIdentifier = repo.getString("text_customidentifier");
                if (textIdentifier.isEmpty()) {
                    msg.append("自定义标识符,");
                }
            }
        }
        boolean failcheck = false;
        // The names are joined with trailing commas and the suffix is appended once. Example:
        // empty name and number give the two labels followed by "不能为空".
        if (StringUtils.isNotEmpty(msg.toString())) {
            msg.append("不能为空");
            this.getView().showTipNotification(ResManager.loadKDString(msg.toString(), "GaiRepoInfoPlugin_1", "ai-gai-plugin", new Object[0]));
            failcheck = true;
        }
        if (StringUtils.isNotEmpty(msg2.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString(msg2.toString(), "GaiRepoInfoPlugin_2", "ai-gai-plugin", new Object[0]));
            failcheck = true;
        }
        return failcheck;
    }

}
