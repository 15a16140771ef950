/*
 * Backs the configuration form of a flow node that queries a business object, reading and writing
 * a BillNLQueryAction taken from the flow. initData pushes the action's saved LLM, prompts, query
 * metadata, filter rows and business object into the form, and saveDataToFlow reads them back
 * through clickQueryEntity. The two metadata tags, metadata_tag for queried fields and
 * filtermetadata_tag for filter fields, are state shared by most methods: row deletes trim them,
 * and the field-selection modal replaces them. Choosing a business object or returning from the
 * modal rebuilds the output parameter tree or the filter rows from those tags. nodeValidate
 * reports an error until a business object and then an LLM are chosen.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.QueryEntityConfig;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.LLMTaskType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.common.QueryCommonOperator;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.config.utils.ParamDefinitionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryEntityFlowConfigPlugin extends AbstractFlowConfigPlugin<BillNLQueryAction> implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(QueryEntityFlowConfigPlugin.class);

    /**
     * Used as the custom-parameter name passed to the field-selection form, as the key read from
     * the JSON it returns, and as the model field that updateBizObjValue writes.
     */
    public static final String ENTITY_NUMBER = "entityNumber";
    /**
     * Property read from the selected business object, and also the filter column used to look one
     * up in bos_entityobject.
     */
    public static final String NUMBER = "number";
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";
    private static final String LLM = "llm";
    private static final String USER_PROMPT = "user_prompt";
    private static final String SYS_PROMPT = "sys_prompt";

    /**
     * Form id of the modal field selector; itemClick opens it for both query fields and filter
     * fields.
     */
    private static final String QUERY_OBJ_FIELD_SEL = "query_obj_field_sel";

    /**
     * Primary key of the gai_prompt record whose prompt_tag is the default system prompt whenever
     * the form's system prompt tag is empty.
     */
    private static final long FID = 2224086256877330432L;

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{
                "toolbar_output", "advcontoolbarap4"
        });
    }

    @Override
    protected void setComboItem() {
        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit inputEdit = (ComboEdit) this.getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);
        String id = String.valueOf(getFlow().getId());
        List<ComboItem> items = GaiFieldTypeInitUtils.createLlmComboItem(LLMTaskType.PROCESS.getId(), id);
        ComboEdit comboEdit = this.getView().getControl("llm");
        comboEdit.setComboItems(items);
        List<ComboItem> outputItemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit outputEdit = (ComboEdit) this.getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(outputItemList);

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean ispreset = (Boolean)getGaiProcessView().getModel().getValue("ispreset");
        if(ispreset) {
            getView().setEnable(true, new String[]{"llm"});
            getView().setEnable(false, new String[]{"advconap", "advconap2", "user_prompt","flexpanelap"});

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (e.getEntryProp().getName().equals(KEY_ENTRYENTITY_OUTPUT)) {
            // Snapshot taken before any removal, so a cancel can restore the tag to its state
            // before this delete began.
            String originalMetaData = (String)this.getModel().getValue("metadata_tag");
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                // Re-read on every pass so that the removal done for the previous row is kept, not
                // overwritten.
                String  metaData = (String)this.getModel().getValue("metadata_tag");
                String fullName = ParamDefinitionUtils.getParamFullName(getModel().getEntryEntity(e.getEntryProp().getName()), PARAM_TREE_OUTPUT_CONFIG.getNameKey(), e.getRowIndexs()[i]);
                // Children of the result array are compared by their own name, so result.count is
                // treated like count.
                if(fullName.startsWith("result.")){
                    fullName = fullName.substring("result.".length());
                }
                // These six names are the ids that insertOutputVar always appends, so none of the
                // fixed result fields can be deleted by the user.
                if(fullName.equals("filter") || fullName.equals("metaData") || fullName.equals("message")
                        || fullName.equals("count") || fullName.equals("status")
                        || fullName.equals("result")){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s是固定字段，不允许删除", "Common_DELETE_1", "ai-gai-plugin"), fullName), 3000);
                    // Cancelling here stops the whole multi-row delete at the first fixed field.
                    // Metadata ids already removed for earlier rows in this loop are restored.
                    getModel().setValue("metadata_tag", originalMetaData);
                    e.setCancel(true);
                    return;
                }

                // Writes back after each row so the next pass reads the shortened tag.
                metaData = QueryCommonOperator.reomveFieldId(metaData, fullName);
                getModel().setValue("metadata_tag",metaData);
            }
        } else if (e.getEntryProp().getName().equals("filter")) {
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                // Read again per row so removals for several selected filter rows accumulate.
                String  metaData = (String)this.getModel().getValue("filtermetadata_tag");
                DynamicObject dyn = (DynamicObject) this.getModel().getEntryRowEntity(e.getEntryProp().getName(), e.getRowIndexs()[i]);
                String fullName = (String) dyn.get("filtername");
                metaData = QueryCommonOperator.reomveFieldId(metaData, fullName);
                getModel().setValue("filtermetadata_tag",metaData);
            }
        }
    }


    /**
     * Returns an empty string when a business object is chosen; nodeValidate treats the empty
     * string as passing.
     */
    public String checkBill(){
        DynamicObject entityNumber = (DynamicObject) getModel().getValue("entitynumber");
        if (entityNumber == null){
            return ResManager.loadKDString("请选择业务对象。", "GaiProcessRepoReplySetPlugin_0", "ai-gai-plugin");
        }
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        String validMessage = checkBill();
        validMessage = validMessage.length() == 0 ? checkLlm() : validMessage;
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setValidMessage(validMessage);
        if (StringUtils.isNotBlank(validMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
        } else {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        }
        return validateInfo;
    }

    /**
     * Same convention as checkBill: the localized message when no model is chosen, the empty
     * string otherwise.
     */
    public String checkLlm(){
        String llm = (String) getModel().getValue("llm");
        if (StringUtils.isBlank(llm)){
            return ResManager.loadKDString("请选择语言模型。", "GaiProcessRepoReplySetPlugin_0", "ai-gai-plugin");
        }
        return "";
    }

    /**
     * Looks up one gai_prompt record by name and returns its prompt_tag, or null when no record
     * matches.
     */
    public String queryPromptTemplate(String name){
        QFilter qFilter = new QFilter("name","=",name);
        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,prompt_tag";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_prompt", selectFields, qFilters);
        if(dynamicObject == null){
            return null;
        }
        return dynamicObject.getString("prompt_tag");
    }
    /**
     * Same lookup by primary key; clickQueryEntity and initData call it with FID to get the
     * default system prompt.
     */
    public String queryPromptTemplate(Long fid){
        QFilter qFilter = new QFilter("id","=",fid);
        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,prompt_tag";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_prompt", selectFields, qFilters);
        if(dynamicObject == null){
            return null;
        }
        return dynamicObject.getString("prompt_tag");
    }

    /**
     * Builds the node config from the form. The system prompt comes from the large-text control's
     * tag field, falls back to the template at FID, then to the plain sys_prompt field if still
     * empty. The user prompt comes from its tag field, else from the plain user_prompt field.
     */
    private void clickQueryEntity(Flow flow){
        BillNLQueryAction queryEntityAction =  getAction(flow);
        LargeTextOtherEdit sysLargeTextEdit = (LargeTextOtherEdit) this.getView().getControl(SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        String sysPrompt = (String)this.getModel().getValue(sysTagFieldKey);
        if(sysPrompt.length()==0){
            sysPrompt = queryPromptTemplate(FID);
        }
        LargeTextOtherEdit userLargeTextEdit = (LargeTextOtherEdit) this.getView().getControl(USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        String llm = (String)this.getModel().getValue(LLM);
        String userPrompt = (String)this.getModel().getValue(userTagFieldKey);
        if(StringUtils.isEmpty(userPrompt)){
            userPrompt = (String)this.getModel().getValue(USER_PROMPT);
        }
        if(StringUtils.isEmpty(sysPrompt)){
            sysPrompt = (String)this.getModel().getValue(SYS_PROMPT);
        }

        QueryEntityConfig queryEntityConfig = new QueryEntityConfig(llm,userPrompt,sysPrompt);
        queryEntityAction.setQueryENtityConfig(queryEntityConfig);
        // Both metadata tags are copied as they stand, so the action stores the same strings that
        // loadMessage later puts back.
        queryEntityAction.setMetaData((String)this.getModel().getValue("metadata_tag"));
        queryEntityAction.setFilter((String)this.getModel().getValue("filtermetadata_tag"));
        // A missing entity leaves the bill id null.
        Object entityPkValue = getEntityPkValue();
        // The business object's primary key is stored as the bill id; loadMessage sets it back
        // into entitynumber.
        queryEntityAction.setBillId(entityPkValue == null ? null : String.valueOf(entityPkValue));
        // Stays null when there are no filter rows rather than becoming an empty list; loadMessage
        // accepts null and then adds no rows.
        List<Var> filterVars = null;
        DynamicObjectCollection filterDoc = this.getModel().getEntryEntity("filter");
        if(filterDoc != null && filterDoc.size()>0){
            filterVars = new ArrayList<>();
            for (DynamicObject row : filterDoc) {
                String name = row.getString("filtername");
                String type = row.getString("filtertype");
                String desc = row.getString("filterdesc");
                Var var = new Var(name,type,desc);
                filterVars.add(var);
            }
        }
        queryEntityAction.setFilterList(filterVars);
    }

    /**
     * Primary key of the chosen business object, or null when none is chosen.
     */
    private Object getEntityPkValue() {
        DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue("entitynumber");
        Object entityNumber = null;
        if (entityNumberDo != null){
            entityNumber = entityNumberDo.getPkValue();
        }
        return entityNumber;
    }

    /**
     * Reverse of clickQueryEntity: metadata_tag, the filter rows, filtermetadata_tag and the
     * business object are set from the action. The filter entry is cleared first, so it ends up
     * holding exactly the saved Var list, in its saved order.
     */
    private void loadMessage(BillNLQueryAction queryEntityAction){
        String entityNumber = queryEntityAction.getBillId();
        String metaData = queryEntityAction.getMetaData();
        this.getModel().setValue("metadata_tag",metaData);
        List<Var> filterVars = queryEntityAction.getFilterList();
        EntryType filterEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get("filter");
        this.getModel().getDataEntity(true);
        DynamicObjectCollection filterDoc = this.getModel().getEntryEntity("filter");
        filterDoc.clear();
        if (filterVars != null) {
            for (Var var : filterVars) {
                // Rows are built from the filter entry type looked up above, so they carry the
                // filtername, filtertype and filterdesc properties.
                DynamicObject row = new DynamicObject(filterEntryType);
                row.set("filtername",var.getName());
                row.set("filtertype",var.getType());
                row.set("filterdesc",var.getDesc());
                filterDoc.add(row);
                this.getView().updateView("filter");
            }
        }
        String filterMetadataTag = queryEntityAction.getFilter();
        this.getModel().setValue("filtermetadata_tag",filterMetadataTag);
        this.getModel().setValue("entitynumber",entityNumber);
    }

    @Override
    public void initData() {
        super.initData();
        Flow flow = getFlow();
        BillNLQueryAction queryEntityAction =  getAction(flow);
        LargeTextOtherEdit sysLargeTextEdit = (LargeTextOtherEdit) this.getView().getControl(SYS_PROMPT);
        String sysTagFieldKey = sysLargeTextEdit.getTagFieldKey();
        String sysPrompt = (String)this.getModel().getValue(sysTagFieldKey);
        // An empty system prompt tag gets the template at FID, written to both the plain field and
        // the tag field so that clickQueryEntity later reads a value.
        if(sysPrompt.length()==0){
            sysPrompt = queryPromptTemplate(FID);
            this.getModel().setValue(SYS_PROMPT,sysPrompt);
            this.getModel().setValue(sysTagFieldKey,sysPrompt);
        }
        LargeTextOtherEdit userLargeTextEdit = (LargeTextOtherEdit) this.getView().getControl(USER_PROMPT);
        String userTagFieldKey = userLargeTextEdit.getTagFieldKey();
        QueryEntityConfig queryEntityConfig = queryEntityAction.getQueryENtityConfig();
        // A saved config replaces the defaults, including any template prompt just filled in.
        if(queryEntityConfig!=null) {
            this.getModel().setValue(LLM,queryEntityConfig.getLlm());
            this.getModel().setValue(USER_PROMPT,queryEntityConfig.getUserPrompt());
            this.getModel().setValue(SYS_PROMPT,queryEntityConfig.getSysPrompt());
            this.getModel().setValue(sysTagFieldKey,queryEntityConfig.getSysPrompt());
            this.getModel().setValue(userTagFieldKey,queryEntityConfig.getUserPrompt());
        }
        List<ParamDefinition> inputParams = queryEntityAction.getParamByGroup(queryEntityAction.getInputParamGroup());
        // A node with no input parameters gets one private string parameter named question, so a
        // new node starts with the user's question as its input.
        if (CollectionUtils.isEmpty(inputParams)) {
            BasicParamDefinition queryParamDefinition = ParamDefinitionBuilder.string("question").asInput().makePrivate()
                    .description(ResManager.loadKDString("用户的提问", "GaiProcessRepoReplySetPlugin_0", "ai-gai-plugin")).build();
            ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel()).loadTreeData(flow,
                    Collections.singletonList(queryParamDefinition));
        }
        loadMessage(queryEntityAction);
        // Preset processes keep the model selectable; afterBindData also locks the prompt panels.
        Boolean ispreset = (Boolean)getGaiProcessView().getModel().getValue("ispreset");
        if(ispreset) {
            getView().setEnable(true, new String[]{"llm"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(KEY_INPUT_NAME)) {
            // Only the first change in the change set is checked.
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_INPUT_NAME,KEY_ENTRYENTITY_INPUT,data);
        }
        if (propertyName.equals(KEY_OUTPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_OUTPUT_NAME,KEY_ENTRYENTITY_OUTPUT,data);
        }
        if (propertyName.equals("entitynumber")){
            ChangeData data = e.getChangeSet()[0];
            // Clearing the business object returns at once, so existing rows and tags are left as
            // they are.
            if(data.getNewValue() == null){
                return;
            }
            DynamicObject newEntityNumber = (DynamicObject) data.getNewValue();
            DynamicObject oldEntityNumber = (DynamicObject) data.getOldValue();
            // A change to the same business object number, including a reselect of the same
            // object, keeps the configured output and filter rows. A different object wipes both,
            // with the old object's query and filter fields, and rebuilds the output. Clearing the
            // selection does nothing.
            if(newEntityNumber != null && oldEntityNumber != null){
                if(newEntityNumber.getString("number").equals(oldEntityNumber.getString("number"))){
                    return;
                }else {
                    getModel().deleteEntryData(KEY_ENTRYENTITY_OUTPUT);
                    getModel().deleteEntryData("filter");
                    getModel().setValue("metadata_tag", null);
                    getModel().setValue("filtermetadata_tag", null);
                    initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
                }
            }else if (newEntityNumber != null && oldEntityNumber == null){
                initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
            }
        }

    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent event) {
        super.itemClick(event);
        String key = event.getItemKey();
        if("addqueryparam".equals(key)) {

            if (getEntityNumber().isEmpty()) {
                return;
            }
            //显示加载中
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(QUERY_OBJ_FIELD_SEL);
            fsp.setCustomParam(ENTITY_NUMBER, getEntityNumber());
            // Passes the current query selection so the selector receives the fields already
            // chosen.
            fsp.setCustomParam("metadata_tag",getModel().getValue("metadata_tag"));
            // The action id selectqueryparam sends the selector's result to the query branch of
            // closedCallBack.
            fsp.setCloseCallBack(
                    new CloseCallBack(
                            this,
                            "selectqueryparam"));


            StyleCss css = new StyleCss();
            css.setWidth("80%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
            // Loading is hidden right after showForm, so the indicator covers only opening the
            // modal.
            getView().hideLoading();
        } else if("addfilterparam".equals(key)){

            if (getEntityNumber().isEmpty()) {
                return;
            }
            //显示加载中
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin")));

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(QUERY_OBJ_FIELD_SEL);
            fsp.setCustomParam(ENTITY_NUMBER, getEntityNumber());
            // The filter selector is seeded from filtermetadata_tag instead, so the query and
            // filter selections stay separate.
            fsp.setCustomParam("metadata_tag",getModel().getValue("filtermetadata_tag"));
            fsp.setCloseCallBack(
                    new CloseCallBack(
                            this,
                            "filterqueryparam"));


            StyleCss css = new StyleCss();
            css.setWidth("80%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
            getView().hideLoading();
        }
    }

    /**
     * Appends six fixed result fields, in the order result, message, filter, count, status,
     * metaData, each with field key must. Their ids are the ones beforeDeleteRow refuses to
     * delete.
     */
    private void insertOutputVar(List<PlainField>list){
        PlainField plainField = new PlainField();
        plainField.setFieldId("result");
        plainField.setFieldName("返回的结果集");
        plainField.setFieldType("Array<Object>");
        plainField.setFieldKey("must");
        list.add(plainField);
        PlainField metaPlainField = new PlainField();
        metaPlainField.setFieldId("message");
        metaPlainField.setFieldName("消息");
        metaPlainField.setFieldType("String");
        metaPlainField.setFieldKey("must");
        list.add(metaPlainField);
        PlainField filterPlainField = new PlainField();
        filterPlainField.setFieldId("filter");
        filterPlainField.setFieldName("过滤条件");
        filterPlainField.setFieldType("String");
        filterPlainField.setFieldKey("must");
        list.add(filterPlainField);
        PlainField countPlainField = new PlainField();
        countPlainField.setFieldId("count");
        countPlainField.setFieldName("条数");
        countPlainField.setFieldType("String");
        countPlainField.setFieldKey("must");
        list.add(countPlainField);
        PlainField statusPlainField = new PlainField();
        statusPlainField.setFieldId("status");
        statusPlainField.setFieldName("成功/失败");
        statusPlainField.setFieldType("Boolean");
        statusPlainField.setFieldKey("must");
        list.add(statusPlainField);
        PlainField metaDataPlainField = new PlainField();
        metaDataPlainField.setFieldId("metaData");
        metaDataPlainField.setFieldName("元数据");
        metaDataPlainField.setFieldType("String");
        metaDataPlainField.setFieldKey("must");
        list.add(metaDataPlainField);
    }
    /**
     * Number of the chosen business object, or the empty string when none; callers bail out on
     * empty.
     */
    private String getEntityNumber() {
        DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue("entitynumber");
        String entityNumber = "";
        if (entityNumberDo != null){
            entityNumber= entityNumberDo.getString(NUMBER);
        }
        return entityNumber;
    }
    /**
     * type output rebuilds the output parameter tree; any other value, as used with filter,
     * rebuilds the filter rows. Both metadata tags are parsed into field lists for the current
     * business object first. An empty entity number does nothing.
     */
    private void initEntityFieldData(String type){
        String entityNumber =  getEntityNumber();
        if(org.apache.commons.lang3.StringUtils.isEmpty(entityNumber)){
            return;
        }
        String modelStr = (String)this.getModel().getValue("metadata_tag");
        List<PlainField> allPlainFieldList = QueryCommonOperator.getPlainFieldListFromMetadata(entityNumber,modelStr);
        String filterModelStr = (String)this.getModel().getValue("filtermetadata_tag");
        List<PlainField> allFilterPlainFieldList = QueryCommonOperator.getPlainFieldListFromMetadata(entityNumber,filterModelStr);
        if(type.equals(KEY_ENTRYENTITY_OUTPUT)){
            // The list now holds at least the six fixed fields, so the size check below always
            // passes here.
            insertOutputVar(allPlainFieldList);
            int size = allPlainFieldList.size();
            if(size>0){
                IDataModel dataModel = (IDataModel)getModel();
                DynamicObjectCollection output = dataModel.getEntryEntity("output");
                List<PlainField> outputList = new ArrayList<>();
                for ( DynamicObject dyn : output){
                    PlainField plainField = new PlainField();
                    plainField.setFieldId(dyn.getString(KEY_OUTPUT_NAME));
                    plainField.setFieldName(dyn.getString(KEY_OUTPUT_DESC));
                    plainField.setFieldType(dyn.getString(KEY_OUTPUT_TYPE));
                    outputList.add(plainField);
                }
                List<PlainField> filterOutputList = new ArrayList<>();
                for(int i = 0; i < allPlainFieldList.size(); i++){
                    PlainField plainField = allPlainFieldList.get(i);
                    if(outputList.stream().filter(e->e.getFieldId().equals(plainField.getFieldId())).count() == 0){
                        filterOutputList.add(plainField);
                    }else {
                        for (int j = 0; j < outputList.size(); j++) {
                            if(outputList.get(j).getFieldId().equalsIgnoreCase(plainField.getFieldId())){
                                outputList.get(j).setFieldKey("must");
                                PlainField field = outputList.get(j);
                                filterOutputList.add(field);
                            }
                        }
                    }
                }

                // The tree is loaded from the query fields followed by the fixed fields, converted
                // to parameter definitions.
                ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG,this.getView(),this.getModel()).loadTreeData(getFlow(), ParamDefinitionUtils.convertPlainFieldToParamDefinition(allPlainFieldList));
            }
            this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        }else{
            // With no query fields selected, the output entry is reset to just the six fixed rows,
            // written directly by row index.
            if(allPlainFieldList.size()==0){
                insertOutputVar(allPlainFieldList);
                getModel().deleteEntryData("output");
                int size = allPlainFieldList.size();
                if(size>0){
                    IDataModel dataModel = (IDataModel)getModel();
                    dataModel.batchCreateNewEntryRow("output", size);
                    for (int i = 0; i < allPlainFieldList.size(); i++) {
                        PlainField plainField = allPlainFieldList.get(i);
                        dataModel.setValue(KEY_OUTPUT_DESC, plainField.getFieldName(), i);
                        dataModel.setValue(KEY_OUTPUT_NAME, plainField.getFieldId(), i);
                        dataModel.setValue(KEY_OUTPUT_TYPE, plainField.getFieldType(), i);
                    }
                }
                this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
            }

            // Merges filter rows with the filter metadata. A field whose id already has a row
            // keeps that row's name, type and description; a new field takes them from the
            // metadata. The entry is then rewritten in metadata order. Example: rows [a], metadata
            // [a, b] gives rows a (kept as edited) then b.
            int size = allFilterPlainFieldList.size();
            if(size > 0){
                IDataModel dataModel = (IDataModel)getModel();
                DynamicObjectCollection input = dataModel.getEntryEntity("filter");
                List<QueryCommonOperator.Field> inputList = new ArrayList<>();
                for ( DynamicObject dyn : input){
                    QueryCommonOperator.Field plainField = new QueryCommonOperator.Field();
                    plainField.setFieldId(dyn.getString("filtername"));
                    plainField.setFieldName(dyn.getString("filterdesc"));
                    plainField.setFieldType(dyn.getString("filtertype"));
                    inputList.add(plainField);
                }
                List<QueryCommonOperator.Field> filterinputList = new ArrayList<>();
                for(int i = 0; i < allFilterPlainFieldList.size(); i++){
                    PlainField plainField = allFilterPlainFieldList.get(i);
                    if(inputList.stream().filter(e->e.getFieldId().equals(plainField.getFieldId())).count() == 0){
                        QueryCommonOperator.Field field = new QueryCommonOperator.Field();
                        field.setFieldId(plainField.getFieldId());
                        field.setFieldName(plainField.getFieldName());
                        field.setFieldType(plainField.getFieldType());
                        filterinputList.add(field);
                    }else {
                        for (int j = 0; j < inputList.size(); j++) {
                            if(inputList.get(j).getFieldId().equalsIgnoreCase(plainField.getFieldId())){
                                QueryCommonOperator.Field field = inputList.get(j);
                                filterinputList.add(field);
                            }
                        }
                    }
                }
                // Rows are deleted and recreated rather than edited in place, so fields no longer
                // in the metadata drop out.
                getModel().deleteEntryData("filter");
                dataModel.batchCreateNewEntryRow("filter", filterinputList.size());
                for (int i = 0; i < filterinputList.size(); i++) {
                    QueryCommonOperator.Field plainField = filterinputList.get(i);
                    dataModel.setValue("filterdesc", plainField.getFieldName(), i);
                    dataModel.setValue("filtername", plainField.getFieldId(), i);
                    dataModel.setValue("filtertype", plainField.getFieldType(), i);
                }
            }else{
                // An empty filter selection clears every filter row.
                getModel().deleteEntryData("filter");
            }
            this.getView().updateView("filter");
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        clickQueryEntity(flow);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * An empty number changes nothing; otherwise the bos_entityobject with that number is loaded
     * and set on the ENTITY_NUMBER field, and that field's view is refreshed.
     */
    private void updateBizObjValue(String entityNumber) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle(
                    "bos_entityobject",
                    new QFilter(NUMBER, "=", entityNumber).toArray());
            this.getModel().setValue(ENTITY_NUMBER, bosEntityobject);
            this.getView().updateView(ENTITY_NUMBER);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId =  closedCallBackEvent.getActionId();
        Object returnData =closedCallBackEvent.getReturnData();

        if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId,"selectqueryparam")) {
            if (returnData != null) {
                JSONObject dataJo = QueryCommonOperator.parseObj(returnData);
                if (dataJo != null) {
                    String entityNumber = dataJo.getString(ENTITY_NUMBER);
                    updateBizObjValue(entityNumber);
                    String metadataTag = dataJo.getString("metadata_tag");
                    getModel().setValue("metadata_tag",metadataTag);
                    initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
                }
            }
        } else if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId,"filterqueryparam")) {
            if (returnData != null) {
                JSONObject dataJo = QueryCommonOperator.parseObj(returnData);
                if (dataJo != null) {
                    String entityNumber = dataJo.getString(ENTITY_NUMBER);
                    updateBizObjValue(entityNumber);
                    String metadataTag = dataJo.getString("metadata_tag");
                    getModel().setValue("filtermetadata_tag",metadataTag);
                    initEntityFieldData("filter");
                }
            }
        }
    }





    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

}
