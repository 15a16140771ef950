/*
 * Backs the form of a variable-assignment node, whose setvar grid pairs a source parameter with a
 * target parameter on each row. Each side has a readable label column and a full-path column, and
 * only the full paths are saved. initData takes the node id from the form's custom parameters and
 * rebuilds the grid from the action's SetVarMapper list. Clicking a label opens the
 * gai_flow_treeview picker, and closedCallBack writes the chosen label and path into the current
 * row. check requires both paths on every row, and saveDataToFlow parses the paths back into a new
 * mapper list on the action.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;

public class SetVariableFlowConfigPlugin extends AbstractFlowConfigPlugin<SetVariableAction> {
    /**
     * Entry key of the grid holding one source/target pair per row.
     */
    private final static String KEY_SET_VAR = "setvar";
    private final static String IN_PARAM = "in_param"; //此参数是为了弹出对话框，后台写入，拼装的用户容易阅读的路径，例如:"开始#query";
    private final static String IN_PARAM_PATH = "in_param_path";  //此参数在从参数选择器中选中后由回调写入，是需要保存入库的来源参数的路径，例如:"e2z1.query"
    private final static String OUT_PARAM = "out_param"; //此参数是为了弹出对话框，后台写入，拼装的用户容易阅读的路径，例如:"变量赋值#output";
    private final static String OUT_PARAM_PATH = "out_param_path"; //此参数在从参数选择器中选中后由回调写入，是需要保存入库的来源参数的路径，例如:"e3z1.output"

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(IN_PARAM);
        addClickListeners(OUT_PARAM);
    }

    /**
     * 页面加载时从流程模型中加载节点配置
     */
    @Override
    public void initData() {
        Flow flow = this.getFlow();
        // The cast unboxes, so the nodeId custom parameter must be present; if no action has that
        // id, the form is left unchanged.
        int nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
        SetVariableAction setVariableAction = (SetVariableAction) flow.findActionById(nodeId);
        if (setVariableAction != null) {
            this.loadSetVariableAction(flow, setVariableAction);
            getView().updateView();
        }
    }

    private void loadSetVariableAction(Flow flow, SetVariableAction setVariableAction) {
        // Returns early on a null action or null mapper list, leaving the grid untouched.
        if (setVariableAction == null) return;
        List<SetVarMapper> varMapperList = setVariableAction.getSetParamMap();
        if (varMapperList != null) {
            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_SET_VAR);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_SET_VAR);
            // The grid is cleared before rows are added, so loading again does not duplicate rows.
            // Mappers missing either path are skipped.
            shows.clear();
            for (SetVarMapper setVarMapper : varMapperList) {
                NodeParamPath inParamPath = setVarMapper.getInParamPath();
                NodeParamPath outParamPath = setVarMapper.getOutParamPath();
                if (inParamPath == null || outParamPath == null) continue;
                DynamicObject row = new DynamicObject(entryType);
                // Each side stores a label generated from the flow for display and the full path
                // for saving; clickMessage later parses only the paths.
                row.set(IN_PARAM, VarParamConverter.generateNodeParamDisplay(flow, inParamPath));
                row.set(IN_PARAM_PATH, inParamPath.getFullPath());
                row.set(OUT_PARAM, VarParamConverter.generateNodeParamDisplay(flow, outParamPath));
                row.set(OUT_PARAM_PATH, outParamPath.getFullPath());
                shows.add(row);
            }
            this.getView().updateView(KEY_SET_VAR);
        }
    }

    /**
     * 静态事件：属性值改变触发
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any property change marks the form as changed; the base handler is not called.
        this.getModel().setDataChanged(true);
    }

    /**
     * 保存模型数据到节点
     *
     * @param flow
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        // Only the grid mapping is written to the flow.
        clickMessage(flow, this.getNodeId());
    }

    private void clickMessage(Flow flow, int nodeId) {
        DynamicObjectCollection rows = getModel().getEntryEntity(KEY_SET_VAR);
        SetVariableAction setVariableAction = (SetVariableAction) flow.findActionById(nodeId);
        // The list is replaced as a whole (an empty grid clears it), skipping rows that lack
        // either path.
        if (setVariableAction != null) {
            List<SetVarMapper> setParamList = new ArrayList<>();
            for (DynamicObject row : rows) {
                String inReferenceParam = row.getString(IN_PARAM_PATH);
                String outReferenceParam = row.getString(OUT_PARAM_PATH);
                if (StringUtils.isNotBlank(inReferenceParam) && StringUtils.isNotBlank(outReferenceParam)) {
                    SetVarMapper setVarMapper = new SetVarMapper();
                    // parseFullPath turns each stored full path back into a NodeParamPath, the
                    // reverse of getFullPath in loadSetVariableAction.
                    NodeParamPath inNodeParamPath = ParamPathHelper.parseFullPath(inReferenceParam);
                    setVarMapper.setInParamPath(inNodeParamPath);
                    NodeParamPath outNodeParamPath = ParamPathHelper.parseFullPath(outReferenceParam);
                    setVarMapper.setOutParamPath(outNodeParamPath);
                    setParamList.add(setVarMapper);
                }
            }
            setVariableAction.setSetParamMap(setParamList);
        }
    }

    /**
     * 保存前的校验，不通过时返回提示信息
     */
    @Override
    protected Optional<String> check() {
        // Rows are numbered from 1 and the first failing row ends the check. For example, if row 1
        // is complete and row 2 has no target path, the second message is returned with 2; an
        // empty or null grid passes.
        DynamicObjectCollection vars = getModel().getEntryEntity(KEY_SET_VAR);
        if (vars != null) {
            int i = 1;
            for (DynamicObject var : vars) {
                String loopVar = var.getString(IN_PARAM_PATH);
                String source = var.getString(OUT_PARAM_PATH);
                if (StringUtils.isBlank(loopVar)) {
                    return Optional.of(
                            String.format(
                                    ResManager.loadKDString("请按要求填写第%s行“循环变量”", "GaiProcessLoopPlugin_1", "ai-gai-plugin",
                                            new Object[0]), i));
                }
                if (StringUtils.isBlank(source)) {
                    return Optional.of(
                            String.format(ResManager.loadKDString("请按要求填写第%s行“来源”", "GaiProcessLoopPlugin_2",
                                    "ai-gai-plugin", new Object[0]), i));
                }
                i++;
            }
        }
        return Optional.empty();
    }

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entryEntityKey);
        // The picker is limited to selecting top-level nodes of the parameter tree.
        referenceDataConfig.setOnlySelectTopNode(true);
        return referenceDataConfig;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The action supplies its own id and block id for the source picker.
        SetVariableAction action = (SetVariableAction) this.getAction(this.getFlow());
        if (evt.getSource() instanceof TextEdit) {
            if (((TextEdit) evt.getSource()).getKey().equals(IN_PARAM)) {
                // The source picker only offers variables of the node's enclosing block, with the
                // allowed node list holding just that block id. The target picker uses the
                // unrestricted config, and both pickers build their config from the input tree
                // key.
                RefrenceDataConfig refrenceDataConfig =
                        getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
                refrenceDataConfig.setOnlyNeedBlockNodeVar(true);
                refrenceDataConfig.setNodeId(action.getId());
                refrenceDataConfig.setBlockNodeId(action.getBlockNodeId());
                Set<Integer> onlyNodeIdList = new HashSet<>();
                onlyNodeIdList.add(action.getBlockNodeId());
                refrenceDataConfig.setOnlyNodeIdList(onlyNodeIdList);
                showForm(IN_PARAM_PATH, IN_PARAM, refrenceDataConfig);
            }
            if (((TextEdit) evt.getSource()).getKey().equals(OUT_PARAM)) {
                showForm(OUT_PARAM_PATH, OUT_PARAM, getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey()));
            }
        }
    }

    private void showForm(String paramPathKey, String paramKey, RefrenceDataConfig refrenceDataConfig) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_flow_treeview");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        // The current grid row's stored path is passed as referenceParamFullPath, or an empty
        // string when there is none. The config goes as fastjson text, and the close callback
        // carries paramKey so closedCallBack can tell which side was picked.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_SET_VAR);
        Object referenceParamFullPath = this.getModel().getValue(paramPathKey, rowIndex);
        fsp.setCustomParam("referenceParamFullPath", referenceParamFullPath != null ? referenceParamFullPath.toString() : "");
        fsp.setCustomParam(RefrenceDataConfig.class.getSimpleName(), JSON.toJSONString(refrenceDataConfig));
        fsp.setCustomParam("nodeId", this.getNodeId());
        fsp.setCustomParam("needBlockReferenceData", Boolean.FALSE);
        fsp.setCloseCallBack(new CloseCallBack(this, paramKey));
        this.getView().showForm(fsp);
    }

    /**
     * 窗口关闭回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id is the label key passed to showForm, which selects the label and path
        // columns to update.
        if (evt.getActionId().equals(IN_PARAM)) {
            updateParamPath(evt, IN_PARAM, IN_PARAM_PATH);
        }
        if (evt.getActionId().equals(OUT_PARAM)) {
            updateParamPath(evt, OUT_PARAM, OUT_PARAM_PATH);
        }
    }

    private void updateParamPath(ClosedCallBackEvent evt, String paramKey, String paramFullPathKey) {
        Flow flow = getFlow();
        ParamDefinition paramDef = (ParamDefinition) evt.getReturnData();
        // Nothing changes when the picker returns no parameter.
        if (null != paramDef) {
            try {
                // Writes go to whichever row is current when the picker closes.
                int row = this.getModel().getEntryCurrentRowIndex(KEY_SET_VAR);
                NodeParamPath nodeParamPath = paramDef.getReferencePath();
                this.getModel().setValue(paramKey, VarParamConverter.generateNodeParamDisplay(flow, nodeParamPath), row);
                this.getModel().setValue(paramFullPathKey, nodeParamPath.getFullPath(), row);
            } catch (Exception e) {
                // Errors are logged and not rethrown, so the row keeps whatever values were
                // written before the failure.
                log.error("处理参数回调失败: " + e.getMessage(), e);
            }
        }
    }
}
