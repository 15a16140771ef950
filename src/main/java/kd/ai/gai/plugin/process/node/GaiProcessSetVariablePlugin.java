/*
 * Backs the editing form of a process node that copies values into loop variables, with each
 * mapping held as a row of the "setvar" entry. On open, initData finds the node's
 * SetVariableAction by the "nodeId" form parameter and rebuilds the rows from its SetVarMapper
 * list. setComboItem fills the loop-variable dropdown from the enclosing loop node's variables and
 * the source dropdown from the base class. nodeValidate reports the first incomplete row, and
 * saveDataToFlow turns complete rows back into mappers that replace the action's list.
 */
package kd.ai.gai.plugin.process.node;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * @Description: 流程节点-设置变量
 */
public class GaiProcessSetVariablePlugin extends AbstractGaiProcessSetPlugin {
    //数据变量
    private static final String NODE_ID = "nodeId";
    /**
     * Keys of the entry entity and of its two dropdown fields, whose stored values pair a node id
     * with a variable name.
     */
    private static final String KEY_SET_VAR = "setvar";
    private static final String KEY_LOOP_VAR = "loop_var";
    private static final String KEY_VAR_SOURCE = "var_source";


    @Override
    protected void setComboItem() {
        // 设置循环变量下拉框的值
        ComboEdit loopVarParam = this.getControl(KEY_LOOP_VAR);
        // Offers only variables declared on the loop node that encloses this node.
        List<ComboItem> paramItems = getLoopVarComboItem();
        loopVarParam.setComboItems(paramItems);
        // 设置变量来源
        ComboEdit varSourceParam = this.getControl(KEY_VAR_SOURCE);
        List<ComboItem> outputParamItems = getComboItem();
        varSourceParam.setComboItems(outputParamItems);
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // 返回值类
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        // The result starts as a pass and becomes an error only when check returns a non-empty
        // message.
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        // 检查各个变量是否输入
        String sMessage = this.check();
        // 非空，代表校验不通过
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // 设置变量对应的参数，填充到节点的个性化配置处
        clickMessage(flow,this.getNodeId());
    }


    @Override
    public void initData() {
        Flow flow = this.getFlow();
        final int nodeId = (int)this.getView().getFormShowParameter().getCustomParam(NODE_ID);
        // Assumes the action with this id is a SetVariableAction, so the cast would fail for any
        // other node type.
        SetVariableAction setVariableAction = (SetVariableAction)
                flow.findActionById(nodeId);
        // 设置变量对应的参数，从节点的个性对应参数处读取，填充到控件处
        if (setVariableAction != null) {
            loadSetVariableAction(setVariableAction);
            // Repaints the whole form after the entry rows have been rebuilt from the saved
            // mappers.
            this.getView().updateView();
        }
    }

    private String check() {
        DynamicObjectCollection vars = (DynamicObjectCollection) this.getModel().
                getEntryEntity(KEY_SET_VAR);
        // A missing entry collection counts as valid, so the node passes.
        if (vars == null) {
            return "";
        }
        // One-based row counter used in the messages, so a blank field in the second row reports
        // row 2.
        int i = 1;
        for (DynamicObject var : vars) {
            String loopVar = var.getString(KEY_LOOP_VAR);
            String source = var.getString(KEY_VAR_SOURCE);
            // Within a row the loop variable is checked before the source, and only the first
            // failing row is reported.
            if (StringUtils.isBlank(loopVar)) {
                return String.format(ResManager.loadKDString("请按要求填写第%s行“循环变量”", "GaiProcessSetVariablePlugin_0", "ai-gai-plugin"), i);
            }
            if (StringUtils.isBlank(source)) {
                return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”", "GaiProcessSetVariablePlugin_1", "ai-gai-plugin"), i);
            }
            i++;
        }
        return "";
    }

