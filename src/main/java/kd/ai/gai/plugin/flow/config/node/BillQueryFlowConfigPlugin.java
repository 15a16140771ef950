/*
 * Backs the configuration form of a flow node that queries business documents. The user picks a
 * business object, then opens a field-selection form twice: once for the query (output) fields,
 * stored as JSON in metadata_tag, and once for the filter (input) fields, stored in
 * filtermetadata_tag. When each popup closes, closedCallBack writes the returned JSON and calls
 * initEntityFieldData, which rebuilds the output parameter tree or the input rows from that JSON.
 * Deleting a row also removes its field from the matching JSON. On save, saveDataToFlow copies
 * operators, both JSON strings and the business object key into the BillQueryAction, and initData
 * reads them back through loadMessage.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.config.utils.ParamDefinitionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Registers itself as the before-F7 listener of the business object field, but its beforeF7Select
 * adds nothing, so the lookup is left as it is.
 */
public class BillQueryFlowConfigPlugin extends AbstractFlowConfigPlugin<BillQueryAction> implements BeforeF7SelectListener {

    /**
     * Used in three places: as the control key of the business object field, as the custom
     * parameter name sent to the field-selection form, and as the key read back from that form's
     * return data.
     */
    public static final String ENTITY_NUMBER = "entityNumber";
    //元数据标识
    public static final String NUMBER = "number";
    // 出参和入参表格需要特殊处理

    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";

    /**
     * Column keys of an input row; the operator, constant flag, constant value and source
     * parameter columns are carried over unchanged when input rows are rebuilt.
     */
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_INPUT_OPERATOR = "input_operator";
    private static final String KEY_INPUT_ISINPUT = "input_isconstant";
    private static final String KEY_INPUT_VALUE = "input_constant_value";
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";

    /**
     * Column keys of an output row, used when the output table is filled from a plain-field list.
     */
    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";

    private static final String QUERY_OBJ_FIELD_SEL = "query_obj_field_sel";

    /**
     * Returns false for every entry key; after a popup closes, this class refreshes its tables in
     * its own closedCallBack.
     */
    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two toolbars carry the addqueryparam and addfilterparam items that itemClick
        // handles.
        addItemClickListeners("toolbar_input", "toolbar_output");
        // Cast to BasedataEdit, so the ENTITY_NUMBER control has to be a base-data field.
        BasedataEdit filedEdit = (BasedataEdit) getView().getControl(ENTITY_NUMBER);
        filedEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Builds one operator dropdown entry: the label is the compare type's display name and the
     * value is the text stored in input_operator and later saved into the action's custom
     * properties.
     */
    private ComboItem getCompareTypeItem(CompareTypeEnum compareTypeEnum) {
        CompareType compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(compareTypeEnum.getId());
        ComboItem item = null;
        // Two compare-type ids get a literal operator text as their value instead of the
        // metadata's getOperate(); every other id uses getOperate().
        if (compareType.getId().equals("37")){
             item = new ComboItem(compareType.getName(),"is null");
        } else if (compareType.getId().equals("9")){
             item = new ComboItem(compareType.getName(),"is not null");
        } else {
            item = new ComboItem(compareType.getName(),compareType.getOperate());
        }
        return item;
    }

