/*
 * Edits the condition on one flow transfer as rows of an entry grid plus a header relation field.
 * initData copies the Transfer's Condition rows from the Flow into the grid, and the edit events
 * keep each row consistent. Clicking the left (in_param) or right (out_param) parameter cell opens
 * a modal picker, and closedCallBack writes its result back into the same current row.
 * saveDataToFlow rebuilds the Condition from the grid, and nodeValidate reports the first
 * incomplete row. Most steps act on the grid's current row index, so the picker and its callback
 * must target the same row.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The string constants are model property keys: relation is a header field set without a row
 * index, and the others, apart from entryentity_condition itself, are columns of that grid.
 */
public class TransferFlowConfigPlugin extends AbstractGaiProcessSetPlugin {
    private final static Log log = LogFactory.getLog(TransferFlowConfigPlugin.class);
    private final static String KEY_RELATION = "relation";
    private final static String KEY_ENTRYENTITY_CONDITION = "entryentity_condition";
    private final static String KEY_COMPARETYPE = "comparetype";
    private final static String KEY_VALUETYPE = "valuetype";
    private final static String KEY_TEXTVALUE = "textvalue";
    /**
     * Each parameter side has two columns: the display text, which check() tests, and the full
     * path string, which saveDataToFlow parses with ParamPathHelper.
     */
    private final static String IN_PARAM = "in_param";
    private final static String IN_PARAM_PATH = "in_param_path";
    private final static String OUT_PARAM = "out_param";
    private final static String OUT_PARAM_PATH = "out_param_path";

    @Override
    public void registerListener(EventObject e) {
        // Both parameter cells get click listeners so click() can open the picker for either side.
        addClickListeners(new String[]{IN_PARAM});
        addClickListeners(new String[]{OUT_PARAM});
    }

