/*
 * Edits the condition on a flow transfer line as rows of an entry grid, then writes the rows back
 * into the flow. initData copies the transfer's Condition rows into the grid, storing each
 * node/variable reference as "nodeId#varName". saveDataToFlow reverses this through
 * clickCondition, which splits on "#" and parses the node id as an int. propertyChanged keeps each
 * row consistent by clearing the value fields that the chosen comparison or value type does not
 * use. check enforces complete rows and numeric values for nodeValidate. Both directions find the
 * transfer through getNodeId().
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description: 流转线插件
 */
public class GaiProcessTranferSetPlugin extends AbstractGaiProcessSetPlugin {

    private static final Log log = LogFactory.getLog(GaiProcessTranferSetPlugin.class);

    /**
     * Tells how the rows combine; initData falls back to AND when the stored condition has none.
     */
    private final static String KEY_RELATION = "relation";
    /**
     * Entry grid with one condition row per line; the other keys name its columns.
     */
    private final static String KEY_ENTRYENTITY_CONDITION = "entryentity_condition";
    private final static String KEY_PARAM  = "param";
    private final static String KEY_COMPARETYPE = "comparetype";
    private final static String KEY_VALUETYPE = "valuetype";
    private final static String KEY_TEXTVALUE = "textvalue";
    private final static String KEY_PARAMVALUE = "paramvalue";

    @Override
    public void initData(){
        // The entry type is needed to build new grid rows below.
        EntryType entryType = (EntryType) getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_CONDITION);
        DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        // Clearing first means a repeated load does not duplicate rows.
        rows.clear();
        // 获取流程
        Flow flow = getFlow();
        // This editor's node id is the id of the transfer line being edited.
        Condition condition = flow.findTransferById(getNodeId()).getCondition();

        // With no condition, the grid stays empty and the relation field is left untouched.
        if (condition == null) return;

