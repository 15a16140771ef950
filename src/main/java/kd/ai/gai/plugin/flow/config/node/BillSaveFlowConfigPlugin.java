/*
 * Configures a bill-save flow node by moving data between the form model and a BillSaveAction. On
 * init it restores the action's business object and its two metadata strings, and it builds a
 * fixed output parameter tree. On save it writes the chosen object's id and app number, plus both
 * metadata strings, back onto the action. Input parameters come from a modal field-selection form;
 * its close callback stores the chosen entity and the filtered metadata, rebuilds the input tree
 * from that metadata, and reapplies earlier value settings to top-level rows. The model value
 * "filtermetadata_tag" is shared state: it feeds the selection form and the input tree, and it is
 * pruned whenever input rows are deleted.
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

import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.config.utils.ParamDefinitionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存节点配置插件
 *
 */
public class BillSaveFlowConfigPlugin extends AbstractFlowConfigPlugin<BillSaveAction> {


    /**
     * Column keys of the input entry rows, read when old rows are captured and written when their
     * settings are restored after the input tree is rebuilt.
     */
    private String KEY_INPUT_NAME = "input_name";
    private String KEY_INPUT_TYPE = "input_type";
    private String KEY_INPUT_MUST = "must";
    private String KEY_INPUT_PARAMDESC = "input_desc";
    /**
     * Holds the flag text that initEntityFieldData compares against the exact strings "true"
     * (constant value) and "false" (reference to another parameter).
     */
    private static final String KEY_INPUT_ISINPUT = "input_isconstant";
    private static final String KEY_INPUT_VALUE = "input_constant_value";
    private String INPUT_ENTITYENTRY = "input";
    /**
     * Form id of the modal that picks the business object's fields; its close callback is handled
     * under the action id "savequeryparam".
     */
    private static final String QUERY_OBJ_FIELD_SEL = "query_obj_field_sel";