    /**
     * Fills the comparison dropdown with eight operators in this order; ISNULL and ISNOTNULL are
     * the two that need no right-hand value elsewhere in this class.
     */
    protected void setComboItem() {

        // 比较方式下拉框
        List<ComboItem> compareTypeItems = new ArrayList<>();
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.EQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTEQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATER));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATEROREQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESS));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESSOREQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNULL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNOTNULL));
        ComboEdit comboEditCompareType = (ComboEdit) getControl(KEY_COMPARETYPE);
        comboEditCompareType.setComboItems(compareTypeItems);

    }

    private ComboItem getCompareTypeItem(CompareTypeEnum compareTypeEnum) {
        // The item value is the filter metadata id for the enum, so the stored comparetype matches
        // what CompareTypeEnum.createCompareTypeEnum parses on save and what initData writes back.
        CompareType compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(compareTypeEnum.getId());
        return new ComboItem(compareType.getName(), compareType.getId());
    }

    public void initData() {
        // The entry type gives new DynamicObject rows the same schema as the grid rows.
        EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_CONDITION);
        DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        // Existing rows are cleared first so repeated loads do not duplicate conditions.
        rows.clear();

        Flow flow = getFlow();
        Transfer transfer = flow.findTransferById(this.getNodeId());
        Condition condition = transfer.getCondition();

        // With no condition the method returns before the relation field is set, leaving the grid
        // empty.
        if (condition == null) {
            return;
        }
        List<Condition.Row> conditonRows = condition.getConditionRows();
        if (conditonRows != null && !conditonRows.isEmpty()) {
            for (Condition.Row conditionRow : conditonRows) {
                DynamicObject row = new DynamicObject(entryType);

                NodeParamPath leftParamPath = conditionRow.getLeftParamPath();
                row.set(IN_PARAM, VarParamConverter.generateNodeParamDisplay(flow, leftParamPath));
                row.set(IN_PARAM_PATH, leftParamPath.getFullPath());

                // The stored operator is turned back into a CompareTypeEnum id so it matches a
                // dropdown item value.
                row.set(KEY_COMPARETYPE, conditionRow.getOperator().toCompareTypeEnum().getId());
                row.set(KEY_VALUETYPE, conditionRow.getValueType());

                // Text is copied whatever the value type, but the right-hand parameter is filled
                // only for PARAM rows.
                row.set(KEY_TEXTVALUE, conditionRow.getText());

                if (conditionRow.getValueType() == Condition.ValueType.PARAM) {
                    NodeParamPath rightParamPath = conditionRow.getRightParamPath();
                    row.set(OUT_PARAM, VarParamConverter.generateNodeParamDisplay(flow, rightParamPath));
                    row.set(OUT_PARAM_PATH, rightParamPath.getFullPath());
                }

                rows.add(row);
            }
        }

        // 条件关系
        this.getModel().setValue(KEY_RELATION, condition.getRelation() != null ? condition.getRelation() : Condition.RelationType.AND);
    }

    /**
     * After binding, the current row's enable state is applied without clearing any loaded value
     * (initialize is true).
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.bindData(true);
    }

    /**
     * A newly added row becomes current and gets the same enable state, again without clearing
     * values.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        this.bindData(true);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set is read; choosing ISNULL or ISNOTNULL blanks the
        // value type, text and right parameter on the changed row entity, then the grid is
        // refreshed to show it.
        if (e.getProperty().getName().equals(KEY_COMPARETYPE)) {
            ChangeData changeData = e.getChangeSet()[0];
            String sNewValue = changeData.getNewValue().toString();
            if (sNewValue.equals(CompareTypeEnum.ISNULL.getId()) || sNewValue.equals(CompareTypeEnum.ISNOTNULL.getId())) {
                changeData.getDataEntity().set(KEY_VALUETYPE, null);
                changeData.getDataEntity().set(KEY_TEXTVALUE, null);
                changeData.getDataEntity().set(OUT_PARAM, null);
                changeData.getDataEntity().set(OUT_PARAM_PATH, null);

                this.getView().updateView(KEY_ENTRYENTITY_CONDITION);
            }
        }

        // Changing the value type re-applies enable state and clears the now-disabled side
        // (initialize is false).
        if (e.getProperty().getName().equals(KEY_VALUETYPE)) {
            this.bindData(false);
        }
    }

    /**
     * Toggles the current row between a right-hand parameter and a literal: a null or PARAM value
     * type enables out_param and disables textvalue; any other type does the reverse. When
     * initialize is false the disabled side is also emptied, e.g. switching a row to TEXT blanks
     * out_param and out_param_path.
     */
    private void bindData(boolean initialize) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY_CONDITION);

        Object valueType = this.getModel().getValue(KEY_VALUETYPE, rowIndex);
        if (valueType == null || Condition.ValueType.PARAM.toString().equals(valueType)) {
            this.getView().setEnable(true, rowIndex, new String[]{OUT_PARAM});
            this.getView().setEnable(false, rowIndex, new String[]{KEY_TEXTVALUE});

            if (!initialize) {
                this.getModel().setValue(KEY_TEXTVALUE, "", rowIndex);
            }

        } else {
            this.getView().setEnable(false, rowIndex, new String[]{OUT_PARAM});
            this.getView().setEnable(true, rowIndex, new String[]{KEY_TEXTVALUE});

            if (!initialize) {
                this.getModel().setValue(OUT_PARAM, "", rowIndex);
                this.getModel().setValue(OUT_PARAM_PATH, "", rowIndex);
            }
        }
    }

    /**
     * Rebuilds the transfer's condition rows from the grid, in grid order.
     */
    public void saveDataToFlow(Flow flow) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);

        List<Condition.Row> conditionRows = new ArrayList<>(rows.size());

        for (DynamicObject row : rows) {
            String inReferenceParam = row.getString(IN_PARAM_PATH);
            // Rows without a left parameter path are skipped without any message.
            if (!StringUtils.isNotEmpty(inReferenceParam)) {
                // 左变量不能为空
                continue;
            }
            NodeParamPath inNodeParamPath = ParamPathHelper.parseFullPath(inReferenceParam);
            Condition.Row conditionRow = new Condition.Row();
            conditionRow.setLeftParamPath(inNodeParamPath);

            CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(row.getString(KEY_COMPARETYPE));
            conditionRow.setOperator(Condition.Operator.fromCompareTypeEnum(compareTypeEnum));

            // For operators other than the two null checks, valuetype must hold a ValueType name,
            // since Enum.valueOf throws on a null or unknown name.
            if (!compareTypeEnum.equals(CompareTypeEnum.ISNULL) && !compareTypeEnum.equals(CompareTypeEnum.ISNOTNULL)) {
                conditionRow.setValueType(Condition.ValueType.valueOf(row.getString(KEY_VALUETYPE)));
                // TEXT and DECIMAL rows keep the literal text; PARAM rows keep a right path only
                // if it is non-blank.
                if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.TEXT.toString())
                        || row.getString(KEY_VALUETYPE).equals(Condition.ValueType.DECIMAL.toString())) {
                    conditionRow.setText(row.getString(KEY_TEXTVALUE));
                } else if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.PARAM.toString())) {
                    String outReferenceParam = row.getString(OUT_PARAM_PATH);
                    if (StringUtils.isNotBlank(outReferenceParam)) {
                        NodeParamPath outNodeParamPath = ParamPathHelper.parseFullPath(outReferenceParam);
                        conditionRow.setRightParamPath(outNodeParamPath);
                    }
                }
            }
            conditionRows.add(conditionRow);
        }

        Transfer transfer = flow.findTransferById(this.getNodeId());
        Condition condition = transfer.getCondition();
        // An existing Condition object is reused and only its rows are replaced; if no row
        // survives, the transfer's condition is removed.
        if (!conditionRows.isEmpty()) {
            if (condition == null) {
                condition = new Condition();
                transfer.setCondition(condition);
            }

            condition.setConditionRows(conditionRows);
        } else {
            transfer.setCondition(null);
        }
    }

    /**
     * Starts as PASS with an empty message and switches to ERROR with the first message check()
     * returns.
     */
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");

        String sMessage = this.check();
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

    /**
     * Returns the first problem found, with a 1-based row number, or an empty string; it also
     * sends the node name to the custom control as a side effect.
     */
    private String check() {
        DynamicObjectCollection rowConditions = this.getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        this.setConditionVisible(!rowConditions.isEmpty());

        for (int i = 0; i < rowConditions.size(); ++i) {
            DynamicObject row = (DynamicObject) rowConditions.get(i);
            // A row needs a left parameter display and an operator; for operators other than
            // ISNULL and ISNOTNULL it also needs a value type, and a PARAM row also needs a right
            // parameter display.
            if (StringUtils.isEmpty(row.getString(IN_PARAM)) || StringUtils.isEmpty((String) row.getString(KEY_COMPARETYPE))) {
                return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), i + 1);
            }

            if (!row.getString(KEY_COMPARETYPE).equals(CompareTypeEnum.ISNULL.getId()) && !row.getString(KEY_COMPARETYPE).equals(CompareTypeEnum.ISNOTNULL.getId())) {
                if (StringUtils.isEmpty(row.getString(KEY_VALUETYPE))) {
                    return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), i + 1);
                }

                if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.PARAM.toString())) {
                    if (StringUtils.isEmpty(row.getString(OUT_PARAM))) {
                        return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), i + 1);
                    }
                }
            }

            String valueType = row.getString(KEY_VALUETYPE);
            // A DECIMAL literal must parse as a float: "3.5" passes, while "abc" fails and so does
            // an empty value, since Float.parseFloat throws for it and the catch reports it as
            // non-numeric.
            if (Condition.ValueType.DECIMAL.name().equals(valueType)) {
                String value = row.getString(KEY_TEXTVALUE);
                try {
                    Float.parseFloat(value);
                } catch (Exception ex) {
                    return String.format(ResManager.loadKDString("第%s行配置的值无法转换为数值", "GaiProcessTranferSetPlugin_2", "ai-gai-plugin"), i + 1);
                }
            }
        }

        return "";
    }

    private void setConditionVisible(boolean bVisible) {
        // The node name is sent only while the grid has rows; otherwise an empty string is sent.
        String nodeName = bVisible ? this.getModel().getValue("name").toString() : "";
        sendNodeNameToCustomControl(nodeName);
    }

    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            // The clicked cell's key is also used as the callback action id, which closedCallBack
            // matches to pick the columns to update.
            if (((TextEdit) evt.getSource()).getKey().equals(IN_PARAM)) {
                this.showForm(IN_PARAM_PATH, IN_PARAM);
            }

            if (((TextEdit) evt.getSource()).getKey().equals(OUT_PARAM)) {
                this.showForm(OUT_PARAM_PATH, OUT_PARAM);
            }
        }
    }

    /**
     * Opens the gai_flow_treeview picker as a modal form, passing the current row's full path
     * (empty string if unset), the reference data config as JSON, the node id and
     * needBlockReferenceData set to false.
     */
    private void showForm(String paramPathKey, String paramKey) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_flow_treeview");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);

        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY_CONDITION);
        Object referenceParamFullPath = getModel().getValue(paramPathKey, rowIndex);
        fsp.setCustomParam("referenceParamFullPath", referenceParamFullPath != null ? referenceParamFullPath.toString() : "");
        fsp.setCustomParam(RefrenceDataConfig.class.getSimpleName(), JSON.toJSONString(getReferenceDataConfig(KEY_ENTRYENTITY_CONDITION)));
        fsp.setCustomParam("nodeId", this.getNodeId());
        fsp.setCustomParam("needBlockReferenceData", false);

        // The callback carries paramKey, so the result is routed back to the side that was
        // clicked.
        fsp.setCloseCallBack(new CloseCallBack(this, paramKey));
        this.getView().showForm(fsp);
    }

    /**
     * The config includes user input but not chat history; the entry key argument is not read.
     */
    private RefrenceDataConfig getReferenceDataConfig(String entryKey) {
        RefrenceDataConfig config = new RefrenceDataConfig();

        config.setAddUserInput(true);
        config.setAddUserChatHistory(false);
        return config;
    }

    /**
     * Routes the picker result by action id to the matching display and path columns.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getActionId().equals(IN_PARAM)) {
            this.updateParamPath(evt, IN_PARAM, IN_PARAM_PATH);
        }
        if (evt.getActionId().equals(OUT_PARAM)) {
            this.updateParamPath(evt, OUT_PARAM, OUT_PARAM_PATH);
        }

    }

    private void updateParamPath(ClosedCallBackEvent evt, String paramKey, String paramFullPathKey) {
        Flow flow = this.getFlow();
        // The return data is cast to ParamDefinition; it is null when the picker closes without a
        // selection, and then the row is left unchanged.
        ParamDefinition paramDef = (ParamDefinition) evt.getReturnData();
        if (paramDef != null) {
            try {
                // The display text and the full path are written to the current row in that order.
                // An exception is only logged, so if the second write fails, the row can keep the
                // new display with the old path.
                int row = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY_CONDITION);
                NodeParamPath nodeParamPath = paramDef.getReferencePath();
                this.getModel().setValue(paramKey, VarParamConverter.generateNodeParamDisplay(flow, nodeParamPath), row);
                this.getModel().setValue(paramFullPathKey, nodeParamPath.getFullPath(), row);
            } catch (Exception e) {
                log.error("处理参数回调失败: " + e.getMessage(), e);
            }
        }
    }
}