    // 查询内容
    private List<ComboItem> getLoopVarComboItem() {
        Flow flow = this.getFlow();
        final int nodeId = (int)this.getView().getFormShowParameter().getCustomParam(NODE_ID);
        List<Action> actionList = flow.getActions();
        List<RefrenceParam> refrenceParamList = new ArrayList<>(5);
        List<ComboItem> comboItemList = new ArrayList<>(5);
        for (Action action : actionList) {
            // Skips every action except the one being edited, whose block node id points at its
            // enclosing loop node.
            if (action.getId() != nodeId) {
                continue;
            }
            int blockNodeId = action.getBlockNodeId();
            LoopAction loopAction = (LoopAction)flow.findActionById(blockNodeId);
            // 由于setvar 的值是只能设置为 loopAction的基础属性，这里需要访问 loopAction节点中设置的变量
            RefrenceDataConfig refrenceDataConfig = new RefrenceDataConfig();
            // 说明需要进行 blockNode的转换
            refrenceDataConfig.setOnlyNeedBlockNodeVar(true);
            refrenceDataConfig.setBlockNodeId(blockNodeId);
            // With the only-block-node flag set, the reference manager is asked for the loop
            // node's own variables rather than every upstream output.
            refrenceParamList
                    .addAll(getNodePropertyDesigner().getRefrenceParamManager()
                    .getRefrenceParamList(loopAction,refrenceDataConfig));
        }
        for (RefrenceParam refrenceParam:refrenceParamList) {
            // The display name is what the user sees, and the parameter value is what gets stored
            // in the row and later parsed on save.
            comboItemList.add(new ComboItem(new LocaleString(refrenceParam.getParamDisplayName())
                    ,refrenceParam.getParamValue()));
        }
        return comboItemList;
    }
    /*
     * 根据分录行设置 SetVarMapper
     */
    private void clickMessage(Flow flow,int nodeId) {
        DynamicObjectCollection vars = (DynamicObjectCollection) this.getModel().getEntryEntity(KEY_SET_VAR);
        SetVariableAction setVariableAction = (SetVariableAction)flow.findActionById(nodeId);
        // Without a matching action there is nowhere to save, so the rows are discarded.
        if (setVariableAction == null) {
            return;
        }
        List<SetVarMapper> setParamList = new ArrayList<>();
        for (DynamicObject row : vars) {
            String loopVar = row.getString(KEY_LOOP_VAR);
            String varSource = row.getString(KEY_VAR_SOURCE);
            // Rows missing either field are skipped without error, so saving never fails on
            // incomplete input.
            if (StringUtils.isNotBlank(loopVar) && StringUtils.isNotBlank(varSource)) {
                // Each value is split on "#", with part 0 parsed as a node id and part 1 used as
                // the variable name, so "12#count" gives node 12 and name "count".
                String[] loopVarArr = loopVar.split("#");
                String[] varSourceArr = varSource.split("#");
                SetVarMapper varMapper = new SetVarMapper();
                varMapper.setInNodeId(Integer.parseInt(loopVarArr[0]));
                varMapper.setInVarName(loopVarArr[1]);
                varMapper.setOutVarName(varSourceArr[1]);
                varMapper.setOutNodeId(Integer.parseInt(varSourceArr[0]));
                setParamList.add(varMapper);
            }
        }
        // Replaces the action's whole mapper list, so a row deleted in the form is also removed
        // from the flow.
        setVariableAction.setSetParamMap(setParamList);
    }

    private void loadSetVariableAction(SetVariableAction setVariableAction) {
        List<SetVarMapper> varMapperList = (setVariableAction == null) ?
                null : setVariableAction.getSetParamMap();
        if (varMapperList != null) {
            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_SET_VAR);
            // Ensures the form's data entity exists before its entry collection is read and
            // changed.
            this.getModel().getDataEntity(true);
            DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_SET_VAR);
            // Clearing first keeps a reload from appending duplicates of the existing rows.
            shows.clear();
            for (SetVarMapper setVarMapper : varMapperList) {
                // Rebuilds the same combined value the dropdowns use, so each row selects the
                // option that was saved.
                String loopVarParam = RefrenceParam.getParamValue(setVarMapper.getInNodeId(),setVarMapper.getInVarName());
                String varSourceParam = RefrenceParam.getParamValue(setVarMapper.getOutNodeId(),setVarMapper.getOutVarName());
                // 新建分录行对象并加入分录集合
                DynamicObject row = new DynamicObject(entryType);
                row.set("loop_var",loopVarParam);
                row.set("var_source",varSourceParam);
                shows.add(row);
            }
            this.getView().updateView(KEY_SET_VAR);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field edit marks the model dirty, so the form treats the node as having unsaved
        // changes.
        this.getModel().setDataChanged(true);
    }
}
