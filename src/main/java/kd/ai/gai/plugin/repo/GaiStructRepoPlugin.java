/*
 * Drives the structured knowledge repository bill form: it keeps the schema rows consistent,
 * records each row's index, and pushes the saved schema to the repository service. Opening the
 * form stores an add or modify mode and, in edit mode, a JSON snapshot of each entry row's id and
 * index in the page cache. Save clicks are validated on the entry grid. After a successful save
 * the record is reloaded, field indexes are assigned or repaired against that snapshot, the
 * version is bumped and saved, and the schema is sent to the service with its data status tracked.
 * The mode and snapshot cache entries are shared state, so they must be filled on bind before a
 * save reads them. Once the repository holds data, the schema controls and each row's cells are
 * locked.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.dto.CreateRepoResDTO;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.ListUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no instance fields, so all state that spans events lives in the form's page cache under
 * the keys below.
 */
public class GaiStructRepoPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(GaiStructRepoPlugin.class);
    /**
     * Serves both as the combo control key and as the repository record property that is read into
     * the schema parameter.
     */
    private static final String EMBEDDING_MODEL_SELECTOR = "vectormodel";
    private static final String OPERATION_KEY_SAVE = "save";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Form id used to reload the persisted repository with its entry rows, instead of relying on
     * the in-memory form model.
     */
    private static final String STRUCT_REPO_FORM_ID = "gai_struct_repo";
    private static final String CONTROL_FIELD_VERSION = "version";
    /**
     * Persisted position of a schema field: set from the row sequence on the first save, and
     * repaired when zero on later saves.
     */
    private static final String CONTROL_ENTRY_FIELD_INDEX = "fieldindex";
    private static final String CONTROL_ENTRY_FIELD_SEQ = "seq";
    private static final String CONTROL_ENTRY_FIELD_NAME = "fieldname";
    /**
     * Doubles as the entry row's id property and the JSON key under which that id is cached, which
     * lets restoreFieldIndex read the cached "id" back.
     */
    private static final String CONTROL_ENTRY_FIELD_ENTRYID = "id";

    private static final String CONTROL_ENTRY_FIELD_DATA_TYPE = "datatype";
    private static final String CONTROL_ENTRY_FIELD_EMBEDINDEX = "embedindex";
    private static final String CONTROL_ENTRY_FIELD_FULLINDEX = "fullindex";

    private static final String CONTROL_REPO_TYPE = "repotype";
    private static final String CONTROL_VECTOR_METRICTYPE = "vectormetrictype";
    private static final String CONTROL_REPO_TOKENIZER = "tokenizer";

    private static final String CONTROL_FIELD_DELETE = "btnfielddelete";

    /**
     * Cache key for the JSON array of {id, index} pairs taken from the persisted rows, compared
     * against the rows after a save.
     */
    private static final String REPO_FIELDS_LIST_CACHE_KEY = "repo_fields_list_cache";

    /**
     * Cache key holding "add" until the first schema creation and "modify" afterwards, which
     * selects the create or update path in afterOperationRepo.
     */
    private static final String REPO_EDIT_MODEL_CACHE = "repo_edit_model_cache";
    private static final String REPO_EDIT_MODEL_ADD = "add";
    private static final String REPO_EDIT_MODEL_MODIFY = "modify";

    /**
     * The added-field and deleted-field id lists from restoreFieldIndex are written under this key
     * and the next one as JSON arrays.
     */
    private static final String REPO_ADD_FIELDS_LIST_CACHE_KEY = "repo_add_fields_list_cache";

    private static final String REPO_DELETE_FIELDS_LIST_CACHE_KEY = "repo_delete_fields_list_cache";

    /**
     * Chooses the mode from the show status; statuses other than ADDNEW and EDIT store no mode, so
     * afterOperationRepo would then call no service.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The status comes from the bill show parameter, so the mode reflects how the form was
        // opened, not the state of the data.
        BillShowParameter billShowParameter = (BillShowParameter)getView().getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        initEmbeddingModelList();
        if (StringUtils.equalsIgnoreCase(status.name(), OperationStatus.ADDNEW.name())) {
            // 新增模式
            getPageCache().put(REPO_EDIT_MODEL_CACHE,REPO_EDIT_MODEL_ADD);
        } else if (StringUtils.equalsIgnoreCase(status.name(), OperationStatus.EDIT.name())) {
            getPageCache().put(REPO_EDIT_MODEL_CACHE,REPO_EDIT_MODEL_MODIFY);
            // 新增一些字段的禁用处理
            getView().setEnable(Boolean.FALSE, new String[]{CONTROL_REPO_TYPE, EMBEDDING_MODEL_SELECTOR, CONTROL_FIELD_VERSION, CONTROL_REPO_TOKENIZER, CONTROL_VECTOR_METRICTYPE});
            // 加载入库字段的缓存
            DynamicObject entry = getModel().getDataEntity();
            Object pk = entry.getPkValue();
            // 查询字段信息
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, STRUCT_REPO_FORM_ID);
            // Reads rows from the freshly loaded record, so the snapshot holds the persisted
            // indexes and not unsaved edits.
            DynamicObjectCollection fields = repo.getDynamicObjectCollection(ENTRY_ENTITY);
            // With no persisted rows the snapshot is not written, and any earlier cached value
            // stays in place.
            if (fields != null && !fields.isEmpty()) {
                putRepoFiledsCache(fields);
            }
            // 修改模式
            String repoType = repo.getString(CONTROL_REPO_TYPE);
            // 判断知识库里面是否有数据，看有没有数据
            if (repoHasData(repoType,pk)){
                // 有数据的情况下，
                handlerRowData();
            }
        }
    }

    /**
     * Locks the delete button and, for each row currently in the grid, its name, data type, vector
     * index and full index cells, so fields that may already be backing stored data keep their
     * definition.
     */
    private void handlerRowData() {
        // 禁用字段删除操作
        getView().setEnable(Boolean.FALSE,new String[]{CONTROL_FIELD_DELETE});
        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        DynamicObject[] fields = grid.getEntryData().getDataEntitys();
        if (fields != null && fields.length>0){
            // Row positions 0..n-1 of the grid's entry data are passed to setEnable, so rows added
            // after this call are not locked by it.
            for (int i = 0; i < fields.length; i++) {
                // 禁用每行数据的行禁用信息；
                getView().setEnable(Boolean.FALSE, i, new String[]{CONTROL_ENTRY_FIELD_NAME});
                getView().setEnable(Boolean.FALSE, i, new String[]{CONTROL_ENTRY_FIELD_DATA_TYPE});
                getView().setEnable(Boolean.FALSE, i, new String[]{CONTROL_ENTRY_FIELD_EMBEDINDEX});
                getView().setEnable(Boolean.FALSE, i, new String[]{CONTROL_ENTRY_FIELD_FULLINDEX});
            }
        }
    }

    /**
     * A new record still needs the embedding model combo items loaded, because afterBindData may
     * not run before the user picks a model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEmbeddingModelList();
    }

    /**
     * Runs when an existing record is loaded, so repositories saved without a tokenizer get
     * IKMAXWORD before the user sees or saves them.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Object tokenizer = getModel().getValue(CONTROL_REPO_TOKENIZER);
        if (tokenizer == null || kd.bos.dataentity.utils.StringUtils.isEmpty(tokenizer.toString())){
            // 未设置分词器时给予默认值
            getModel().setValue(CONTROL_REPO_TOKENIZER, ESTokenizerType.IKMAXWORD.toString());
        }
    }

    /**
     * The combo options come from GaiFieldTypeInitUtils and replace the control's item list each
     * time this is called.
     */
    private void initEmbeddingModelList(){
        List<ComboItem> embeddingList = GaiFieldTypeInitUtils.createRepoEmbeddingComboItem();
        ComboEdit embeddingSelect = this.getControl(EMBEDDING_MODEL_SELECTOR);
        embeddingSelect.setComboItems(embeddingList);
    }

    /**
     * Validates the entry grid before save, for example 0 rows, 21 rows, duplicate names, no
     * indexed field or an empty name, and cancels the click on any failure.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        if (StringUtils.equals(operateKey, OPERATION_KEY_SAVE)){
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
            DynamicObject[] fields = entryGrid.getEntryData().getDataEntitys();
            // Row count checks are exclusive and return early: 0 rows or more than 20 rows cancel
            // at once, and only 1..20 rows go on to the name check.
            int size = fields.length;
            if (size == 0){
                getView().showTipNotification("至少要新增一个自定义字段.", 3000);
                evt.setCancel(Boolean.TRUE);
                return;
            }else if (size > 20){
                getView().showTipNotification("最多允许新增20个自定义字段.", 3000);
                evt.setCancel(Boolean.TRUE);
                return;
            }else {
                // A duplicate name cancels without returning, so the index and empty-name checks
                // below still run and may show extra tips on the same click.
                if (!checkNameSame()){
                    getView().showTipNotification("字段名不能重复。");
                    evt.setCancel(Boolean.TRUE);
                }
            }
            // indexCount counts rows with full or vector indexing; for example three rows with
            // both flags false give 0, and the save is cancelled.
            int indexCount = 0;
            Boolean hasEmptyField = Boolean.FALSE;
            for (DynamicObject field: fields){
                Boolean fullIndex = field.getBoolean(CONTROL_ENTRY_FIELD_FULLINDEX);
                Boolean vectorIndex = field.getBoolean(CONTROL_ENTRY_FIELD_EMBEDINDEX);
                String fieldName = field.getString(CONTROL_ENTRY_FIELD_NAME);
                // A row with both flags set counts once, because only a non-zero total matters.
                if (fullIndex || vectorIndex){
                    indexCount += 1;
                }
                if (StringUtils.isEmpty(fieldName)){
                    hasEmptyField = Boolean.TRUE;
                }
            }
            if (indexCount == 0){
                // 说明没有构建相关数据
                evt.setCancel(Boolean.TRUE);
                getView().showTipNotification("至少有一个字段需要构建向量索引或者全文索引。");
            }
            // An empty or null field name cancels the save even when every other check passed.
            if (hasEmptyField){
                evt.setCancel(Boolean.TRUE);
                getView().showTipNotification("请按要求填写\"字段名称\"。");
            }
        }
    }

    /**
     * Applies only to the save operation; other operations keep the platform's default message
     * behaviour.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operation = (FormOperate) args.getSource();
        String operationKey = operation.getOperateKey();
        // afterOperationRepo shows its own success or error notification after the schema call, so
        // the platform's message would be a second one.
        if (StringUtils.equalsIgnoreCase(operationKey, OPERATION_KEY_SAVE)) {
            // 不弹出保存成功的提示框
            operation.getOption().setVariableValue("isshowmessage","false");
        }
    }

    /**
     * Returns false when two rows share a name, found by comparing the list size with the size of
     * a HashSet built from it; for example ["a","b","a"] gives 3 and 2. Two null names also count
     * as a duplicate, and an empty grid returns true.
     */
    private boolean checkNameSame(){
        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        DynamicObject[] data = grid.getEntryData().getDataEntitys();
        Boolean success = Boolean.TRUE;
        if (data != null && data.length>0){
            List<String> names = new ArrayList<>(0);
            for (int i = 0; i < data.length; i++) {
                DynamicObject dynamicObject = data[i];
                String fieldName = dynamicObject.getString(CONTROL_ENTRY_FIELD_NAME);
                names.add(fieldName);
            }
            // Only the size difference is used, so which name is repeated is not reported.
            Set<String> newNames = new HashSet<>(names);
            if (newNames.size() != names.size()){
                success = Boolean.FALSE;
            }
        }
        return success;
    }

    /**
     * Runs only after a save whose result is present and successful, so a failed or cancelled save
     * changes neither indexes, version nor schema.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equalsIgnoreCase(operationKey,OPERATION_KEY_SAVE)
                && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // The primary key from the model is used to reload the record that was just saved,
            // along with its entry rows.
            DynamicObject entry = getModel().getDataEntity();
            Object pk = entry.getPkValue();
            // 查询字段信息
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, STRUCT_REPO_FORM_ID);
            // 获取版本信息
            long version = repo.getLong(CONTROL_FIELD_VERSION);
            // The repository type read here decides later which data table repoHasData checks.
            String repoType = repo.getString(CONTROL_REPO_TYPE);
            DynamicObjectCollection fields = repo.getDynamicObjectCollection(GaiStructRepoPlugin.ENTRY_ENTITY);
            if (fields != null && !fields.isEmpty()) {
                // Version 0 marks a record that has not yet passed through this post-save step.
                // Its rows get an index equal to their sequence, for example sequences 1, 2, 3
                // give indexes 1, 2, 3.
                if (version == 0){
                    // 设置字段index与 序号保持一致
                    for (int i = 0; i < fields.size(); i++) {
                        DynamicObject field = fields.get(i);
                        // These index changes are made on the loaded record's collection and are
                        // saved by updateRepoVersion, which must run after them.
                        Integer seq = field.getInt(CONTROL_ENTRY_FIELD_SEQ);
                        field.set(CONTROL_ENTRY_FIELD_INDEX,seq);
                    }
                }else {
                    // 获取缓存中的信息；
                    String fieldListJson = getPageCache().get(REPO_FIELDS_LIST_CACHE_KEY);
                    // 将每个ID 对应的index 信息进行统计
                    JSONArray list = JSONObject.parseObject(fieldListJson,JSONArray.class);
                    // 将缺失的index 信息进行恢复
                    restoreFieldIndex(fields,list);
                    updateRepoFieldsCache();
                }
            }
            // 设置版本信息
            updateRepoVersion(repo, version);
            // 更新缓存信息
            updateRepoFieldsCache();
            // 设置一些控件的禁用.
            setControlDisenable();
            // 后续的操作
            afterOperationRepo(pk);
            // 判断知识库里面是否有数据，看有没有数据
            if (repoHasData(repoType,pk)){
                // 有数据的情况下，
                handlerRowData();
            }
        }
    }

    /**
     * Stores version + 1, so 0 becomes 1 after the first save and indexes are repaired rather than
     * reset from then on. The update saves the whole repo object, including entry changes made
     * before the call.
     */
    private void updateRepoVersion(DynamicObject repo, long version) {
        long currentVersion = version + 1;
        repo.set(CONTROL_FIELD_VERSION,currentVersion);
        // Writes the record outside the form's own save, so the form model does not hold the new
        // version until it is reloaded.
        SaveServiceHelper.update(new DynamicObject[]{repo});
    }

    /**
     * Locks the model, repository type, metric type and tokenizer after a save, because the schema
     * has been built from them.
     */
    private void setControlDisenable(){
        // 设置一些控件的禁用.
        getView().setEnable(Boolean.FALSE, new String[]{EMBEDDING_MODEL_SELECTOR,CONTROL_REPO_TYPE, CONTROL_VECTOR_METRICTYPE,CONTROL_REPO_TOKENIZER});
    }

    /**
     * Reloads the record again so the parameter carries the version and indexes just saved. It
     * then creates or updates the remote schema depending on the cached mode.
     */
    private void afterOperationRepo(Object pk){
        // 查询字段信息
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, STRUCT_REPO_FORM_ID);
        // 区分 添加模式与修改模式
        String model = getPageCache().get(REPO_EDIT_MODEL_CACHE);
        // The mode switches to modify before the service call, so the next save takes the update
        // path even if this creation throws.
        if (StringUtils.equalsIgnoreCase(model,REPO_EDIT_MODEL_ADD)){
            // 添加模式
            getPageCache().put(REPO_EDIT_MODEL_CACHE,REPO_EDIT_MODEL_MODIFY);
            // 执行添加操作
            SaveKnoSchemaParam knowledgeRepoParam = buildAddRepoParam(repo);
            logger.info("开始结构化知识库创建，请求参数信息：{}",JSONObject.toJSONString(knowledgeRepoParam));
            try{
                // 先将知识库的状态修改为处理中状态。
                repo.set("datastatus",RepoConstant.RepoDataStatus.PROCESSING.getStatus());
                // The processing status is saved before the remote call, so the record shows it
                // while saveSchema runs and until the outcome is written.
                SaveServiceHelper.update(new DynamicObject[]{repo});
                // The returned schema number is stored in reponumber; buildUpdateRepoParam later
                // sends it back to identify the schema on update.
                CreateRepoResDTO dto = KnowledgeRepoServiceHelper.getRepoService().saveSchema(knowledgeRepoParam);
                logger.info("完成结构化知识库创建，返回参数信息：{}",JSONObject.toJSONString(dto));
                String repoNumber = dto.getSchemaNumber();
                repo.set("reponumber",repoNumber);
                // 完成相关信息，将知识库对应的数据进行相关的更新操作。
                repo.set("datastatus",RepoConstant.RepoDataStatus.SUCCESS.getStatus());
                SaveServiceHelper.update(new DynamicObject[]{repo});
                getView().showSuccessNotification("保存成功。");
            }catch (Exception e){
                // Any exception from the status update, the service call or the reading of its
                // result ends here. Only the message is logged, the status is set to failed and
                // saved, and the form shows an error.
                logger.error("向量化过程中发生未知异常，异常信息：{}",e.getMessage());
                // 向量化的过程中，如果出现特殊情况，将知识库的状态设置为失败；
                repo.set("datastatus",RepoConstant.RepoDataStatus.FAILED.getStatus());
                SaveServiceHelper.update(new DynamicObject[]{repo});
                getView().showErrorNotification("向量化过程中发生未知异常，异常信息=" + e.getMessage());
            }
        }else if (StringUtils.equalsIgnoreCase(model,REPO_EDIT_MODEL_MODIFY)){
            // 修改模式
            SaveKnoSchemaParam knowledgeRepoParam = buildUpdateRepoParam(repo);

            // The update path differs from creation only in the parameter, which also carries the
            // stored schema number.
            logger.info("开始结构化知识库修改，请求参数信息：{}",JSONObject.toJSONString(knowledgeRepoParam));
            logger.info("结构化知识库，修改schema信息：{}",JSONObject.toJSONString(knowledgeRepoParam));
            try{
                // 先将知识库的状态修改为处理中状态。
                repo.set("datastatus",RepoConstant.RepoDataStatus.PROCESSING.getStatus());
                SaveServiceHelper.update(new DynamicObject[]{repo});
                // The same service method serves creation and update, and the two are told apart
                // by the schema number in the parameter.
                CreateRepoResDTO dto = KnowledgeRepoServiceHelper.getRepoService().saveSchema(knowledgeRepoParam);
                logger.info("完成结构化知识库修改，返回参数信息：{}",JSONObject.toJSONString(dto));
                // 完成相关信息，将知识库对应的数据进行相关的更新操作。
                repo.set("datastatus",RepoConstant.RepoDataStatus.SUCCESS.getStatus());
                // The schema number is written again, so a number changed by the service replaces
                // the stored one.
                String repoNumber = dto.getSchemaNumber();
                repo.set("reponumber",repoNumber);
                SaveServiceHelper.update(new DynamicObject[]{repo});
                getView().showSuccessNotification("保存成功。");
            }catch (Exception e){
                logger.error("向量化过程中发生未知异常，异常信息：{}",e.getMessage());
                // 向量化的过程中，如果出现特殊情况，将知识库的状态设置为失败；
                repo.set("datastatus",RepoConstant.RepoDataStatus.FAILED.getStatus());
                SaveServiceHelper.update(new DynamicObject[]{repo});
                getView().showErrorNotification("向量化过程中发生未知异常，异常信息=" + e.getMessage());
            }
        }
    }

    /**
     * Builds the schema request from the saved header values and the field list that
     * GaiStructRepoHelper queries by repository id, not from the grid. An empty query gives an
     * empty field list.
     */
    private SaveKnoSchemaParam buildRepoParam(DynamicObject repo){
        long repoId = repo.getLong("id");
        SaveKnoSchemaParam param = new SaveKnoSchemaParam();
        String number = repo.getString("number");
        String name = repo.getString("name");
        String vectorModel = repo.getString(EMBEDDING_MODEL_SELECTOR);
        String repoType = repo.getString(CONTROL_REPO_TYPE);
        String vectormetrictype = repo.getString(CONTROL_VECTOR_METRICTYPE);
        param.setRepoId(repoId);
        param.setRepoNumber(number);
        param.setRepoName(name);
        param.setVectorModel(vectorModel);
        param.setVectorMetricType(vectormetrictype);
        param.setRepoType(repoType);
        param.setTokenizerType(repo.getString(CONTROL_REPO_TOKENIZER));
        // 设置相关数据源标识
        if (StringUtils.equalsIgnoreCase(repoType,RepoConstant.RepoType.LEVEL.getType())){
            // The data source follows the repository type; any type other than LEVEL or TABLE
            // leaves it unset.
            param.setDataSrcNumber("gai_repo_treedata");
        }else if (StringUtils.equalsIgnoreCase(repoType,RepoConstant.RepoType.TABLE.getType())){
            param.setDataSrcNumber("gai_table_repo");
        }
        List<SaveKnoSchemaParam.SchemaFieldInfo> fields = new ArrayList<>(0);
        // Each queried field maps its id, key, display name, data type and the two index flags
        // into one SchemaFieldInfo entry.
        List<StructRepoField> repoFields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        if (repoFields != null && !repoFields.isEmpty()) {
            for (StructRepoField structRepoField : repoFields) {
                SaveKnoSchemaParam.SchemaFieldInfo info = new SaveKnoSchemaParam.SchemaFieldInfo();
                info.setFieldId(structRepoField.getId());
                info.setFieldKey(structRepoField.getFieldName());
                info.setFieldName(structRepoField.getName());
                info.setFieldType(structRepoField.getDataType());
                info.setFullIndexEnable(structRepoField.getFullIndex());
                info.setVectorIndexEnable(structRepoField.getEmbeddingIndex());
                fields.add(info);
            }
        }
        // 设置字段集合
        param.setFields(fields);
        return param;
    }

    /**
     * Adds the stored reponumber as the schema number on top of the common parameters, which turns
     * the save into an update of that schema.
     */
    private SaveKnoSchemaParam buildUpdateRepoParam(DynamicObject repo){
        SaveKnoSchemaParam param = buildRepoParam(repo);
        String repoNumber = repo.getString("reponumber");
        param.setSchemaNumber(repoNumber);
        return param;
    }

    /**
     * Creation sends the common parameters with no schema number.
     */
    private SaveKnoSchemaParam buildAddRepoParam(DynamicObject repo){
        return buildRepoParam(repo);
    }

    /**
     * 更新知识库的索引缓存信息
     *
     */
    private void updateRepoFieldsCache(){
        // 加载入库字段的缓存
        DynamicObject entry = getModel().getDataEntity();
        // Reloads by primary key, so the snapshot is replaced with the persisted rows' ids and
        // indexes. It is left unchanged when the record has no rows.
        Object pk = entry.getPkValue();
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, STRUCT_REPO_FORM_ID);
        DynamicObjectCollection fields = repo.getDynamicObjectCollection(ENTRY_ENTITY);
        if (fields != null && !fields.isEmpty()) {
            putRepoFiledsCache(fields);
        }
    }

    /**
     * 缓存每个字段对应的index 信息，与后续更新逻辑对照使用
     *
     * @param fields
     */
    private void putRepoFiledsCache(DynamicObjectCollection fields) {
        // Each row becomes {"id": entry id, "index": field index}, in collection order, serialised
        // as one JSON string in the page cache.
        JSONArray fieldList = new JSONArray(0);
        for (int i = 0; i < fields.size(); i++) {
            DynamicObject field = fields.get(i);
            // The index is read as a Long and stored as it is, so restoreFieldIndex later reads it
            // back with getLong.
            Long index = field.getLong(CONTROL_ENTRY_FIELD_INDEX);
            long entryId = field.getLong(CONTROL_ENTRY_FIELD_ENTRYID);
            JSONObject item = new JSONObject();
            item.put(CONTROL_ENTRY_FIELD_ENTRYID,entryId);
            item.put("index",index);
            fieldList.add(item);
        }
        getPageCache().put(REPO_FIELDS_LIST_CACHE_KEY, JSONObject.toJSONString(fieldList));
    }

    /**
     * 恢复为0 的index 信息
     *
     * @param fields 最新的字段信息
     * @param beforeList 修改前缓存的字段index 信息
     */
    private void restoreFieldIndex(DynamicObjectCollection fields, JSONArray beforeList) {
        // An empty or null collection skips both the repair and the added/deleted field lists.
        if (fields != null && !fields.isEmpty()){
            // The current row count is the upper bound the repaired indexes must fill up to.
            int currentSize = fields.size();
            Integer[] originIndex = new Integer[beforeList.size()];
            List<Long> originIds = new ArrayList<>(0);
            // 收集修改前的字段ID 与index
            for (int j = 0; j < beforeList.size(); j++) {
                JSONObject item = beforeList.getJSONObject(j);
                // The ids before the save are collected in snapshot order to compare with the
                // current ids.
                int index = item.getLong("index").intValue();
                Long id = item.getLong("id");
                originIds.add(id);
                originIndex[j] = index;
            }
            // 判断最新的字段中，是否存在为0 的索引；
            List<Long> currentIds = new ArrayList<>(0);
            List<Integer> currentNotZeroIndexs = new ArrayList<>(0);
            Boolean isStore = Boolean.FALSE;
            // Non-zero indexes are kept in row order, and any zero index marks the collection as
            // needing repair.
            for (int i = 0; i < fields.size(); i++) {
                DynamicObject field = fields.get(i);
                Long id = field.getLong(CONTROL_ENTRY_FIELD_ENTRYID);
                currentIds.add(id);
                Long fieldIndex = field.getLong(CONTROL_ENTRY_FIELD_INDEX);
                int index = fieldIndex.intValue();
                if (index != 0){
                    currentNotZeroIndexs.add(index);
                }
                if (index == 0){
                    // 说明需要进行索引修复，需要筛选出没有在最新非零的index；
                    isStore = Boolean.TRUE;
                }
            }
            // Repair happens only when some row has index 0, and non-zero indexes are never
            // changed.
            if (isStore){
                // 开始修复index
                Integer[] originNotZeros = currentNotZeroIndexs.toArray(new Integer[0]);
                // For example indexes [1, 3, 4, 0, 0, 0] across six rows give gaps [2] plus tail
                // [5, 6], so the missing indexes are 2, 5 and 6.
                Integer[] missIndex = getMissIndex(originNotZeros,currentSize);
                // 开始修复index
                int seqIndex = 0;
                for (int j = 0; j < fields.size(); j++) {
                    DynamicObject field = fields.get(j);
                    Long fieldIndex = field.getLong(CONTROL_ENTRY_FIELD_INDEX);
                    int index = fieldIndex.intValue();
                    if (index == 0){
                        // Each zero-index row takes the next value from the missing-index array in
                        // the array's order. Rows are matched to values only by position.
                        field.set(CONTROL_ENTRY_FIELD_INDEX,missIndex[seqIndex]);
                        seqIndex = seqIndex + 1;
                    }
                }
            }
            // 对新增的字段，与删除的字段 进行统计对比
            this.updateDeleteOrAddFieldCache(originIds,currentIds);
        }
    }

    /**
     * Compares id lists both ways with ListUtil.diff and caches each result as JSON, logging both.
     */
    private void updateDeleteOrAddFieldCache(List<Long> originIds,List<Long> currentIds){
        // 找出被新增的字段的ID 信息
        List<Long> addFields = ListUtil.diff(currentIds,originIds);
        // The currentIds-versus-originIds difference goes under the added key, and the reverse
        // difference goes under the deleted key.
        logger.info("知识库创建，新增的字段ID：{}", JSONObject.toJSONString(addFields));
        // 存储在页面缓存中
        getPageCache().put(REPO_ADD_FIELDS_LIST_CACHE_KEY,JSONObject.toJSONString(addFields));
        // 找出被删除的字段的ID 信息
        List<Long> deleteFields = ListUtil.diff(originIds,currentIds);
        logger.info("知识库创建，删除的字段ID：{}", JSONObject.toJSONString(deleteFields));
        // 存储在页面缓存中
        getPageCache().put(REPO_DELETE_FIELDS_LIST_CACHE_KEY,JSONObject.toJSONString(deleteFields));
    }


    /**
     * Merges the gaps below the largest non-zero index with every index from max+1 up to
     * currentSize. For example max 4 and size 6 add 5 and 6 to the gaps.
     */
    private Integer[] getMissIndex(Integer[] originNotZeros,int currentSize){
        // Called before the array is sorted here, but getOriginIndex sorts the same array in
        // place.
        List<Integer> list = getOriginIndex(originNotZeros);
        // 余下所有连续号中，需要包含最大号与整个 currentSize 的差。
        Set<Integer> clearList = new HashSet<>(list);
        // 首先获取最大的非零index
        Arrays.sort(originNotZeros);
        // With no non-zero indexes the maximum is 0, so every index from 1 to currentSize is
        // returned.
        int maxIndex = originNotZeros.length == 0 ? 0 : originNotZeros[originNotZeros.length -1];
        // When currentSize is not above the maximum, only the gaps are returned.
        if (currentSize > maxIndex){
            // 说明，最新的大小值，要大于原来最大的值。就需要对余下的进行补充
            int size = currentSize - maxIndex;
            for (int j = 0; j < size; j++) {
                // Adds maxIndex+1 through currentSize; the set also removes any value already
                // present as a gap.
                clearList.add(maxIndex +j + 1);
            }
        }
        // The array comes from a HashSet, so its order is the set's iteration order.
        Integer[] indexs = clearList.toArray(new Integer[0]);
        return indexs;
    }

    /**
     * Returns the numbers in 1..max that are absent from the non-zero indexes, and returns none
     * when the input is empty.
     */
    private List<Integer> getOriginIndex(Integer[] originNotZeros){
        List<Integer> indexs = new ArrayList<>(0);
        // An empty input returns before sorting, so the max lookup below never reads past an empty
        // array.
        if (originNotZeros.length == 0){
            return indexs;
        }
        Arrays.sort(originNotZeros);
        int max = originNotZeros[originNotZeros.length - 1];
        logger.info("最大索引：{}，源长度：{}",max,originNotZeros.length);
        // Gaps are searched only when the maximum exceeds the count. For [1, 3, 4], max 4 is above
        // count 3, so slot 2 stays empty and 2 is returned.
        if (max > originNotZeros.length){
            // 说明索引不连续，找出缺失的index
            int[] zeros = new int[max];
            // Each index v is written at slot v-1 of an array of length max, so empty slots mark
            // missing numbers.
            for (int k = 0; k < originNotZeros.length; k++) {
                int indexValue = originNotZeros[k];
                zeros[indexValue-1] = indexValue;
            }
            // Slot i holding 0 means index i+1 is missing, which is added in ascending order.
            for (int i = 0; i < zeros.length; i++) {
                int value = zeros[i];
                if (value == 0){
                    int addIndex = i+1;
                    indexs.add(addIndex);
                }
            }
        }else if (max == originNotZeros.length){
            // 索引连续，没有缺失
            logger.info("最大索引：{}，源长度：{}",max,originNotZeros.length);
        }else {
            logger.info("最大索引：{}，源长度：{}",max,originNotZeros.length);
        }
        return indexs;
    }

    /**
     * 判断现有数据进行鉴别，是否需要允许用户修改
     *
     * @param repoType 知识库类型
     * @param structRepoId 知识库ID
     * @return true 说明有数据，false 表示没有数据
     */
    private boolean repoHasData(String repoType,Object structRepoId){
        // Repository types other than LEVEL and TABLE fall through to false, which leaves rows
        // editable.
        Boolean flag = Boolean.FALSE;
        // LEVEL repositories count as holding data when a gai_repo_treedata record references this
        // repository through structrepo.
        if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.LEVEL.getType())){
            QFilter filter = new QFilter("structrepo", "=",structRepoId);
            DynamicObject levelRepoData = BusinessDataServiceHelper.loadSingle("gai_repo_treedata",new QFilter[]{filter});
            // The result depends only on whether a record was found, not on its content.
            return levelRepoData == null?Boolean.FALSE:Boolean.TRUE;
        }else if (StringUtils.equalsIgnoreCase(repoType,RepoConstant.RepoType.TABLE.getType())){
            QFilter filter = new QFilter("structrepo", "=",structRepoId);
            DynamicObject tableRepoData = BusinessDataServiceHelper.loadSingle("gai_table_repo",new QFilter[]{filter});
            return tableRepoData == null?Boolean.FALSE:Boolean.TRUE;
        }
        // Reached only for unmatched types, including a null type.
        return flag;
    }

    /**
     * Adds no handling of its own; property changes only go through the base class.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

}
