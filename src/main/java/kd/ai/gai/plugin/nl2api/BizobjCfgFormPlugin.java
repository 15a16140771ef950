/*
 * Drives a configuration form that turns one chosen business entity and a chosen set of its fields
 * into text files for a knowledge repo. The field list is kept as JSON in the metadata_tag model
 * value. updatePageValue writes the field grid back into it and initEntityFieldData rebuilds the
 * grid from it, so tab switches, entity changes and saves pass through that round trip first.
 * Previews show sample rows, entity chunks packed under a length limit, or the distinct values of
 * one field. The upload operation writes one JSON-lines file for the field chunks and one for each
 * value-enabled field that has values, and stores them as form attachments. It then creates a
 * single repo or one repo per file, and links the repo whose name is held in the page cache back
 * onto the form.
 */
package kd.ai.gai.plugin.nl2api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.helper.RagHelper;
import kd.ai.gai.core.nl2api.enumtype.DataSourceTypeEnum;
import kd.ai.gai.core.nl2api.enumtype.FieldTypeEnum;
import kd.ai.gai.core.nl2api.model.AttachmentFileInfo;
import kd.ai.gai.core.nl2api.model.AttachmentTempInfo;
import kd.ai.gai.core.nl2api.model.CustomizeChunk;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.EntityChunk;
import kd.ai.gai.core.nl2api.model.FieldChunk;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PartialEntityFields;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Acts as both the form plugin and the listener for its own tab strip, so every tab change can
 * resync page data before a preview is drawn.
 */
public class BizobjCfgFormPlugin extends BaseFormPlugin implements TabSelectListener {
    public static final String KEY_TOOLBARAP = "toolbarap";

    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String NUMBER = "number";
    public static final String KEY_NAME = "name";

    private static final String KEY_FLEX_PREVIEWBIZOBJDATA = "flexpreviewbizobjdata";
    private static final String KEY_FLEX_PREVIEW_BIZOBJ_EMPTY = "flexpreviewbizobjempty";
    private static final String KEY_BD_ENTITYNUMBER = "entitynumber";
    private static final String KEY_ENTITYDESC = "entitydesc";
    private static final String GAI_N2A_BIZOBJ_FIELD_SEL = "gai_n2a_bizobj_field_sel";
    private static final String GAI_N2A_BIZOBJ_CFG = "gai_n2a_bizobj_cfg";
    private static final String KEY_CODEEDITAP = "codeeditap";
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanel";
    private static final String KEY_OP_SAVE_DS = "saveds";
    private static final String KEY_OP_SAVE = "save";
    private static final String KEY_OP_UPLOAD_REPO = "uploadrepo";
    private static final String KEY_OP_SELECT_FIELD = "selectfield";
    private static final String KEY_FLEX_EMPTY = "flexempty";
    private static final String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";
    private static final String KEY_FLEX_TREE = "flextree";
    private static final String KEY_FLEX_TREEEMPTY = "flextreeempty";
    /**
     * Page-cache key for the configuration name as it stood when the form was bound, written in
     * afterBindData.
     */
    private static final String CACHE_KEY_TEMP_NAME = "tempName";
    /**
     * Page-cache flag that exists only while afterBindData runs loadModelData and is removed right
     * after.
     */
    private static final String CACHE_KEY_IS_INIT = "isInit";

    private static final String KEY_FIELD_ENTRYENTITY = "fieldentryentity";


    private static final String KEY_TABAP_BIZOBJ = "tabapbizobj";
    private static final String KEY_TAB_FIELD = "tabpageapfield";
    private static final String KEY_TAB_BIZOBJ_PREVIEWDATA = "tabbizobjpreviewdata";
    private static final String KEY_TAB_CHUNK = "tabchunk";
    private static final String KEY_CODEEDITAP_CHUNK = "codeeditapchunk";

    private static final String KEY_TAB_FIELD_VALUE_CHUNK = "tabfieldvaluechunk";
    private static final String KEY_CODEEDITAP_FIELD_VALUE = "codeeditapfieldvalue";
    private static final String KEY_VALUE_FIELD_LIST = "valuefieldlist";