    /**
     * Model key of the business-object field, which holds a bos_entityobject record as loaded in
     * updateBizObjValue. NUMBER is the property read from that record.
     */
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String NUMBER = "number";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration itemClick would never receive the "input_newentry" item from
        // the input toolbar.
        this.addItemClickListeners("toolbar_input");
    }

    @Override
    public void initData() {
        super.initData();

        // Restores the saved action into the form once the base class has initialised its own
        // data.
        Flow flow = getFlow();
        BillSaveAction action = getAction(flow);
        loadBillSaveAction(action, flow);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Maps each entry key to the columns to lock: the input entry locks name, type and must;
        // the output entry locks name and type. The capacity of 2 matches the two entries.
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(),
                        PARAM_TREE_INPUT_CONFIG.getTypeKey(),
                        KEY_INPUT_MUST));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(),
                        PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }


    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(
            String entityKey) {
        // Returns false for every entity key, so the base class never changes parameter types when
        // a popup closes.
        return false;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        // The base class saves first, then the node-specific fields are copied onto the action.
        BillSaveAction action = getAction(flow);
        // 实体标示
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(ENTITY_NUMBER);
        // If no business object is selected, the bizId and appId already on the action are kept as
        // they were.
        if (bizObject != null) {
            action.setBizId(bizObject.getString("id"));
            // The app number is read through the reference path "bizappid.number" of the
            // business-object record.
            String appId = (String) bizObject.get("bizappid.number");
            action.setAppId(appId);
        }
        action.setMetadada((String) this.getModel().getValue("metadata_tag"));
        action.setFilter((String) this.getModel().getValue("filtermetadata_tag"));
    }

    private void loadBillSaveAction(BillSaveAction action, Flow flow) {
        // A null action leaves the form with its defaults and no output tree.
        if (action == null) {
            return;
        }
        String bizId = action.getBizId();
        if (bizId != null) {
            this.getModel().setValue(ENTITY_NUMBER, bizId);
            this.getView().updateView(ENTITY_NUMBER);
        }

        DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(INPUT_ENTITYENTRY);
        Map<String, DynamicObject> inputMap = new HashMap<>();
        inputDoc.stream().forEach(dynamicObject -> inputMap.put(dynamicObject.getString(KEY_INPUT_NAME), dynamicObject));
        String metaData = action.getMetadada();

        // Both metadata strings are copied back unchanged so that later calls to the getters and
        // to the selection form see the saved field sets.
        this.getModel().setValue("metadata_tag", metaData);
        this.getModel().setValue("filtermetadata_tag", action.getFilter());
        // The output tree is always built from these fixed definitions, not from the action:
        // message (string), status (boolean) and data, an object with id (integer) and billNo
        // (string).
        List<ParamDefinition> outputParams = new ArrayList<>(5);
        // 操作消息
        BasicParamDefinition messageParamDefinition = ParamDefinitionBuilder.string("message").asOutput()
                .makePublic().description(ResManager.loadKDString("错误信息", "BillSaveFlowConfigPlugin_0", "ai-gai-plugin", new Object[0])).build();
        outputParams.add(messageParamDefinition);
        // 操作结果
        BasicParamDefinition statusParamDefinition = ParamDefinitionBuilder.bool("status").asOutput().makePublic()
                .description(ResManager.loadKDString("成功/失败", "BillSaveFlowConfigPlugin_1", "ai-gai-plugin", new Object[]{})).build();
        outputParams.add(statusParamDefinition);
        // 返回数据
        ObjectParamDefinition dataObjectParamDefinition = ParamDefinitionBuilder.object("data").asOutput().makePublic().description(ResManager.loadKDString("返回数据", "BillSaveFlowConfigPlugin_2", "ai-gai-plugin", new Object[]{})).build();
        BasicParamDefinition idParamDefinition = ParamDefinitionBuilder.integer("id").asOutput().makePublic().build();
        BasicParamDefinition billNoParamDefinition = ParamDefinitionBuilder.string("billNo").asOutput().makePublic().build();
        dataObjectParamDefinition.addProperty(idParamDefinition);
        dataObjectParamDefinition.addProperty(billNoParamDefinition);
        outputParams.add(dataObjectParamDefinition);
        // Loads the definitions into the output entry of the param tree for this flow.
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel()).loadTreeData(flow,
                outputParams);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first element of the change set is examined for each handled property.
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(KEY_INPUT_NAME)) {
            ChangeData data = e.getChangeSet()[0];
            // A renamed input row is checked through the base class's node-variable name
            // validation.
            this.validateNodeVarName(KEY_INPUT_NAME, INPUT_ENTITYENTRY, data);
        }

        // If the new value is null nothing happens. If both values exist and have the same number
        // the method returns early. Only a switch between two different numbers clears the input
        // rows; a first selection, where the old value is null, keeps them.
        if (propertyName.equals("entitynumber")) {
            ChangeData data = e.getChangeSet()[0];
            if (data.getNewValue() != null) {
                DynamicObject newEntityNumber = (DynamicObject) data.getNewValue();
                DynamicObject oldEntityNumber = (DynamicObject) data.getOldValue();

                if (newEntityNumber != null && oldEntityNumber != null) {
                    // 传入的值一样，不进行处理
                    if (newEntityNumber.getString("number").equals(oldEntityNumber.getString("number"))) {
                        return;
                    }
                    this.getModel().deleteEntryData("input");
                }
            }

        }

    }

    @Override
    public void itemClick(ItemClickEvent event) {
        super.itemClick(event);
        String key = event.getItemKey();
        if ("input_newentry".equals(key)) {
            // getEntityNumber returns "" rather than null when nothing is chosen, so isEmpty is
            // enough to block opening the picker.
            if (getEntityNumber().isEmpty()) {
                this.getView().showTipNotification("请先选择业务对象。");
                return;
            }
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "Common_Loading", "ai-ids-plugin", new Object[0])));
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(QUERY_OBJ_FIELD_SEL);
            // The popup receives the entity number and the current filtered metadata, so it can
            // preselect fields that were chosen earlier.
            fsp.setCustomParam(ENTITY_NUMBER, getEntityNumber());
            fsp.setCustomParam("metadata_tag", this.getModel().getValue("filtermetadata_tag"));
            fsp.setCloseCallBack(new CloseCallBack(this, "savequeryparam"));

            // 弹窗宽高
            StyleCss css = new StyleCss();
            css.setWidth("70%");
            css.setHeight("80%");
            // The modal opens at 70% of the width and 80% of the height.
            fsp.getOpenStyle().setInlineStyleCss(css);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
            // The loading mask is hidden as soon as showForm returns, not when the popup closes.
            this.getView().hideLoading();
        }
    }

    private String getEntityNumber() {
        // Reads the number from the selected bos_entityobject record, or returns "" when none is
        // selected.
        DynamicObject entityNumberDo = (DynamicObject) getModel().getValue(ENTITY_NUMBER);
        String entityNumber = "";
        if (entityNumberDo != null) {
            entityNumber = entityNumberDo.getString(NUMBER);
        }
        return entityNumber;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the field-picker callback with non-null return data changes model values;
        // updateView below runs for every callback.
        if (StringUtils.equalsIgnoreCase(actionId, "savequeryparam") && returnData != null) {
            JSONObject dataJo = parseObj(returnData);
            if (dataJo != null) {
                String entityNumber = dataJo.getString(ENTITY_NUMBER);
                // The order matters: the business object is set first because initEntityFieldData
                // reads the entity number from the model, and the filter metadata is set next
                // because getFilterPlainFieldListFromMetadata reads it from the model.
                updateBizObjValue(entityNumber);
                String metadataTag = dataJo.getString("metadata_tag");
                this.getModel().setValue("filtermetadata_tag", metadataTag);
                initEntityFieldData("entryentity");
            }
        }
        this.getView().updateView();
    }


    /**
     * 更新业务对象
     *
     * @param entityNumber
     */
    private void updateBizObjValue(String entityNumber) {
        // An empty or null number leaves the current business object untouched.
        if (StringUtils.isNotEmpty(entityNumber)) {
            // Looks up the entity record by its number and stores the whole record, refreshing
            // only that field.
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject",
                    new QFilter("number", "=", entityNumber).toArray());
            getModel().setValue(ENTITY_NUMBER, bosEntityobject);
            this.getView().updateView(ENTITY_NUMBER);
        }
    }

    public static JSONObject parseObj(Object obj) {
        if (obj == null) {
            return null;
        }
        // A JSONObject is returned as is and a String is parsed. Any other object, for example a
        // Map, is serialised to JSON and parsed back into a JSONObject.
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        if (obj instanceof String) {
            return JSONObject.parseObject(obj.toString());
        }
        return JSONObject.parseObject(JSON.toJSONString(obj));
    }

    private void initEntityFieldData(String type) {
        String entityNumber = getEntityNumber();
        // Without a selected business object nothing is rebuilt.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        List<PlainField> allFilterPlainFieldList = getFilterPlainFieldListFromMetadata(entityNumber);
        // Only the type "entryentity" does any work; every other type returns after the metadata
        // lookup.
        if (type.equals("entryentity")) {
            int size = allFilterPlainFieldList.size();
            if (size > 0) {

                IDataModel dataModel = this.getModel();

                DynamicObjectCollection input = dataModel.getEntryEntity(INPUT_ENTITYENTRY);
                List<Field> inputList = new ArrayList<>();


                // Captures the existing rows before the tree reload replaces them. Top-level rows
                // (pid 0) are keyed by name, for example "amount". Child rows are keyed as
                // name_pid, for example "code_7", so they never match during the refill below.
                for (DynamicObject dyn : input) {
                    Field plainField = new Field();
                    long pid = dyn.getLong("pid");
                    if (pid == 0) {
                        plainField.setFieldId(dyn.getString(KEY_INPUT_NAME));
                    } else {
                        plainField.setFieldId(dyn.getString(KEY_INPUT_NAME) + "_" + pid);
                    }
                    plainField.setFieldName(dyn.getString(KEY_INPUT_PARAMDESC));
                    plainField.setFieldType(dyn.getString(KEY_INPUT_TYPE));
                    plainField.setMust(String.valueOf(dyn.getBoolean(KEY_INPUT_MUST)));
                    plainField.setIsInput(dyn.getString(KEY_INPUT_ISINPUT));
                    plainField.setIntputValue(dyn.getString(KEY_INPUT_VALUE));
                    plainField.setReferenceParam(dyn.getString("input_reference"));
                    plainField.setReferenceParamFullPath(dyn.getString("input_reference_path"));
                    inputList.add(plainField);
                }
                // Converts the selected plain fields into parameter definitions and reloads the
                // input tree from them, which replaces the entry rows.
                List<ParamDefinition> paramDefinitionList = ParamDefinitionUtils.convertPlainFieldToParamDefinition(allFilterPlainFieldList);
                ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel()).loadTreeData(getFlow(), paramDefinitionList);

                // 填充数据
                DynamicObjectCollection newInputCollection = dataModel.getEntryEntity(INPUT_ENTITYENTRY);
                for (int i = 0; i < newInputCollection.size(); i++) {
                    String fieldName = newInputCollection.get(i).getString(KEY_INPUT_NAME);
                    // 只回填顶层字段（pid为0）原有的取值设置
                    long pid = newInputCollection.get(i).getLong("pid");
                    for (Field field : inputList) {
                        // Only a new top-level row whose name equals a captured key gets its
                        // settings back. Types, descriptions and the must flag come from the
                        // rebuilt tree, not from the old rows.
                        if (field.getFieldId().equals(fieldName) && pid == 0) {
                            String isInput = field.getIsInput();

                            // For "false" the reference and its full path are restored; for "true"
                            // the constant value is restored. A null or any other flag restores
                            // nothing for that row.
                            if (isInput != null && isInput.equals("false")) {
                                dataModel.setValue("input_reference", field.getReferenceParam(), i);
                                dataModel.setValue("input_reference_path", field.getReferenceParamFullPath(), i);
                                dataModel.setValue(KEY_INPUT_ISINPUT, field.getIsInput(), i);
                            }

                            if (isInput != null && isInput.equals("true")) {
                                dataModel.setValue(KEY_INPUT_ISINPUT, field.getIsInput(), i);
                                dataModel.setValue(KEY_INPUT_VALUE, field.getIntputValue(), i);
                            }

                        }
                    }
                }




            } else if (size == 0) {
                // No selected fields means an empty input entry. Because a size cannot be
                // negative, this branch covers every remaining case.
                this.getModel().deleteEntryData(INPUT_ENTITYENTRY);
            }
            this.getView().updateView(INPUT_ENTITYENTRY);
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Runs before the rows are removed, so each index still points at the row whose full name
        // is needed.
        if (e.getEntryProp().getName().equals(INPUT_ENTITYENTRY)) {
            for (int i = 0; i < e.getRowIndexs().length; i++) {
                String metaData = (String) this.getModel().getValue("filtermetadata_tag");
                // Builds the row's full parameter name from the input entry using the tree's name
                // key, then prunes it from the filtered metadata. The metadata is written back
                // after each row so that a later rebuild does not bring the field back.
                String fullName = ParamDefinitionUtils.getParamFullName(
                        this.getModel().getEntryEntity(e.getEntryProp().getName()),
                        PARAM_TREE_INPUT_CONFIG.getNameKey(), e.getRowIndexs()[i]);

                // 删除PlainField的对应的字段信息
                metaData = reomveFieldId(metaData, fullName);
                this.getModel().setValue("filtermetadata_tag", metaData);
            }
        }
    }

    /**
     * 删除指定fieldId的字段
     *
     * @param jsonString 原始的 JSON-DataSourceMetadata 字符串
     * @param fieldName  要删除的fieldId
     * @return 删除后的主 JSON 字符串
     */
    public static String reomveFieldId(String jsonString, String fieldName) {
        // 解析原始字符串为 JSONObject
        JSONObject root = JSONObject.parseObject(jsonString);

        // 查找字段名为 fieldName 的字段，并过滤掉后删除
        if (root != null) {
            // Walks the plainFieldList of every fieldInfoList element and removes each entry whose
            // fieldId equals fieldName, across all entities. For example, with fields "a" and "b"
            // and fieldName "a", only "b" remains. A string that parses to null gives "".
            JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
            for (int i = 0; i < fieldInfoList.size(); i++) {
                JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
                JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
                // An explicit iterator is used so that entries can be removed while the list is
                // being walked.
                Iterator<Object> iterator = plainFieldList.iterator();
                while (iterator.hasNext()) {
                    JSONObject plainField = (JSONObject) iterator.next();
                    String fieldId = plainField.getString("fieldId");
                    // 移除与 fieldName 匹配的字段
                    if (fieldId.equals(fieldName)) {
                        iterator.remove();
                    }
                }
            }
        }
        // 返回删除后的主 JSON 字符串
        return root == null ? "" : root.toJSONString();
    }

    /**
     * Holds a snapshot of one input row, used only to carry settings across the rebuild in
     * initEntityFieldData. The must flag and the input flag are kept as strings, for example
     * "true".
     */
    private static class Field {
        private static final long serialVersionUID = 1L;
        private String fieldId; // 字段ID

        public String getFullName() {
            return fullName;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        private String fieldName; // 字段名称
        private String fieldType; // 字段类型

        private String isInput;

        private String intputValue;

        private String referenceParam;

        private String referenceParamFullPath;

        private String must;

        private String fullName;

        public String getReferenceParam() {
            return referenceParam;
        }

        public void setReferenceParam(String referenceParam) {
            this.referenceParam = referenceParam;
        }

        public String getReferenceParamFullPath() {
            return referenceParamFullPath;
        }

        public void setReferenceParamFullPath(String referenceParamFullPath) {
            this.referenceParamFullPath = referenceParamFullPath;
        }

        public String getIsInput() {
            return isInput;
        }

        public void setIsInput(String isInput) {
            this.isInput = isInput;
        }

        public String getMust() {
            return must;
        }

        public void setMust(String must) {
            this.must = must;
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

        public String getIntputValue() {
            return intputValue;
        }

        public void setIntputValue(String intputValue) {
            this.intputValue = intputValue;
        }
    }

    /**
     * 获取过滤字段
     *
     * @param entityNumber
     * @return
     */
    private List<PlainField> getFilterPlainFieldListFromMetadata(String entityNumber) {
        List<PlainField> plainFieldList = new ArrayList<>();
        // Parses the filtered metadata into a DataSourceMetadata and takes the first FieldInfo
        // whose entity number matches, ignoring case; for example "BD_Material" matches
        // "bd_material". An empty string or no match gives an empty list.
        String modelStr = (String) this.getModel().getValue("filtermetadata_tag");
        DataSourceMetadata model = null;
        if (StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = model.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(
                    e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }

    /**
     * 获取底层实体字段
     *
     * @param entityNumber
     * @return
     */
    private List<PlainField> getPlainFieldListFromMetadata(String entityNumber) {
        List<PlainField> plainFieldList = new ArrayList<>();
        // Works the same way as getFilterPlainFieldListFromMetadata, but reads the full
        // "metadata_tag" value that was restored from the saved action instead of the filtered
        // one.
        String modelStr = (String) this.getModel().getValue("metadata_tag");
        DataSourceMetadata model = null;
        if (StringUtils.isNotEmpty(modelStr)) {
            model = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
            List<FieldInfo> fieldInfoList = model.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(
                    e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if (first.isPresent()) {
                FieldInfo fieldInfo = first.get();
                plainFieldList = fieldInfo.getPlainFieldList();
            }
        }
        return plainFieldList;
    }
}