        List<Condition.Row> conditonRows = condition.getConditionRows();
        if (conditonRows != null && conditonRows.size() > 0) {
            for(int i = 0; i < conditonRows.size(); i++) {
                Condition.Row conditionRow = conditonRows.get(i);
                DynamicObject row = new DynamicObject(entryType);
                // A left node 3 with variable "answer" becomes "3#answer", the form clickCondition
                // splits back apart.
                row.set(KEY_PARAM, String.format("%s#%s", conditionRow.getLeftNodeId(), conditionRow.getLeftVarName()));
                // The operator is stored as a CompareTypeEnum id, the same value setComboItem uses
                // for the comparetype options.
                row.set(KEY_COMPARETYPE, conditionRow.getOperator().toCompareTypeEnum().getId());
                row.set(KEY_VALUETYPE, conditionRow.getValueType());
                row.set(KEY_TEXTVALUE, conditionRow.getText());
                // paramvalue is filled only when the row compares against another variable.
                if(conditionRow.getRightVarName() != null) {
                    row.set(KEY_PARAMVALUE, String.format("%s#%s", conditionRow.getRightNodeId(), conditionRow.getRightVarName()));
                }

                rows.add(row);
            }
        }
        getModel().setValue(KEY_RELATION, condition.getRelation() != null ? condition.getRelation() : Condition.RelationType.AND);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        getModel().setDataChanged(true);
    }

    @Override
    protected void setComboItem(){
        // 左参数
        RefrenceDataConfig config = new RefrenceDataConfig();
        // Left-side options include user input but exclude chat history; the same list is reused
        // for the right side.
        config.setAddUserInput(true);
        config.setAddUserChatHistory(false);
        List<ComboItem> beforeNodesParamItems = this.getComboItem(config);
        ComboEdit comboEditParam = (ComboEdit) this.getControl(KEY_PARAM);
        comboEditParam.setComboItems(beforeNodesParamItems);

        // 右参数
        ComboEdit comboEditParamValue = (ComboEdit) this.getControl(KEY_PARAMVALUE);
        comboEditParamValue.setComboItems(beforeNodesParamItems);

        // 比较符选项
        List<ComboItem> compareTypeItems = new ArrayList<>();
        // Only these eight operators are offered; each item takes its label from the platform
        // filter metadata.
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.EQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTEQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATER));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATEROREQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESS));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESSOREQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNULL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNOTNULL));

        ComboEdit comboEditValueType = (ComboEdit) this.getControl(KEY_COMPARETYPE);
        comboEditValueType.setComboItems(compareTypeItems);

    }

    private ComboItem getCompareTypeItem(CompareTypeEnum compareTypeEnum){
        // The item value is the compare type id, so the stored comparetype can be fed straight to
        // createCompareTypeEnum on save.
        CompareType compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(compareTypeEnum.getId());
        ComboItem item = new ComboItem(compareType.getName(), compareType.getId());
        return item;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);

        if (e.getProperty().getName().equals(KEY_COMPARETYPE)) {
            // Only the first entry of the change set is handled.
            ChangeData changeData = e.getChangeSet()[0];
            String sNewValue = String.valueOf(changeData.getNewValue());
            // Null checks need no right-hand value, so all three value fields are cleared and the
            // grid is refreshed.
            if (sNewValue.equals(CompareTypeEnum.ISNULL.getId()) || sNewValue.equals(CompareTypeEnum.ISNOTNULL.getId())) {
                changeData.getDataEntity().set(KEY_VALUETYPE, null);
                changeData.getDataEntity().set(KEY_TEXTVALUE, null);
                changeData.getDataEntity().set(KEY_PARAMVALUE, null);
                this.getView().updateView(KEY_ENTRYENTITY_CONDITION);
            }
        }

        if (e.getProperty().getName().equals(KEY_VALUETYPE)) {
            ChangeData changeData = e.getChangeSet()[0];
            String sNewValue = String.valueOf(changeData.getNewValue());
            // TEXT and DECIMAL use textvalue, so paramvalue is dropped; PARAM uses paramvalue, so
            // textvalue is dropped. A null new value becomes "null" and matches neither branch.
            if (sNewValue.equals(Condition.ValueType.TEXT.toString()) ||
                    sNewValue.equals(Condition.ValueType.DECIMAL.toString())) {
                changeData.getDataEntity().set(KEY_PARAMVALUE, null);
            }

            if (sNewValue.equals(Condition.ValueType.PARAM.toString())) {
                changeData.getDataEntity().set(KEY_TEXTVALUE, null);
            }
            this.getView().updateView(KEY_ENTRYENTITY_CONDITION);
        }
    }

    /**
     * 保存流转线条件
     */
    private void clickCondition(Flow flow) {
        // 从界面读取
        DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        // Rebuilds the rows from the grid on every save, replacing the stored list.
        List<Condition.Row> conditionRows = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);

            String param = row.getString(KEY_PARAM);
            // Rows with no left parameter are skipped, not reported.
            if (StringUtils.isEmpty(param)) continue;

            Condition.Row conditionRow = new Condition.Row();
            // "3#answer" gives left node 3 and variable "answer"; a non-numeric prefix makes
            // parseInt throw.
            conditionRow.setLeftNodeId(Integer.parseInt(param.split("#")[0]));
            conditionRow.setLeftVarName(param.split("#")[1]);

            CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(row.getString(KEY_COMPARETYPE));
            conditionRow.setOperator(Condition.Operator.fromCompareTypeEnum(compareTypeEnum));

            // Null-check rows keep only the left side and the operator.
            if (compareTypeEnum.equals(CompareTypeEnum.ISNULL) || compareTypeEnum.equals(CompareTypeEnum.ISNOTNULL)) {
                conditionRows.add(conditionRow);
                continue;
            }

            // valueOf needs the stored string to match an enum constant name exactly.
            conditionRow.setValueType(Condition.ValueType.valueOf(row.getString(KEY_VALUETYPE)));
            if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.TEXT.toString()) ||
                    row.getString(KEY_VALUETYPE).equals(Condition.ValueType.DECIMAL.toString())) {
                conditionRow.setText(row.getString(KEY_TEXTVALUE));
            }
            else if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.PARAM.toString())) {
                String paramValue = row.getString(KEY_PARAMVALUE);
                conditionRow.setRightNodeId(Integer.parseInt(paramValue.split("#")[0]));
                conditionRow.setRightVarName(paramValue.split("#")[1]);
            }
            conditionRows.add(conditionRow);
        }

        // 保存到流转线
        Transfer transfer = flow.findTransferById(getNodeId());
        Condition condition = transfer.getCondition();
        // With at least one row, the existing Condition is reused if present, so its other
        // settings survive. With no rows, the transfer loses its condition entirely.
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

    private void setConditionVisible(boolean bVisible) {
        // When shown, the current "name" field goes to the custom control; otherwise an empty
        // string is sent.
        String nodeName = bVisible ? getModel().getValue("name").toString() : "";
        sendNodeNameToCustomControl(nodeName);
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // 流转线校验
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        // Starts as PASS with an empty message; any non-empty check result turns it into ERROR.
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");

        String sMessage = check();
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }

        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        clickCondition(flow);
    }

    /**
     * 校验
     * 返回空字符串表示没有异常
     * @return 校验结果提示
     */
    private String check() {
        // 单据条件配置数据源
        DynamicObjectCollection rowConditions = getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        // Validation also pushes the node name to the custom control, or an empty string when the
        // grid has no rows.
        setConditionVisible(!rowConditions.isEmpty());
        for (int i = 0; i < rowConditions.size(); i++) {
            DynamicObject row = (DynamicObject) rowConditions.get(i);
            // Returns at the first bad row with a 1-based number, so index 0 is reported as row 1.
            if (StringUtils.isEmpty(row.getString(KEY_PARAM)) || StringUtils.isEmpty(row.getString(KEY_COMPARETYPE))) {
                return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), (i + 1));
            }
            // Every operator except the two null checks needs a value type, and PARAM also needs a
            // right parameter. A TEXT row passes without text.
            if (!row.getString(KEY_COMPARETYPE).equals(CompareTypeEnum.ISNULL.getId()) &&
                    !row.getString(KEY_COMPARETYPE).equals(CompareTypeEnum.ISNOTNULL.getId())) {
                if (StringUtils.isEmpty(row.getString(KEY_VALUETYPE))) {
                    return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), (i + 1));
                }
                if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.PARAM.toString())) {
                    if (StringUtils.isEmpty(row.getString(KEY_PARAMVALUE))) {
                        return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), (i + 1));
                    }
                }
            }

            // 配置数值时进行校验
            String valueType = row.getString(KEY_VALUETYPE);
            // Runs for null-check rows too, but propertyChanged has cleared their value type by
            // then.
            if (Condition.ValueType.DECIMAL.name().equals(valueType)) {
                // 校验输入值是否是数值
                String value = row.getString(KEY_TEXTVALUE);
                try {
                    // A null text makes parseFloat throw as well; that is caught here and reported
                    // as not numeric.
                    Float.parseFloat(value);
                } catch (Exception ex) {
                    return String.format(ResManager.loadKDString("第%s行配置的值无法转换为数值", "GaiProcessTranferSetPlugin_2", "ai-gai-plugin"), i + 1);
                }
            }
        }

        // An empty string means every row passed.
        return "";
    }

}