    private static final String KEY_BARITEM_SELECTFIELD = "baritemselectfield";
    private static final String KEY_CHECK_BOX_SPLIT = "checkboxsplit";
    private static final String KEY_FIELD_DESC = "fielddesc";
    private static final String KEY_REPO = "repo";
    /**
     * Page-cache key for the repo name chosen by the current upload; createRepo links only the
     * repo whose name equals this value.
     */
    private static final String KEY_REPO_NAME = "repoName";
    private static final String KEY_INDEX_METHOD = "index_method";
    /**
     * Model field holding the maximum chunk length, read as an int by createEntityChunks when it
     * packs fields into chunks.
     */
    private static final String KEY_CHUNK_LENGTHLIMIT = "chunk_lengthlimit";
    private static final String KEY_REPO_DESC = "repodesc";
    private static final String KEY_ENABLE_FIELD_DESC = "enablefielddesc";
    private static final String KEY_ENABLE_SPLIT_REPO = "enablesplitrepo";
    /**
     * Model field holding the row limit passed to the value query in getFieldValueDs, applied
     * before duplicates are removed.
     */
    private static final String KEY_MAX_VALUE_COUNT = "maxvaluecount";


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Reads the field grid as it stands on screen and returns one PlainField per row, in row
     * order; an empty grid yields an empty list, never null.
     */
    public List<PlainField> getSelectedPlainFieldList() {
        EntryGrid entryGrid = this.getControl(KEY_FIELD_ENTRYENTITY);
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        List<PlainField> selectedPlainFieldList = new ArrayList<>();
        if (dataEntitys != null) {
            for (DynamicObject rowDo : dataEntitys) {
                String fieldKey = rowDo.getString("fieldid");
                String fieldId = rowDo.getString("fieldid");
                String fieldName = rowDo.getString("fieldname");
                String fieldType = rowDo.getString("fieldtype");
                String enumKv = rowDo.getString("enumkv");
                boolean enableValueRepo = rowDo.getBoolean("enablevaluerepo");
                String entityKey = rowDo.getString("entitykey");
                PlainField plainField = new PlainField();
                plainField.setFieldId(fieldId);
                plainField.setFieldKey(fieldKey);
                plainField.setFieldName(fieldName);
                plainField.setFieldType(fieldType);
                plainField.setEntityKey(entityKey);
                plainField.setEnableValueRepo(enableValueRepo);
                // The enumkv text becomes a JSONObject only when it is non-empty and valid JSON;
                // otherwise the enum map is null, so malformed text drops the mapping instead of
                // failing the read.
                plainField.setEnumKv(StringUtils.isEmpty(enumKv) ? null : StrUtils.isValidJson(enumKv) ? JSONObject.parseObject(enumKv) : null);
                selectedPlainFieldList.add(plainField);
            }
        }
        return selectedPlainFieldList;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks are routed to the operation handling, and the tab listener ties
        // tabSelected to the bizobj tab strip.
        addItemClickListeners(KEY_TOOLBARAP);
        Tab tab = this.getControl(KEY_TABAP_BIZOBJ);
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 同步当前页面数据
        updatePageValue(false);
        // The sync above rewrites metadata_tag from the grid, so every preview below reflects the
        // grid's latest edits, such as a newly ticked enablevaluerepo box; with no entity chosen
        // it shows a tip and the tab switch still goes on.
        String tabKey = tabSelectEvent.getTabKey();
        if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_BIZOBJ_PREVIEWDATA)) {
            this.getView().hideLoading();
            // The field-select toolbar button is visible only while the field tab is active; the
            // other tabs hide it.
            this.getView().setVisible(false, KEY_BARITEM_SELECTFIELD);
            previewData();
        } else if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_FIELD)) {
            this.getView().setVisible(true, KEY_BARITEM_SELECTFIELD);
        } else if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_CHUNK)) {
            this.getView().setVisible(false, KEY_BARITEM_SELECTFIELD);
            previewChunk();
        } else if (StringUtils.equalsIgnoreCase(tabKey, KEY_TAB_FIELD_VALUE_CHUNK)) {
            this.getView().setVisible(false, KEY_BARITEM_SELECTFIELD);
            // The value tab lists only the grid rows whose enablevaluerepo is ticked, captioned by
            // field name and keyed by field id.
            List<PlainField> valueFieldList = getValueFieldList();
            ComboEdit selector = this.getControl(KEY_VALUE_FIELD_LIST);
            List<ComboItem> items = new ArrayList<>(valueFieldList.size());
            for (PlainField plainField : valueFieldList) {
                ComboItem ci = new ComboItem();
                ci.setCaption(new LocaleString(plainField.getFieldName()));
                ci.setValue(plainField.getFieldId());
                items.add(ci);
            }
            selector.setComboItems(items);
            // With at least one such field, the first is selected and its values are previewed;
            // with none, the combo is left empty and the value editor keeps its earlier text.
            if (!items.isEmpty()) {
                String defaultValue = items.get(0).getValue();
                this.getModel().setValue(KEY_VALUE_FIELD_LIST, defaultValue);
                previewFieldValueChunk(defaultValue);
            }
        }
    }

    /**
     * Creates one repo holding all the given files, and does nothing for a null or empty list. A
     * fresh request id is set on the current RequestContext before the create parameters are built
     * and sent through RagHelper over the microservice call type.
     */
    private void createRepo(String repoName, List<AttachmentFileInfo> attachmentFileInfoList) {
        if (attachmentFileInfoList != null && !attachmentFileInfoList.isEmpty()) {
            String requestId = MserviceResultHelper.buildRequestId();
            try {
                RequestContext rc = RequestContext.get();
                rc.setRequestId(requestId);
                GaiRepoCreateParams params = new GaiRepoCreateParams();
                params.setName(repoName);
                params.setUseOrg(rc.getOrgId());
                // The repo type and chunk strategy are fixed literals; the files sent are the
                // JSON-lines CustomizeChunk text built by the two upload methods.
                params.setType("qa");
                params.setChunkStrategy("customize");
                // Description and index method are read from the form at call time, so in split
                // mode every repo created in one upload gets the same values.
                params.setDesc((String) this.getModel().getValue(KEY_REPO_DESC));
                params.setIndexMethod((String) this.getModel().getValue(KEY_INDEX_METHOD));
                List<GaiRepoCreateParams.RepoFileParam> fileInfos = new ArrayList<>();
                attachmentFileInfoList.forEach(attachmentFileInfo -> {
                    GaiRepoCreateParams.RepoFileParam fileInfo = new GaiRepoCreateParams.RepoFileParam();
                    fileInfo.setFileName(attachmentFileInfo.getName());
                    fileInfo.setFileSize(attachmentFileInfo.getSize());
                    // Each file is declared as text, matching the .txt names given by
                    // uploadFieldMetadataAttachment and uploadFieldValueAttachment.
                    fileInfo.setFileType("text");
                    fileInfo.setFilePath(attachmentFileInfo.getPath());
                    fileInfos.add(fileInfo);
                });

                params.setFileInfos(fileInfos);
                RepoDataInfo repo = RagHelper.createRepo(RepoServiceCallType.MSERVICE, params);
                log.info("上传知识库结果：{}", JSONObject.toJSONString(repo));
                // The configuration links to the repo of its whole name (in split mode, the field table's).
                if (StringUtils.equals(repoName, this.getCache().get(KEY_REPO_NAME))) {
                    this.getModel().setValue(KEY_REPO, repo.getId());
                    this.getModel().setValue("repo_name", repo.getName());
                    // The save persists the linked repo id and name on the configuration record.
                    this.getView().invokeOperation(KEY_OP_SAVE);
                }
            } catch (Throwable e) {
                log.error("上传知识库异常:" + e.getMessage(), e);
                throw new KDBizException("上传知识库异常：" + e.getMessage());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        // A successful save hides its platform message; this also covers the saves triggered from
        // saveDs and createRepo, so the only notice seen is the one saveDs posts when asked to.
        if (StringUtils.equals(operationKey, KEY_OP_SAVE)) {
            if (args.getOperationResult().isSuccess()) {
                args.getOperationResult().setShowMessage(false);
            }
        } else if (StringUtils.equals(operationKey, KEY_OP_UPLOAD_REPO)) {
            // 上传全部字段配置表
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The record's primary key scopes the attachment lookups that detect which attachment
            // each upload added.
            Long pkValue = (Long) dataEntity.getPkValue();
            boolean enableSplitRepo = (boolean) this.getModel().getValue(KEY_ENABLE_SPLIT_REPO);
            // The name is fixed before any file is built, so the metadata file and every value
            // file derive from it, and it is cached so createRepo can tell which repo to link.
            String repoName = assemblyRepoName();
            this.getCache().put(KEY_REPO_NAME, repoName);
            List<AttachmentFileInfo> attachmentFileInfoList = new ArrayList<>();
            // The field metadata file is added first, so in whole mode it leads the repo's file
            // list.
            AttachmentFileInfo fieldMetadataAttachmentFileInfo = uploadFieldMetadataRepoAttachment(pkValue, repoName);
            if (fieldMetadataAttachmentFileInfo != null) {
                attachmentFileInfoList.add(fieldMetadataAttachmentFileInfo);
            }
            // 上传各个枚举字段数据值
            List<PlainField> valueFieldList = getValueFieldList();
            if (valueFieldList != null && !valueFieldList.isEmpty()) {
                valueFieldList.forEach(plainField -> {
                    AttachmentFileInfo fieldValueAttachmentFileInfo = uploadFieldValueRepoAttachment(pkValue, repoName, plainField);
                    if (fieldValueAttachmentFileInfo != null) {
                        attachmentFileInfoList.add(fieldValueAttachmentFileInfo);
                    }
                });
            }
            if (enableSplitRepo) {
                // 字段配置表和枚举字段值不全在一个知识库，独立开来
                attachmentFileInfoList.forEach(attachmentFileInfo -> {
                    String name = attachmentFileInfo.getName();
                    // The repo is named after its file minus the last extension: "Order_V2.txt"
                    // gives repo "Order_V2", which equals the cached name and is linked, while
                    // "Order.Status_V2.txt" gives "Order.Status_V2", which is created but not
                    // linked.
                    createRepo(name.substring(0, name.lastIndexOf(".")), Collections.singletonList(attachmentFileInfo));
                });
            } else {
                // 字段配置表和枚举字段值全在一个知识库
                createRepo(repoName, attachmentFileInfoList);
            }
        } else if (StringUtils.equalsIgnoreCase(operationKey, KEY_OP_SAVE_DS)) {
            // The explicit save operation goes through saveDs with the success notice turned on.
            saveDs(true);
        } else if (StringUtils.equalsIgnoreCase(operationKey, KEY_OP_SELECT_FIELD)) {
            // The loading mask covers opening the field-select dialog and is hidden once showForm
            // returns.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(GAI_N2A_BIZOBJ_FIELD_SEL);
            // The current entity number and metadata_tag are passed to the dialog as custom
            // params; its result comes back through closedCallBack under the selectfield action
            // id.
            fsp.setCustomParam(ENTITY_NUMBER, getEntityNumber());
            fsp.setCustomParam("metadata_tag", this.getModel().getValue("metadata_tag"));
            fsp.setCloseCallBack(new CloseCallBack(this, KEY_OP_SELECT_FIELD));
            StyleCss css = new StyleCss();
            css.setWidth("70%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
            this.getView().hideLoading();
        }
    }

    /**
     * Returns the attachment this upload added, or null. It counts the stored attachments, places
     * the file in the panel's temp cache, saves through saveDs(false), then re-reads the list and
     * treats the entries past the old count as new. For example, 3 before and 4 after gives
     * subList(3, 4), one new entry; equal counts give null. This relies on the stored list keeping
     * its order and appending new entries.
     */
    private AttachmentFileInfo uploadFieldMetadataRepoAttachment(Long pkValue, String repoName) {
        AttachmentFileInfo attachmentFileInfo = null;
        List<Map<String, Object>> oldAttachmentList = getAttachmentList(pkValue);
        uploadFieldMetadataAttachment(repoName);
        // If saveDs stops early because no entity or no grid rows exist, nothing is saved, both
        // counts match and null is returned.
        saveDs(false);
        List<Map<String, Object>> newAttachmentList = getAttachmentList(pkValue);
        List<Map<String, Object>> currentUploadAttachmentList = newAttachmentList.subList(oldAttachmentList.size(), newAttachmentList.size());
        if (!currentUploadAttachmentList.isEmpty()) {
            Map<String, Object> attachmentMap = currentUploadAttachmentList.get(0);
            String url = (String) attachmentMap.get("url");
            String name = (String) attachmentMap.get("name");
            // Only the first new entry is used; its url, name, size and type are copied into the
            // returned info.
            long size = (long) attachmentMap.get("size");
            String type = (String) attachmentMap.get("type");
            attachmentFileInfo = new AttachmentFileInfo();
            attachmentFileInfo.setName(name);
            attachmentFileInfo.setSize(size);
            attachmentFileInfo.setUrl(url);
            attachmentFileInfo.setType(type);
        }
        return attachmentFileInfo;
    }

    /**
     * Same count-before-and-after detection for one value field's file; when the field has no
     * values the temp cache gets an empty panel list, no attachment appears and null comes back.
     */
    private AttachmentFileInfo uploadFieldValueRepoAttachment(Long pkValue, String repoName, PlainField plainField) {
        AttachmentFileInfo attachmentFileInfo = null;
        List<Map<String, Object>> oldAttachmentList = getAttachmentList(pkValue);
        uploadFieldValueAttachment(repoName, plainField);
        saveDs(false);
        List<Map<String, Object>> newAttachmentList = getAttachmentList(pkValue);
        List<Map<String, Object>> currentUploadAttachmentList = newAttachmentList.subList(oldAttachmentList.size(), newAttachmentList.size());
        if (!currentUploadAttachmentList.isEmpty()) {
            Map<String, Object> attachmentMap = currentUploadAttachmentList.get(0);
            String url = (String) attachmentMap.get("url");
            String name = (String) attachmentMap.get("name");
            long size = (long) attachmentMap.get("size");
            String type = (String) attachmentMap.get("type");
            attachmentFileInfo = new AttachmentFileInfo();
            attachmentFileInfo.setName(name);
            attachmentFileInfo.setSize(size);
            attachmentFileInfo.setUrl(url);
            attachmentFileInfo.setType(type);
        }
        return attachmentFileInfo;
    }

    /**
     * Resyncs metadata_tag from the grid first. It stops with a tip when no entity is chosen
     * (updatePageValue returned true) or the grid has no rows; otherwise it invokes save, and only
     * with showTips does it post a success notice.
     */
    private void saveDs(boolean showTips) {
        boolean flag = updatePageValue(false);
        if (flag) {
            // 表单验证失败
            return;
        }

        List<PlainField> allPlainFieldList = getSelectedPlainFieldList();
        if (CollectionUtils.isEmpty(allPlainFieldList)) {
            this.getView().showTipNotification("请选择“字段”。");
            return;
        }
        this.getView().invokeOperation(KEY_OP_SAVE);
        if (showTips) {
            this.getView().showSuccessNotification("保存成功");
        }
    }

    /**
     * Counts repo-info records whose name starts with the configuration name. With none, the name
     * is kept; otherwise it gets the suffix _V plus count+1, so "Order" with 2 matches gives
     * "Order_V3". The prefix match also counts names such as "OrderLines".
     */
    private String assemblyRepoName() {
        OrmLocaleValue nameOlv = (OrmLocaleValue) this.getModel().getValue(KEY_NAME);
        String name = nameOlv.getLocaleValue();
        // The first argument is only a query tag built from the class; the filter uses a name%
        // LIKE pattern on the repo-info form.
        int count = ORM.create().count(this.getClass() + "FIELD_VALUE_COUNT", GaiFormIdEnum.GAI_REPO_INFO.getId(), new QFilter("name", "like", name + "%").toArray());
        name = count > 0 ? String.format("%s_V%s", name, count + 1) : name;
        return name;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the field-select dialog's result is handled, and a null return, such as a dialog
        // closed without data, is ignored.
        if (StringUtils.equalsIgnoreCase(actionId, KEY_OP_SELECT_FIELD) && returnData != null) {
            // 选择字段的弹出窗体返回的值
            JSONObject dataJo = parseObj(returnData);
            if (dataJo != null) {
                String entityNumber = dataJo.getString(ENTITY_NUMBER);
                // The entity is set before metadata_tag, so whatever the entity change does to
                // metadata_tag, the dialog's field list is the value initEntityFieldData then
                // reads.
                this.updateBizObjValue(entityNumber);
                String metadataTag = dataJo.getString("metadata_tag");
                this.getModel().setValue("metadata_tag", metadataTag);
                this.initEntityFieldData();
            }
        }
    }

    /**
     * Returns a JSONObject as is, parses a String, and serializes then re-parses anything else,
     * such as a Map, to get a JSONObject; null input gives null.
     */
    public static JSONObject parseObj(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        } else if (obj instanceof String) {
            return JSONObject.parseObject(obj.toString());
        } else {
            return JSONObject.parseObject(JSON.toJSONString(obj));
        }
    }

    /**
     * Grid rows whose enablevaluerepo box is ticked, in grid order; these drive both the value tab
     * combo and the value files uploaded.
     */
    private List<PlainField> getValueFieldList() {
        List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList();
        return selectedPlainFieldList.stream().filter(PlainField::isEnableValueRepo).collect(Collectors.toList());
    }

    /**
     * Returns the field's values as strings in dataset order, skipping nulls; the list is empty
     * when no rows come back. The dataset is closed in finally even if iteration throws.
     */
    List<String> getFieldValueList(String fieldId) {
        String entityNumber = getEntityNumber();
        DataSet rows = getFieldValueDs(fieldId, entityNumber);
        List<String> valueList = new ArrayList<>(10);
        try {
            if (!rows.isEmpty()) {
                Iterator<Row> it = rows.iterator();
                while (it.hasNext()) {
                    Object value = it.next().get(fieldId);
                    if (value != null) {
                        valueList.add(value + "");
                    }
                }
            }
        } finally {
            rows.close();
        }
        return valueList;
    }

    private DataSet getFieldValueDs(String fieldId, String entityNumber) {
        // Fetches only this one field from the entity, with no filter or order, limited to
        // maxvaluecount rows; distinct runs on those rows afterwards, so a limit of 100 over 100
        // rows that are all "Open" yields one value. The int cast needs maxvaluecount to hold a
        // value.
        DataSet rows = QueryServiceHelper.queryDataSet(this.getClass() + "FIELD_VALUE_DOC", entityNumber, fieldId, null, null, (int) this.getModel().getValue(KEY_MAX_VALUE_COUNT));
        rows = rows.distinct();
        return rows;
    }

    /**
     * Always splits by the length limit, whatever the split checkbox shows, and leaves chunkLength
     * unset. Each entity chunk is serialized and wrapped in a CustomizeChunk with the entity name,
     * one wrapper per line. The file is named repoName.txt; with no fields it is empty but is
     * still cached.
     */
    private void uploadFieldMetadataAttachment(String repoName) {
        List<AttachmentTempInfo> attachmentTempInfoList = new ArrayList<>();
        List<EntityChunk> entityChunkList = getEntityChunkList(true, false);
        StringBuilder contentSb = new StringBuilder();
        if (entityChunkList != null) {
            entityChunkList.forEach(entityChunk -> {
                String chunk = JSONObject.toJSONString(entityChunk);
                CustomizeChunk customizeChunk = new CustomizeChunk(chunk, 1L, entityChunk.getEntityName(), "http", "link");
                // An empty builder means nothing has been written yet, so newlines appear only
                // between lines and never before the first.
                if (StringUtils.isEmpty(contentSb)) {
                    contentSb.append(JSONObject.toJSONString(customizeChunk));
                } else {
                    contentSb.append("\n").append(JSONObject.toJSONString(customizeChunk));
                }
            });
        }
        String fileName = String.format("%s.txt", repoName);
        // The text is encoded as UTF-8 into an in-memory stream, which uploadFiles closes after
        // the upload.
        InputStream in = IOUtils.toInputStream(contentSb, Charset.forName("utf-8"));
        AttachmentTempInfo attachmentTempInfo = new AttachmentTempInfo();
        attachmentTempInfo.setFileName(fileName);
        attachmentTempInfo.setInputStream(in);
        attachmentTempInfoList.add(attachmentTempInfo);
        uploadToTempCache(attachmentTempInfoList);
    }

    private void uploadFieldValueAttachment(String repoName, PlainField plainField) {
        List<AttachmentTempInfo> attachmentTempInfoList = new ArrayList<>();
        List<String> valueList = getFieldValueList(plainField.getFieldId());
        if (valueList != null && !valueList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String value : valueList) {
                // Each distinct value becomes its own line, wrapped with the field's display name,
                // so the repo gets one entry per value.
                CustomizeChunk customizeChunk = new CustomizeChunk(value, 1L, plainField.getFieldName(), "http", "link");
                if (StringUtils.isEmpty(sb)) {
                    sb.append(JSONObject.toJSONString(customizeChunk));
                } else {
                    sb.append("\n").append(JSONObject.toJSONString(customizeChunk));
                }
            }
            // When the repo name contains an underscore, the part before the first one leads the
            // file name, and the rest follows the field name. Example: repo "Order_V2" with field
            // "Status" gives "Order.Status_V2.txt". Without one, "Order" gives "Order.Status.txt".
            String[] nameSplit = repoName.split("_", 2);
            String fileName = nameSplit.length > 1 ? String.format("%s.%s_%s.txt", nameSplit[0], plainField.getFieldName(), nameSplit[1]) : String.format("%s.%s.txt", nameSplit[0], plainField.getFieldName());
            InputStream in = IOUtils.toInputStream(sb, Charset.forName("utf-8"));
            AttachmentTempInfo attachmentTempInfo = new AttachmentTempInfo();
            attachmentTempInfo.setFileName(fileName);
            attachmentTempInfo.setInputStream(in);
            attachmentTempInfoList.add(attachmentTempInfo);
        }
        uploadToTempCache(attachmentTempInfoList);
    }

    /**
     * Uploads each temp file to the temp file cache under the form id, closing every stream even
     * when an upload throws. It returns a map whose single key, attachmentpanel, holds the list of
     * file maps; null or empty input gives an empty list under that key.
     */
    private Map<String, Object> uploadFiles(List<AttachmentTempInfo> attachmentTempInfoList) {
        String entityNum = this.getView().getFormShowParameter().getFormId();
        Map<String, Object> allAttaPanelFileMap = new HashMap<>();
        List<Map<String, Object>> fileList = new ArrayList<>();
        if (attachmentTempInfoList != null) {
            attachmentTempInfoList.forEach(attachmentTempInfo -> {
                InputStream inputStream = attachmentTempInfo.getInputStream();
                try {
                    Map<String, Object> attachInfoMap = uploadFileToCache(entityNum, inputStream, attachmentTempInfo.getFileName());
                    fileList.add(attachInfoMap);
                } finally {
                    GaiUtils.safeClose(inputStream);
                }
            });
        }
        allAttaPanelFileMap.put("attachmentpanel", fileList);
        return allAttaPanelFileMap;
    }

    private void uploadToTempCache(List<AttachmentTempInfo> attachmentTempInfoList) {
        IPageCache pageCache = this.getView().getPageCache();
        // Each call replaces the value under this page-cache key, so only the latest batch is
        // held; both callers run saveDs right after, before the next upload overwrites it.
        pageCache.put("TampAttCache" + this.getView().getPageId(), SerializationUtils.toJsonString(uploadFiles(attachmentTempInfoList)));
        this.getView().updateView(KEY_ATTACHMENTPANELAP);
        this.getView().updateView();
        // The panel, the whole view and a refresh operation are updated in that order after the
        // cached panel data is stored.
        this.getView().invokeOperation("refresh");
    }

    /**
     * Builds the panel entry for one file. The size is taken from available() before the stream is
     * read, which for the in-memory streams passed here is the full byte count. On an I/O error
     * the error is logged and the returned map holds only the keys set before the failure,
     * possibly none.
     */
    private Map<String, Object> uploadFileToCache(String entityNum, InputStream in, String fileName) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = null;
        int size = 0;
        Map<String, Object> attaMap = new HashMap<>();
        try {
            size = in.available();
            url = cache.saveAsUrl(fileName, in, 7200);
            String prefix = RequestContext.get().getClientFullContextPath();
            // The client context path gets a trailing slash when it lacks one, so exactly one
            // slash joins it to the cached file's relative url.
            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }
            url = prefix + url;

            log.info("文件 " + fileName + " 已上传至临时文件服务器, 其临时存储路径: " + url);
            attaMap.put("name", fileName);
            attaMap.put("size", size);
            String fileType = "";
            // The type is the text after the last dot, so "Order.Status_V2.txt" gives "txt"; a
            // name without a dot logs an error and keeps an empty type.
            String[] fileNames = fileName.trim().split("\\.");
            if (fileNames.length < 2) {
                log.error("获取文件类型失败");
            } else {
                fileType = fileNames[fileNames.length - 1];
            }
            attaMap.put("type", fileType);
            // The uid joins the current milliseconds with a random number from 0 to 999, and
            // createdate and lastModified share one timestamp.
            attaMap.put("uid", "rc-upload-" + new Date().getTime() + "-" + RandomUtils.nextInt(0, 1000));
            attaMap.put("url", url);
            attaMap.put("status", "success");
            attaMap.put("entityNum", entityNum);
            attaMap.put("client", "web");
            long time = new Date().getTime();
            attaMap.put("createdate", time);
            attaMap.put("lastModified", time);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            log.error(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }

        return attaMap;
    }

    /**
     * Loads the bos_entityobject record whose number matches and stores it in the entity field; an
     * empty number leaves the field unchanged.
     */
    private void updateBizObjValue(String entityNumber) {
        if (StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter(NUMBER, "=", entityNumber).toArray());
            this.getModel().setValue(KEY_BD_ENTITYNUMBER, bosEntityobject);
            this.getView().updateView(KEY_BD_ENTITYNUMBER);
        }
    }

    /**
     * 获取最后一个附件信息
     *
     * @param bizobjCfgPkId 字段配置id
     */
    private static Map<String, Object> getLastAttachmentInfoMap(long bizobjCfgPkId) {
        List<Map<String, Object>> list = getAttachmentList(bizobjCfgPkId);
        if (CollectionUtils.isNotEmpty(list)) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * Returns the cfg record's panel attachments, or a new empty list when there are none, so
     * callers can take its size and subList without null checks.
     */
    private static List<Map<String, Object>> getAttachmentList(long bizobjCfgPkId) {
        List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(GAI_N2A_BIZOBJ_CFG, bizobjCfgPkId, KEY_ATTACHMENTPANELAP);
        return CollectionUtils.isNotEmpty(list) ? list : new ArrayList<>(1);
    }

    /**
     * Shows the empty panel first and stops there when metadata_tag holds no fields for the
     * current entity. Otherwise it queries up to 100 rows of the selected fields and builds one
     * JSON object per row keyed by field id; date and datetime values use the KD date format and
     * nulls become "".
     */
    private void previewData() {
        this.getView().setVisible(false, KEY_FLEX_PREVIEWBIZOBJDATA);
        this.getView().setVisible(true, KEY_FLEX_PREVIEW_BIZOBJ_EMPTY);
        String entityNumber = getEntityNumber();
        List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
        if (CollectionUtils.isEmpty(allPlainFieldList)) {
            return;
        }
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
        // Distinct ids keep the select list from repeating a column; the row loop still walks the
        // full field list, so a repeated id writes the same key twice.
        List<String> fieldIdList = allPlainFieldList.stream().map(PlainField::getFieldId).distinct().collect(Collectors.toList());
        String selectFields = StringUtils.join(fieldIdList, ",");
        DynamicObjectCollection doc = QueryServiceHelper.query(entityNumber, selectFields, null, null, 100);
        JSONArray dataJa = new JSONArray();
        this.getView().setVisible(false, KEY_FLEX_PREVIEW_BIZOBJ_EMPTY);
        this.getView().setVisible(true, KEY_FLEX_PREVIEWBIZOBJDATA);
        if (doc != null && doc.size() > 0) {
            for (DynamicObject dynamicObject : doc) {
                JSONObject rowJo = new JSONObject();
                for (int i = 0; i < allPlainFieldList.size(); i++) {
                    PlainField plainField = allPlainFieldList.get(i);
                    String fieldId = plainField.getFieldId();
                    Object fieldValue = dynamicObject.get(fieldId);
                    if (fieldValue != null) {
                        if (StringUtils.equalsIgnoreCase(plainField.getFieldType(), FieldTypeEnum.DATE.getId()) || StringUtils.equalsIgnoreCase(plainField.getFieldType(), FieldTypeEnum.DATETIME.getId())) {
                            fieldValue = KDDateFormatUtils.getDateFormat().format(fieldValue);
                        }
                    }
                    String fieldValueStr = fieldValue != null ? fieldValue.toString() : "";
                    rowJo.put(fieldId, fieldValueStr);
                }
                dataJa.add(rowJo);
            }
        }
        CodeEdit codeEdit = this.getControl(KEY_CODEEDITAP);
        // Rows are pretty-printed; an empty result shows "[]" instead.
        codeEdit.setText(!dataJa.isEmpty() ? JSONObject.toJSONString(dataJa, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty) : "[]");
        this.getView().hideLoading();
    }

    private void previewChunk() {
        this.getView().setVisible(false, KEY_FLEX_PREVIEWBIZOBJDATA);
        this.getView().setVisible(true, KEY_FLEX_PREVIEW_BIZOBJ_EMPTY);
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
        this.getView().setVisible(false, KEY_FLEX_PREVIEW_BIZOBJ_EMPTY);
        this.getView().setVisible(true, KEY_FLEX_PREVIEWBIZOBJDATA);
        // The split checkbox chooses between one chunk and length-limited chunks, and
        // countChunkLength is on so each split chunk shows its serialized length; no fields gives
        // "[]".
        boolean split = (boolean) this.getModel().getValue(KEY_CHECK_BOX_SPLIT);
        CodeEdit codeEdit = this.getControl(KEY_CODEEDITAP_CHUNK);
        List<EntityChunk> entityChunkList = getEntityChunkList(split, true);
        codeEdit.setText(entityChunkList != null && !entityChunkList.isEmpty() ? JSONObject.toJSONString(entityChunkList, SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat) : "[]");
        this.getView().hideLoading();
    }

    /**
     * Shows the selected field's values as a pretty-printed JSON array of strings, built by the
     * same query as the upload but without the CustomizeChunk wrapping the upload adds.
     */
    private void previewFieldValueChunk(String fieldId) {
        this.getView().setVisible(false, KEY_FLEX_PREVIEWBIZOBJDATA);
        this.getView().setVisible(true, KEY_FLEX_PREVIEW_BIZOBJ_EMPTY);
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));
        this.getView().setVisible(false, KEY_FLEX_PREVIEW_BIZOBJ_EMPTY);
        this.getView().setVisible(true, KEY_FLEX_PREVIEWBIZOBJDATA);
        CodeEdit codeEdit = this.getControl(KEY_CODEEDITAP_FIELD_VALUE);
        codeEdit.setText(JSONObject.toJSONString(getFieldValueList(fieldId), SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat));
        this.getView().hideLoading();
    }

    /**
     * Returns null when metadata_tag has no fields for the current entity. It builds one
     * EntityChunk with the form's entity description, the number as key and the name from the
     * loaded entity record, plus one FieldChunk per field, with desc set to the display name, name
     * to the id, and the enum map only when non-empty.
     */
    private List<EntityChunk> getEntityChunkList(boolean split, boolean countChunkLength) {
        String entityNumber = getEntityNumber();
        List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
        if (CollectionUtils.isEmpty(allPlainFieldList)) {
            return null;
        }
        DynamicObject entityDo = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter(NUMBER, "=", entityNumber).toArray());
        EntityChunk entityChunk = new EntityChunk();
        entityChunk.setEntityDesc((String) this.getModel().getValue(KEY_ENTITYDESC));
        entityChunk.setEntityKey(entityNumber);
        OrmLocaleValue nameOlv = (OrmLocaleValue) entityDo.get(KEY_NAME);
        entityChunk.setEntityName(nameOlv.getLocaleValue());
        PartialEntityFields partialEntityFields = new PartialEntityFields();
        entityChunk.setPartialEntityFields(partialEntityFields);
        List<FieldChunk> fieldChunkList = new ArrayList<>(10);
        allPlainFieldList.forEach(plainField -> {
            FieldChunk fieldChunk = new FieldChunk();
            fieldChunk.setDesc(plainField.getFieldName());
            fieldChunk.setName(plainField.getFieldId());
            fieldChunk.setType(plainField.getFieldType());
            Map<String, Object> enumKv = plainField.getEnumKv();
            fieldChunk.setEnumKv(enumKv != null && !enumKv.isEmpty() ? enumKv : null);
            fieldChunkList.add(fieldChunk);
        });
        List<EntityChunk> entityChunkList;
        // Unsplit mode gives one chunk with every field, and it carries the form's field
        // description only when enablefielddesc is ticked.
        if (!split) {
            if ((boolean) this.getModel().getValue(KEY_ENABLE_FIELD_DESC)) {
                partialEntityFields.setDesc((String) this.getModel().getValue(KEY_FIELD_DESC));
            }
            partialEntityFields.setFields(fieldChunkList);
            entityChunk.setPartialEntityFields(partialEntityFields);
            entityChunkList = Collections.singletonList(entityChunk);
        } else {
            entityChunkList = createEntityChunks(entityChunk, fieldChunkList, partialEntityFields, countChunkLength);
        }
        return entityChunkList;
    }

    /**
     * Packs fields greedily into chunks that fit the form's length limit. Each outer pass adds
     * fields from startIndex until the JSON of the candidate list would pass the remaining budget
     * minus the length of the "contains ... fields" sentence for those names. A single field
     * larger than the budget is kept alone, so each pass takes at least one field and the loop
     * ends.
     */
    public List<EntityChunk> createEntityChunks(EntityChunk entityChunk, List<FieldChunk> fieldChunkList, PartialEntityFields partialEntityFields, boolean countChunkLength) {
        // The skeleton of a chunk's JSON with empty strings and no field array, 92 characters,
        // counted once before packing.
        int templateLength = "{\"entityKey\":\"\",\"entityName\":\"\",\"entityDesc\":\"\",\"partialEntityFields\":{\"desc\":\"\",\"fields\":}}".length();
        int maxChunkLength = (int) this.getModel().getValue(KEY_CHUNK_LENGTHLIMIT);
        // Null values count as zero length. The partial description is whatever is set on entry,
        // and getEntityChunkList leaves it unset in split mode. Example: limit 1000, entity
        // description 20, key 10, name 4 gives a budget of 1000-92-20-10-4 = 874.
        int remainingLength = maxChunkLength - templateLength - StringUtils.length(entityChunk.getEntityDesc()) - StringUtils.length(entityChunk.getEntityKey()) - StringUtils.length(entityChunk.getEntityName()) - StringUtils.length(entityChunk.getPartialEntityFields().getDesc());

        List<EntityChunk> entityChunkList = new ArrayList<>(10);
        int startIndex = 0;
        while (startIndex < fieldChunkList.size()) {
            List<FieldChunk> tempFieldChunkList = new ArrayList<>(10);
            int tempLength = 0;
            for (int i = startIndex; i < fieldChunkList.size(); i++) {
                tempFieldChunkList.add(fieldChunkList.get(i));
                // The whole candidate list is re-serialized at each step, so the measured length
                // always includes the commas and brackets joining the fields.
                tempLength = JSONObject.toJSONString(tempFieldChunkList).length();
                String fieldNameJoined = tempFieldChunkList.stream().map(FieldChunk::getDesc).collect(Collectors.joining("、"));
                String fieldsDesc = String.format("该表包含%s等字段信息。", fieldNameJoined);
                // The sentence length is subtracted whether or not enablefielddesc is ticked, so
                // every chunk leaves room for it.
                int tempRemainingLength = remainingLength - fieldsDesc.length();
                // The field that overflows is dropped from this chunk, unless it is the chunk's only
                // field. startIndex was not advanced past it, so the next outer pass starts with it.
                if (tempLength > tempRemainingLength && tempFieldChunkList.size() > 1) {
                    tempFieldChunkList.remove(tempFieldChunkList.size() - 1);
                    break;
                }
                startIndex = i + 1;
            }
            // The same partialEntityFields and entityChunk objects are reused by every pass; the
            // copy below keeps chunks already added from changing.
            partialEntityFields.setFields(tempFieldChunkList);

            String fieldNameJoined = tempFieldChunkList.stream().map(FieldChunk::getDesc).collect(Collectors.joining("、"));

            // Each chunk's description names only the fields it carries; with the box unticked,
            // the description stays as it was on entry.
            if ((boolean) this.getModel().getValue(KEY_ENABLE_FIELD_DESC)) {
                partialEntityFields.setDesc(String.format("该表包含%s等字段信息。", fieldNameJoined));
            }

            entityChunk.setPartialEntityFields(partialEntityFields);
            // 通过序列化复制一份，避免后续修改影响已加入的分块
            EntityChunk tempEntityChunk = JSONObject.parseObject(JSONObject.toJSONString(entityChunk), EntityChunk.class);
            if (countChunkLength) {
                // chunkLength is the length of the copy's own JSON, measured before the length
                // itself is set on it.
                tempEntityChunk.setChunkLength(JSONObject.toJSONString(tempEntityChunk).length());
            }
            entityChunkList.add(tempEntityChunk);
        }
        return entityChunkList;
    }

    /**
     * Returns true only when no entity is chosen, after showing a tip, and false otherwise. It
     * rebuilds metadata_tag as a DataSourceMetadata with a single FieldInfo for the current entity
     * holding the grid rows, so field lists stored for any other entity are dropped.
     */
    private boolean updatePageValue(boolean isInit) {
        String entityNumber = getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            this.getView().showTipNotification("请选择“业务对象”。");
            return true;
        }
        List<PlainField> allPlainFieldList = getSelectedPlainFieldList();
        DataSourceMetadata model = new DataSourceMetadata();
        List<FieldInfo> fieldInfoList = new ArrayList<>();
        FieldInfo fieldInfo = new FieldInfo();
        fieldInfo.setEntityNumber(entityNumber);
        fieldInfo.setPlainFieldList(allPlainFieldList);
        fieldInfoList.add(fieldInfo);
        model.setFieldInfoList(fieldInfoList);
        String modelStr = JSONObject.toJSONString(model);
        DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITYNUMBER);
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(KEY_NAME);
        if (name == null || name.isEmpty() || StringUtils.isEmpty(name.getLocaleValue())) {
            // A blank name is filled with the entity's name, an underscore and the current time to
            // the second, so each new configuration gets a distinct default name.
            LocaleString localeName = new LocaleString(String.format("%s_%s", entityNumberDo.getString("name"), DateFormatUtils.format(KDDateUtils.now(), "yyyyMMddHHmmss")));
            this.getModel().setValue(KEY_NAME, localeName);
        }
        this.getModel().setValue("metadata", String.format("%s配置", DataSourceTypeEnum.BIZOBJ.getName()));
        this.getModel().setValue("metadata_tag", modelStr);
        // Rebuilding the grid from the value just written keeps grid and metadata_tag in step, and
        // fills in a default field description when it is blank.
        initEntityFieldData();
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing the form skips the unsaved-change check, so no save prompt appears.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // On an entity change, loadModelData finds no FieldInfo for the new number in the old
        // metadata_tag and empties the grid; updatePageValue then stores the new entity with an
        // empty field list.
        if (StringUtils.equalsIgnoreCase(name, KEY_BD_ENTITYNUMBER)) {
            CodeEdit codeEdit = this.getControl(KEY_CODEEDITAP);
            codeEdit.setText("[]");
            CodeEdit codeEditChunk = this.getControl(KEY_CODEEDITAP_CHUNK);
            codeEditChunk.setText("[]");
            loadModelData();
            updatePageValue(false);
        } else if (StringUtils.equalsIgnoreCase(name, KEY_CHECK_BOX_SPLIT)) {
            // Toggling the split checkbox redraws the chunk preview with the new mode.
            previewChunk();
        } else if (StringUtils.equalsIgnoreCase(name, KEY_VALUE_FIELD_LIST)) {
            // The new value of the combo's first change entry is the field id whose values are
            // previewed.
            previewFieldValueChunk((String) changeData[0].getNewValue());
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Clearing the copied name lets the next resync give the copy a fresh default name, and
        // later repo naming starts from that name.
        this.getModel().setValue(KEY_NAME, null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The init flag stays in the page cache only while loadModelData runs below.
        this.getCache().put(CACHE_KEY_IS_INIT, "true");
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(KEY_NAME);
        // The title shows the configuration name when there is one, and the plain form caption
        // when the name is empty.
        String formTitle = StringUtils.isEmpty(name.getLocaleValue()) ? "业务对象知识库" : String.format("业务对象知识库 - %s", name.getLocaleValue());
        this.getView().setFormTitle(new LocaleString(formTitle));
        this.getCache().put(CACHE_KEY_TEMP_NAME, name.getLocaleValue());
        // Index-method choices are loaded on each bind; createRepo sends whichever value is
        // selected.
        List<ComboItem> indexMethodComboItems = GaiFieldTypeInitUtils.createEmbeddingComboItem();
        ComboEdit indexMethod = (ComboEdit) this.getView().getControl(KEY_INDEX_METHOD);
        indexMethod.setComboItems(indexMethodComboItems);
        loadModelData();
        this.getCache().remove(CACHE_KEY_IS_INIT);
    }


    /**
     * Returns "" when no entity is chosen, so callers test the result with isEmpty and never check
     * it for null.
     */
    private String getEntityNumber() {
        DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITYNUMBER);
        String entityNumber = "";
        if (entityNumberDo != null) {
            entityNumber = entityNumberDo.getString(NUMBER);
        }
        return entityNumber;
    }


    private void loadModelData() {
        String entityNumber = getEntityNumber();
        // All panels are hidden first, then the entity or empty-state set is shown, so both sets
        // never appear together.
        this.getView().setVisible(false, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_EMPTY, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
        if (StringUtils.isNotEmpty(entityNumber)) {
            this.getView().setVisible(false, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY);
            this.getView().setVisible(true, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
            this.initEntityFieldData();
        } else {
            this.getView().setVisible(false, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
            this.getView().setVisible(true, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY);
        }
    }


    /**
     * Reads the field list from metadata_tag, not from the grid. The entity number is matched
     * case-insensitively and the first match wins; a blank value or no match gives an empty list.
     */
    private List<PlainField> getPlainFieldListFromMetadata(String entityNumber) {
        List<PlainField> plainFieldList = new ArrayList<>();
        String modelStr = (String) this.getModel().getValue("metadata_tag");
        DataSourceMetadata model = null;
        if (StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = model.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }

    /**
     * 业务对象的字段信息
     */
    private void initEntityFieldData() {
        String entityNumber = getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
        // The grid is cleared before refilling, so its rows come only from metadata_tag; with no
        // matching fields it ends empty.
        this.getModel().deleteEntryData(KEY_FIELD_ENTRYENTITY);
        int size = allPlainFieldList.size();
        if (size > 0) {
            IDataModel dataModel = this.getModel();
            // Rows are created in one batch and then filled by index, which follows the list
            // order.
            dataModel.batchCreateNewEntryRow(KEY_FIELD_ENTRYENTITY, size);
            for (int i = 0; i < allPlainFieldList.size(); i++) {
                PlainField plainField = allPlainFieldList.get(i);
                dataModel.setValue("fieldid", plainField.getFieldId(), i);
                dataModel.setValue("fieldname", plainField.getFieldName(), i);
                Map<String, Object> enumKv = plainField.getEnumKv();
                dataModel.setValue("enumkv", enumKv != null && !enumKv.isEmpty() ? JSONObject.toJSONString(enumKv) : null, i);
                dataModel.setValue("fieldtype", plainField.getFieldType(), i);
                dataModel.setValue("fieldid", plainField.getFieldId(), i);
                dataModel.setValue("entitykey", plainField.getEntityKey(), i);
                dataModel.setValue("enablevaluerepo", plainField.isEnableValueRepo(), i);
                // Each row's field id is locked while its other columns stay editable, and those
                // edits reach metadata_tag through updatePageValue.
                this.getView().setEnable(false, i, "fieldid");
            }
            String fieldDesc = (String) this.getModel().getValue(KEY_FIELD_DESC);
            if (StringUtils.isEmpty(fieldDesc)) {
                String fieldNameJoined = allPlainFieldList.stream().map(PlainField::getFieldName).collect(Collectors.joining("、"));
                // The joined names are cut to 50 characters plus "..." when longer, so a
                // 60-character join keeps its first 50 characters before being put into the
                // default sentence.
                fieldNameJoined = fieldNameJoined.length() > 50 ? fieldNameJoined.substring(0, 50) + "..." : fieldNameJoined;
                fieldDesc = String.format("该表包含%s等字段信息。", fieldNameJoined);
                this.getModel().setValue(KEY_FIELD_DESC, fieldDesc);
            }
        }
    }


}