    @Override
    protected void setComboItem() {
        // Source-parameter choices come from the base class's getComboItem, so they list whatever
        // that method returns for this flow.
        List<ComboItem> paramItems = getComboItem();
        ComboEdit inputSourceParam = super.getControl(KEY_INPUT_SOURCEPARAM);
        inputSourceParam.setComboItems(paramItems);
        // The dropdown shows the thirteen compare types in the order they are added here.
        List<ComboItem> compareTypeItems = new ArrayList<>(16);
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.EQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTEQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.IN));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTIN));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNULL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNOTNULL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATER));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESS));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATEROREQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESSOREQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTLIKE));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LIKE));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.BETWEEN));
        //获得操作符下拉控件并添加项
        ComboEdit comboEditValueType = super.getControl(KEY_INPUT_OPERATOR);
        comboEditValueType.setComboItems(compareTypeItems);


        // 出参默认下拉：
        List<ComboItem> outPutitemList = GaiFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit outPutEdit = super.getControl(KEY_OUTPUT_TYPE);

        outPutEdit.setComboItems(outPutitemList);
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // A non-blank message from checkBill marks the node ERROR; a blank one marks it PASS. The
        // node type argument has no effect on the result.
        String validMessage = checkBill();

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


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // The base handling runs first; the rest only touches the two JSON tags and may cancel the
        // deletion.
        super.beforeDeleteRow(e);
        //如果删除的是输出，则将元数据中的对应字段删除
        if (e.getEntryProp().getName().equals("output")){
            // Snapshot taken before the loop so that, if a built-in row turns up partway through,
            // the removals already applied in this loop can be rolled back. Example: deleting rows
            // billno and status first strips billno from the tag, then hits status, restores the
            // snapshot and cancels the whole deletion.
            String originalMetaData = (String) this.getModel().getValue("metadata_tag");
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                // Re-read on every pass so that each removal builds on the previous one.
                String metaData = (String) this.getModel().getValue("metadata_tag");
                String fullName = ParamDefinitionUtils.getParamFullName(this.getModel().getEntryEntity(e.getEntryProp().getName()), PARAM_TREE_OUTPUT_CONFIG.getNameKey(), e.getRowIndexs()[i]);
                // Output names live under the result node, while metadata_tag stores bare field
                // ids, so the seven-character prefix is cut off. Example: "result.billno" becomes
                // "billno".
                if (fullName.startsWith("result.")){
                    fullName = fullName.substring(7); //去掉元字段
                }
                //内置的出参字段不能删除
                if ("filter".equals(fullName) || "message".equals(fullName) || "count".equals(fullName) || "status".equals(fullName) || "result".equals(fullName) || "metaData".equals(fullName)){
                    this.getModel().setValue("metadata_tag", originalMetaData);
                    e.setCancel(true);
                    return;
                }
                metaData = reomveFieldId(metaData, fullName);
                this.getModel().setValue("metadata_tag", metaData);
            }
        }else if (e.getEntryProp().getName().equals("input")){
            // For input rows, every deleted row's input_name is removed from filtermetadata_tag.
            // No row is protected and nothing is rolled back.
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                String filterMetaData = (String) this.getModel().getValue("filtermetadata_tag");
                String fieldName = (String) this.getModel().getEntryRowEntity(e.getEntryProp().getName(), e.getRowIndexs()[i]).get("input_name");
                String newFilterMetaData = reomveFieldId(filterMetaData, fieldName);
                this.getModel().setValue("filtermetadata_tag", newFilterMetaData);
            }
        }

    }

    /**
     * Removes, from every fieldInfoList entry, each plain field whose fieldId equals fieldName
     * (case-sensitive), so a matching id under several entities is removed from all of them. The
     * JSON is re-serialized afterwards; text that parses to null yields an empty string.
     */
    public static String reomveFieldId(String jsonString, String fieldName) {
        JSONObject root = JSONObject.parseObject(jsonString);
        if (root != null) {
            JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
            for (int i = 0; i < fieldInfoList.size(); i++) {
                JSONObject fieldInfo = fieldInfoList.getJSONObject(i);

                JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
                // An iterator is used because removing by index inside a for loop would skip the
                // element that shifts into the removed slot.
                Iterator<Object> iterator = plainFieldList.iterator();
                while (iterator.hasNext()) {
                    JSONObject plainField = (JSONObject) iterator.next();
                    String fieldId = plainField.getString("fieldId");
                    if (fieldId.equals(fieldName)) {
                        iterator.remove();
                    }
                }
            }
        }
        return root == null ? "" : root.toJSONString();
    }

    /**
     * The only check is that a business object is chosen. A localized message is returned when it
     * is missing, and an empty string otherwise.
     */
    public String checkBill() {
        DynamicObject entityNumber = (DynamicObject) this.getModel().getValue("entitynumber");
        if (entityNumber == null) {
            return ResManager.loadKDString("请选择业务对象。", "GaiProcessRepoReplySetPlugin_0", "ai-gai-plugin", new Object[0]);
        }

        return "";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Read from the parent process view, not this node's model. The flag must be set, because
        // it is unboxed directly into the if.
        Boolean ispreset = (Boolean) getGaiProcessView().getModel().getValue("ispreset");
        if(ispreset){
            // For a preset process, the base info, input and output panels are disabled as a
            // whole.
            getView().setEnable(Boolean.FALSE, new String[] { "baseinfoadv" , "inputadv", "outputadv"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /**
     * Runs on save after the base save. It writes each input row's operator into the matching
     * input ParamDefinition, then copies both JSON tags and the business object's primary key into
     * the action.
     */
    private void clickQueryEntity(Flow flow) {
        BillQueryAction billQueryAction = this.getAction(flow);
        //获取入参信息,找到入参list 去配置他的操作符
        DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        //存储方式： key存参数名，value存操作符
        if (inputDoc != null){
            for (DynamicObject row : inputDoc) {
                String name = row.getString(KEY_INPUT_NAME);
                String operator = row.getString(KEY_INPUT_OPERATOR);
                // 根据name找到对应的参数实例
                Optional<ParamDefinition> param = billQueryAction.getParamByName(billQueryAction.getInputParamGroup(), name);
                // The custom properties are replaced with a single entry keyed by the parameter's
                // own name. Example: row amount with operator ">" gives {"amount": ">"}. Rows with
                // no parameter of that name are skipped.
                param.ifPresent(oper -> {
                    Map<String, String> customProperties = new HashMap<>();
                    customProperties.put(name,operator);
                    oper.setCustomProperties(customProperties);
                });
            }
        }
        billQueryAction.setMetaData((String) getModel().getValue("metadata_tag"));
        billQueryAction.setFilter((String)getModel().getValue("filtermetadata_tag"));
        Object entityPkValue = getEntityPkValue();
        // The bill id holds the business object's primary key as a string, or null when no object
        // is chosen.
        billQueryAction.setBillId(entityPkValue == null ? null : String.valueOf(entityPkValue));
    }

    /**
     * Returns the primary key of the chosen business object record, or null when the field is
     * empty.
     */
    private Object getEntityPkValue() {
        DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue("entitynumber");
        Object entityNumber = null;
        if (entityNumberDo != null) {
            entityNumber = entityNumberDo.getPkValue();
        }
        return entityNumber;
    }

    /**
     * The reverse of clickQueryEntity, called from initData: it restores the operators, both JSON
     * tags and the business object from the saved action.
     */
    private void loadMessage(BillQueryAction billQueryAction) {
        //获取入参信息,并对入参进行配置
        List<ParamDefinition> varList = billQueryAction.getParamByGroup(billQueryAction.getInputParamGroup());
        String entityNumber = billQueryAction.getBillId();

        this.getModel().getDataEntity(true);
        DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        // Maps each input row by its input_name; when two rows share a name, the later row wins.
        Map<String, DynamicObject> inputMap = new HashMap<>(); //记录入参name和实体的映射关系
        inputDoc.stream().forEach(dynamicObject -> {
            inputMap.put(dynamicObject.getString("input_name"), dynamicObject);
        });
        if (varList != null) {
            for (ParamDefinition var : varList) {
                String name = var.getName();
                Map<String, String> customProperties = var.getCustomProperties();
                // Reads the operator stored under the parameter's own name, matching how
                // clickQueryEntity wrote it. Every saved input parameter needs an input row with
                // the same name.
                inputMap.get(name).set("input_operator", customProperties.get(name));
                this.getView().updateView(KEY_ENTRYENTITY_INPUT);
            }
        }

        String metaData = billQueryAction.getMetaData();
        this.getModel().setValue("metadata_tag", metaData);
        this.getModel().setValue("filtermetadata_tag", billQueryAction.getFilter());
        // The saved bill id is a primary key, set back onto the business object field.
        this.getModel().setValue("entitynumber", entityNumber);

    }

    @Override
    public void initData() {
        super.initData();

        //读取api参数入参配置到界面
        Flow flow = getFlow();
        BillQueryAction billQueryAction = this.getAction(flow);
        loadMessage(billQueryAction);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Name edits in either table are checked by the base class's validateNodeVarName, and only
        // the first change in the change set is passed on.
        String propertyName = e.getProperty().getName();
        //检查入参和出参的变量名是否存在
        if (propertyName.equals(KEY_INPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_INPUT_NAME, KEY_ENTRYENTITY_INPUT, data);
        }
        //检查入参和出参的变量名是否存在
        if (propertyName.equals(KEY_OUTPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            validateNodeVarName(KEY_OUTPUT_NAME, KEY_ENTRYENTITY_OUTPUT, data);
        }

        // Clearing the business object (new value null) changes nothing here.
        if (propertyName.equals("entitynumber")) {
            ChangeData data = e.getChangeSet()[0];
            if (data.getNewValue() != null) {
                DynamicObject newEntityNumber = (DynamicObject) data.getNewValue();
                DynamicObject oldEntityNumber = (DynamicObject) data.getOldValue();
                if (newEntityNumber != null && oldEntityNumber != null) {
                    // Picking the same object again leaves both tables and both tags untouched.
                    if (newEntityNumber.getString(NUMBER).equals(oldEntityNumber.getString(NUMBER))) {
                        return;
                    }
                    // A different business object clears both tables and the old object's query
                    // and filter fields. Only output is rebuilt, so filter rows stay empty until
                    // filter fields are chosen again.
                    getModel().deleteEntryData(KEY_ENTRYENTITY_OUTPUT);
                    getModel().deleteEntryData(KEY_ENTRYENTITY_INPUT);
                    getModel().setValue("metadata_tag", null);
                    getModel().setValue("filtermetadata_tag", null);
                    initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
                } else if (newEntityNumber != null && oldEntityNumber == null) {
                    initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
                }
            }
        }
    }

    /**
     * Holds one input row's column values while the input table is rebuilt, so a kept row retains
     * its operator, constant flag, source parameter and constant value.
     */
    private static class Field {
        private static final long serialVersionUID = 1L;

        private String fieldId;
        private String fieldName;
        private String fieldType;
        private String operator;
        private String isInput;
        private String refrese;
        private String intputValue;

        public String getIsInput() {
            return isInput;
        }

        public void setIsInput(String isInput) {
            this.isInput = isInput;
        }

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getRefrese() {
            return refrese;
        }

        public void setRefrese(String refrese) {
            this.refrese = refrese;
        }

        public String getIntputValue() {
            return intputValue;
        }

        public void setIntputValue(String intputValue) {
            this.intputValue = intputValue;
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
        // Opens the field-selection form for query fields. The returned data reaches
        // closedCallBack under the action id selectqueryparam.
        if ("addqueryparam".equals(key)) {
// 传入业务对象和已选择的出参，以便打开界面后，显示已选择的行
            if (getEntityNumber().isEmpty()) {
                return;
            }
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin", new Object[0])));
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("query_obj_field_sel");
            fsp.setCustomParam(ENTITY_NUMBER, getEntityNumber());
            fsp.setCustomParam("metadata_tag",getModel().getValue("metadata_tag"));
            fsp.setCloseCallBack(new CloseCallBack(this, "selectqueryparam"));
            StyleCss css = new StyleCss();
            css.setWidth("80%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);
            // Shown as a modal at 80% of the width and height.
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
            this.getView().hideLoading();
        } else if ("addfilterparam".equals(key)) {
// 传入业务对象和已选择的过滤参数，以便打开界面后，显示已选择的行
            if (getEntityNumber().isEmpty()) {
                return;
            }
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin", new Object[0])));
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("query_obj_field_sel");
            fsp.setCustomParam(ENTITY_NUMBER, getEntityNumber());
            fsp.setCustomParam("metadata_tag",getModel().getValue("filtermetadata_tag"));
            fsp.setCloseCallBack(new CloseCallBack(this, "filterqueryparam"));
            StyleCss css = new StyleCss();
            css.setWidth("80%");
            css.setHeight("80%");
            fsp.getOpenStyle().setInlineStyleCss(css);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
            this.getView().hideLoading();
        }
    }

    /**
     * 从元数据模型中获取字段列表
     *
     * @param entityNumber 业务对象标识
     * @return 字段列表
     */
    private List<PlainField> getPlainFieldListFromMetadata(String entityNumber) {
        // 从元数据模型中获取字段列表
        List<PlainField> plainFieldList = new ArrayList<>();
        // Parses metadata_tag and returns the plain fields of the first FieldInfo whose entity
        // number matches, ignoring case. An empty tag or no match gives an empty list.
        String modelStr = (String) getModel().getValue("metadata_tag");
        DataSourceMetadata model = null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelStr)) {
            // The model is parsed fresh on every call, so callers can append to the returned list
            // without changing the stored JSON text.
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);

            List<FieldInfo> fieldInfoList = model.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber()
                    .equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }

    /**
     * 从过滤条件元数据模型中获取字段列表
     *
     * @param entityNumber 业务对象标识
     * @return 字段列表
     */
    private List<PlainField> getFilterPlainFieldListFromMetadata(String entityNumber) {
        // 从元数据模型中获取字段列表
        List<PlainField> plainFieldList = new ArrayList<>();
        // Same lookup as getPlainFieldListFromMetadata, but read from filtermetadata_tag.
        String modelStr = (String) getModel().getValue("filtermetadata_tag");
        DataSourceMetadata model = null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);

            List<FieldInfo> fieldInfoList = model.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber()
                    .equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }


    /**
     * Appends six built-in output variables after the selected fields, each marked with field key
     * "must", in this order: result, message, filter, count, status, metaData. beforeDeleteRow
     * refuses to delete rows with these ids.
     */
    private void insertOutputVar(List<PlainField> list) {
        // 必须添加result变量
        PlainField plainField = new PlainField();
        plainField.setFieldId("result");
        plainField.setFieldName(ResManager.loadKDString("返回的结果集", "BillQueryFlowConfigPlugin_15173705", "ai-gai-plugin", new Object[0]));
        plainField.setFieldType("Array<Object>");
        plainField.setFieldKey("must");
        list.add(plainField);

        PlainField metaPlainField = new PlainField();
        metaPlainField.setFieldId("message");
        metaPlainField.setFieldName(ResManager.loadKDString("错误消息", "BillQueryFlowConfigPlugin_15173706", "ai-gai-plugin", new Object[0]));
        metaPlainField.setFieldType("String");
        metaPlainField.setFieldKey("must");
        list.add(metaPlainField);

        PlainField filterPlainField = new PlainField();
        filterPlainField.setFieldId("filter");
        filterPlainField.setFieldName(ResManager.loadKDString("过滤条件", "BillQueryFlowConfigPlugin_15173707", "ai-gai-plugin", new Object[0]));
        filterPlainField.setFieldType("String");
        filterPlainField.setFieldKey("must");
        list.add(filterPlainField);

        PlainField countPlainField = new PlainField();
        countPlainField.setFieldId("count");
        countPlainField.setFieldName(ResManager.loadKDString("条数", "BillQueryFlowConfigPlugin_15173708", "ai-gai-plugin", new Object[0]));
        countPlainField.setFieldType("String");
        countPlainField.setFieldKey("must");
        list.add(countPlainField);

        PlainField statusPlainField = new PlainField();
        statusPlainField.setFieldId("status");
        statusPlainField.setFieldName(ResManager.loadKDString("成功/失败", "BillQueryFlowConfigPlugin_15173709", "ai-gai-plugin", new Object[0]));
        statusPlainField.setFieldType("Boolean");
        statusPlainField.setFieldKey("must");
        list.add(statusPlainField);

        PlainField metaDataPlainField = new PlainField();
        metaDataPlainField.setFieldId("metaData");
        metaDataPlainField.setFieldName(ResManager.loadKDString("元数据信息", "BillQueryFlowConfigPlugin_15173710", "ai-gai-plugin", new Object[0]));
        metaDataPlainField.setFieldType("String");
        metaDataPlainField.setFieldKey("must");
        list.add(metaDataPlainField);
    }

    /**
     * Returns the chosen object's number, or an empty string when none is chosen; callers test
     * isEmpty rather than null.
     */
    private String getEntityNumber() {
        DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue("entitynumber");
        String entityNumber = "";
        if (entityNumberDo != null) {
            entityNumber = entityNumberDo.getString(NUMBER);
        }
        return entityNumber;
    }

    /**
     * Rebuilds one table from the JSON tags. Both field lists are read up front, and the type
     * argument picks the output branch; any other value takes the input branch.
     */
    private void initEntityFieldData(String type) {
        String entityNumber = getEntityNumber();
        if (org.apache.commons.lang3.StringUtils.isEmpty(entityNumber)) {
            return;
        }

        List<PlainField> allPlainFieldList = this.getPlainFieldListFromMetadata(entityNumber);
        List<PlainField> allFilterPlainFieldList = this.getFilterPlainFieldListFromMetadata(entityNumber);

        if (type.equals(KEY_ENTRYENTITY_OUTPUT)) {
            // The built-ins are always appended, so the list holds at least six entries and the
            // tree is always loaded.
            insertOutputVar(allPlainFieldList);
            //把出参信息放到表格中
            int size = allPlainFieldList.size();
            if (size > 0) {
                IDataModel dataModel = this.getModel();
                DynamicObjectCollection output = dataModel.getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
                List<PlainField> outputList = new ArrayList<>();
                for (DynamicObject dyn : output) {
                    PlainField plainField = new PlainField();
                    plainField.setFieldId(dyn.getString(KEY_OUTPUT_NAME));
                    plainField.setFieldName(dyn.getString(KEY_OUTPUT_DESC));
                    plainField.setFieldType(dyn.getString(KEY_OUTPUT_TYPE));
                    outputList.add(plainField);
                }


                List<PlainField> filterOutputList = new ArrayList<>();

                for (int i = 0; i < allPlainFieldList.size(); i++) {
                    PlainField plainField = allPlainFieldList.get(i);
                    if (outputList.stream().filter(e -> e.getFieldId().equals(plainField.getFieldId())).count() == 0){
                        filterOutputList.add(plainField);
                    }else {
                        for (int j = 0; j < outputList.size(); j++) {
                            if (outputList.get(j).getFieldId().equalsIgnoreCase(plainField.getFieldId())){
                                outputList.get(j).setFieldKey("must");
                                PlainField field = outputList.get(j);
                                filterOutputList.add(field);
                            }
                        }
                    }
                }

                //把出参信息放到表格中
                ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel())
                        .loadTreeData(getFlow(), ParamDefinitionUtils.convertPlainFieldToParamDefinition(allPlainFieldList));
            }
            getView().updateView(KEY_ENTRYENTITY_OUTPUT);
        } else {

            // When no query fields are stored, the output table is reset to the six built-ins
            // alone. insertOutputVar makes size six, so rows 0 to 5 are created and filled with
            // description, name and type.
            if (allPlainFieldList.size() == 0) {
                insertOutputVar(allPlainFieldList);
                getModel().deleteEntryData(KEY_ENTRYENTITY_OUTPUT);
                //把出参信息放到表格中
                int size = allPlainFieldList.size();
                if (size > 0) {
                    IDataModel dataModel = this.getModel();
                    dataModel.batchCreateNewEntryRow(KEY_ENTRYENTITY_OUTPUT,size);
                    for (int i = 0; i < allPlainFieldList.size(); i++) {
                        PlainField plainField = allPlainFieldList.get(i);
                        dataModel.setValue(KEY_OUTPUT_DESC, plainField.getFieldName(), i);
                        dataModel.setValue(KEY_OUTPUT_NAME, plainField.getFieldId(), i);
                        dataModel.setValue(KEY_OUTPUT_TYPE, plainField.getFieldType(), i);
                    }
                }
                getView().updateView(KEY_ENTRYENTITY_OUTPUT);
            }
            // Merges the filter selection with the current input rows, in selection order. A field
            // that already has a row of the same name reuses that row's values; a new field gets
            // only id, name and type. Example: rows [a with "="] and selection [a, b] give a with
            // "=" and b blank. Rows not in the selection are dropped.
            int size = allFilterPlainFieldList.size();
            if (size > 0) {
                IDataModel dataModel = this.getModel();
                DynamicObjectCollection input = dataModel.getEntryEntity(KEY_ENTRYENTITY_INPUT);
                List<Field> inputList = new ArrayList<>();
                for (DynamicObject dyn : input) {
                    Field plainField = new Field();
                    plainField.setFieldId(dyn.getString(KEY_INPUT_NAME));
                    plainField.setFieldName(dyn.getString(KEY_INPUT_DESC));
                    plainField.setFieldType(dyn.getString(KEY_INPUT_TYPE));
                    plainField.setOperator(dyn.getString(KEY_INPUT_OPERATOR));
                    plainField.setIsInput(dyn.getString((KEY_INPUT_ISINPUT)));
                    plainField.setRefrese(dyn.getString((KEY_INPUT_SOURCEPARAM)));
                    plainField.setIntputValue(dyn.getString((KEY_INPUT_VALUE)));
                    inputList.add(plainField);
                }

                List<Field> filterinputList = new ArrayList<>();

                for (int i = 0; i < allFilterPlainFieldList.size(); i++) {
                    PlainField plainField = allFilterPlainFieldList.get(i);
                    if (inputList.stream().filter(e -> e.getFieldId().equals(plainField.getFieldId())).count() == 0){
                        Field field = new Field();
                        field.setFieldId(plainField.getFieldId());
                        field.setFieldName(plainField.getFieldName());
                        field.setFieldType(plainField.getFieldType());
                        filterinputList.add(field);
                    }else {
                        for (int j = 0; j < inputList.size(); j++) {
                            if (inputList.get(j).getFieldId().equalsIgnoreCase(plainField.getFieldId())){
                                Field field = inputList.get(j);
                                filterinputList.add(field);
                            }
                        }
                    }
                }

                // The input table is cleared and recreated with one row per merged entry, so row i
                // takes the values of entry i.
                getModel().deleteEntryData(KEY_ENTRYENTITY_INPUT);
                dataModel.batchCreateNewEntryRow(KEY_ENTRYENTITY_INPUT, filterinputList.size());
                for (int i = 0; i < filterinputList.size(); i++) {
                    Field plainField = filterinputList.get(i);
                    dataModel.setValue(KEY_INPUT_DESC, plainField.getFieldName(), i);
                    dataModel.setValue(KEY_INPUT_NAME, plainField.getFieldId(), i);
                    dataModel.setValue(KEY_INPUT_TYPE, plainField.getFieldType(), i);
                    dataModel.setValue(KEY_INPUT_OPERATOR, plainField.getOperator(), i);
                    dataModel.setValue(KEY_INPUT_ISINPUT, plainField.getIsInput(), i);
                    dataModel.setValue(KEY_INPUT_SOURCEPARAM, plainField.getRefrese(), i);
                    dataModel.setValue(KEY_INPUT_VALUE, plainField.getIntputValue(), i);
                }
            } else {
                // An empty filter selection clears every input row.
                getModel().deleteEntryData(KEY_ENTRYENTITY_INPUT);
            }
            getView().updateView(KEY_ENTRYENTITY_INPUT);
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // The base save runs first, then this node's own data is written into the action.
        super.saveDataToFlow(flow);

        clickQueryEntity(flow);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * Looks up the entity object record by number and sets it on the business object field. An
     * empty number leaves the field unchanged.
     */
    private void updateBizObjValue(String entityNumber) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject",
                    new QFilter(NUMBER, "=", entityNumber).toArray());
            getModel().setValue(ENTITY_NUMBER, bosEntityobject);
            getView().updateView(ENTITY_NUMBER);
        }
    }

    /**
     * Turns popup return data into a JSONObject: null stays null, a JSONObject is returned as is,
     * a String is parsed, and anything else is serialized to JSON and parsed back, for example a
     * Map.
     */
    public static JSONObject parseObj(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        if (obj instanceof String) {
            return JSONObject.parseObject(obj.toString());
        }
        return JSONObject.parseObject(JSON.toJSONString(obj));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Each action id sets the business object from the returned number, stores the returned
        // JSON in its own tag, and then rebuilds the matching table. The tag is written before the
        // rebuild because initEntityFieldData reads it.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // 业务对象
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId, "selectqueryparam")) {
            if (returnData != null) {
                JSONObject dataJo = parseObj(returnData);
                // 更新到界面
                if (dataJo != null) {
                    String entityNumber = dataJo.getString(ENTITY_NUMBER);
                    updateBizObjValue(entityNumber);
                    String metadataTag = dataJo.getString("metadata_tag");
                    getModel().setValue("metadata_tag",metadataTag);

                    // Query fields feed only the output tree.
                    initEntityFieldData(KEY_ENTRYENTITY_OUTPUT);
                }
            }
        }

        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(actionId, "filterqueryparam")) {
            if (returnData != null) {
                JSONObject dataJo = parseObj(returnData);
                // 更新到界面
                if (dataJo != null) {
                    String entityNumber = dataJo.getString(ENTITY_NUMBER);
                    updateBizObjValue(entityNumber);
                    String metadataTag = dataJo.getString("metadata_tag");
                    getModel().setValue("filtermetadata_tag",metadataTag);

                    // The input branch of initEntityFieldData also resets the output table to the
                    // built-ins when metadata_tag holds no query fields.
                    initEntityFieldData(KEY_ENTRYENTITY_INPUT);
                }
            }
        }
        // Refreshes the whole view, even when the action id matches neither branch.
        getView().updateView();

    }
    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Maps each of the two parameter-tree entries to its name and type column keys.
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(), Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(), Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }
}
