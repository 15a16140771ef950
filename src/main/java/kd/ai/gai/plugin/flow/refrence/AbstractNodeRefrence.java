/*
 * Works out which of one flow node's parameters other nodes can reference, and checks whether the
 * node's own input references still point at parameters it can reach. The model service and the
 * node are injected through setters and must be set before lookups. A global property-param-mode
 * flag chooses between the old VarMapper-based path and the new ParamDefinition-group path, for
 * both output listing and validation. Validation resolves each reference against the flow and
 * sorts it as a missing node, a missing parameter, not a parent, or pass. It then builds a
 * newline-separated message. This node's full list of referenceable values is fetched once and
 * cached.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.flow.node.DesignNode;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.helper.FlowConfigEntityHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.ai.gai.plugin.flow.model.RefrenceParamManager;
import kd.ai.gai.plugin.flow.services.ModelService;

import org.apache.commons.lang3.StringUtils;

public class AbstractNodeRefrence implements INodeRefrence {

    /**
     * Supplies the flow, the reference-parameter manager and node config data; it stays null until
     * setModelService is called.
     */
    private ModelService modelService;
    /**
     * The node these parameters describe. Several methods read its id without a null check, so set
     * it before calling them.
     */
    private Node node;

    // 完整的可被引用参数值列表（缓存）
    private List<String> canRefParamValueList;

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    protected ModelService getModelService() {
        return modelService;
    }

    public void setModelService(ModelService modelService) {
        this.modelService = modelService;
    }

    /**
     * 获取完整的可被引用的参数
     */
    protected List<String> getFullCanRefrenceParamValueList() {
        // The cache is filled on the first call and never cleared; setNode does not reset it, so
        // later changes to the flow or node are not seen by this instance.
        if (this.canRefParamValueList != null) {
            return this.canRefParamValueList;
        }
        // Only the paramValue strings are kept, because validateRefrenceParam tests membership by
        // that value.
        List<RefrenceParam> canRefrenceParamList = this.getModelService()
                .getRefrenceParamManager().getFullCanRefrenceParamList(this.node.getId());
        this.canRefParamValueList = new ArrayList<>(canRefrenceParamList.size());
        for (RefrenceParam param : canRefrenceParamList) {
            canRefParamValueList.add(param.getParamValue());
        }
        return this.canRefParamValueList;
    }

    /**
     * 获取输出参数
     *
     * @see kd.ai.gai.plugin.flow.refrence.INodeRefrence#getOutRefrenceParams(kd.ai.gai.plugin.flow.model.RefrenceDataConfig)
     */
    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
        List<ParamDefinition> editingParamList = config.getEditingParamList();
        // When the request comes from this same node and an editing list is present, that list
        // replaces the stored definitions in either mode; null or unnamed entries are skipped.
        if (config.getNodeId() == this.getNode().getId() && editingParamList != null) { // 编辑态中的参数列表优先
            List<RefrenceParam> referenceParams = new ArrayList<RefrenceParam>(editingParamList.size());
            for (ParamDefinition editingParam : editingParamList) {
                if (editingParam == null || StringUtils.isEmpty(editingParam.getName())) {
                    continue;
                }
                RefrenceParam referenceParam = createReferenceParam(editingParam);
                referenceParams.add(referenceParam);
            }
            return referenceParams;
        }
        // The mode flag is read on every call, not cached.
        boolean enablePropertyParamMode = FlowConfigEntityHelper.isPropertyParamMode();
        return enablePropertyParamMode ? this.getOutParamsOld(config) : this.getOutParamsNew(config);
    }

    /**
     * 获取节点输出参数
     */
    public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
        // A null node or one that is not a DesignNode gives an empty list.
        if (this.node != null && this.node instanceof DesignNode) {
            DesignNode designNode = (DesignNode) this.node;
            List<ParamDefinition> outputParams = designNode.getOutputParams();
            if (outputParams == null) {
                return Collections.emptyList();
            }
            List<RefrenceParam> referenceParams = new ArrayList<RefrenceParam>(outputParams.size());
            for (ParamDefinition outputParam : outputParams) {
                if (outputParam == null || StringUtils.isEmpty(outputParam.getName())) {
                    continue;
                }
                RefrenceParam referenceParam = createReferenceParam(outputParam);
                referenceParams.add(referenceParam);
            }
            return referenceParams;
        }
        return Collections.emptyList();
    }

    /**
     * 获取节点输出参数【旧版本】
     */
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        // The base old-mode path offers nothing; node types with old-style outputs override this.
        return Collections.emptyList();
    }

    protected RefrenceParam createReferenceParam(ParamDefinition paramDefinition) {
        RefrenceParam refParam;
        // Array and object parameters get one icon and scalar parameters get another.
        if (paramDefinition instanceof ArrayParamDefinition || paramDefinition instanceof ObjectParamDefinition) {
            refParam = RefrenceParam.create(this.node, paramDefinition.getName(), "/icons/pc/other/xcjly_zk_16_16.png");
        } else {
            refParam = RefrenceParam.create(this.node, paramDefinition.getName(), "/icons/pc/state/not_passing_13_13.png");
        }

        // Arrays show a display type built from their item definition's type, so the item
        // definition must be present; every other parameter shows its type's description.
        if (paramDefinition instanceof ArrayParamDefinition) {
            refParam.setParamType(GaiFieldTypeInitUtils.buildDisplayedArrayType(((ArrayParamDefinition) paramDefinition).getItemDefinition().getType()));
        } else {
            refParam.setParamType(paramDefinition.getType().getDesc());
        }
        return refParam;

    }

    /**
     * 校验输入引用参数
     *
     * @see kd.ai.gai.plugin.flow.refrence.INodeRefrence#validateInRefrenceParams()
     */
    @Override
    public String validateInRefrenceParams() {
        boolean enablePropertyParamMode = FlowConfigEntityHelper.isPropertyParamMode();
        // Only Action nodes are validated; any other node reports an empty message.
        if (this.node instanceof Action) {
            Action action = (Action) this.node;
            return enablePropertyParamMode ? getParamValidateMsgOldUniversal(action)
                    : getParamValidateMsgNewUniversal(action);
        }
        return "";
    }

    /**
     * 通过Action的输入参数变量map获取参数校验信息【旧版本】
     */
    protected String getParamValidateMsgOldUniversal(Action action) {
        List<VarMapper> varMapperList = action.getInParamMap();
        if (varMapperList == null || varMapperList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The old path passes an empty group name; row numbers are shown as i + 1, so the first
        // mapper is reported as row 1.
        for (int i = 0; i < varMapperList.size(); i++) {
            VarMapper varMapper = varMapperList.get(i);
            int nodeId = varMapper.getOutNodeId();
            String paramName = varMapper.getOutVarName();
            appendValidateMsg("", nodeId, paramName, sb, i);
        }
        return sb.toString();
    }

    /**
     * 通过Action的输入、输出参数分组获取参数校验信息【新版本】
     */
    protected String getParamValidateMsgNewUniversal(Action action) {
        // Input-group messages come before output-group messages in the returned text.
        String inValidateMsg = validateGroupParamDefinitions(action, action.getInputParamGroup(), "输入");
        String outValidateMsg = validateGroupParamDefinitions(action, action.getOutputParamGroup(), "输出");
        return inValidateMsg + outValidateMsg;
    }

    protected String validateGroupParamDefinitions(Action action, String paramGroup, String displayGroupName) {
        List<ParamDefinition> params = action.getParamByGroup(paramGroup);
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            ParamDefinition paramDefinition = params.get(i);
            // Only reference-flagged definitions are checked, but i still counts every entry, so a
            // reference in third position is reported as row 3 even when the first two are literal
            // values.
            if (paramDefinition.isReference()) {
                NodeParamPath referencePath = paramDefinition.getReferencePath();
                // The node id is stored as a string; a non-numeric id throws NumberFormatException
                // here.
                int nodeId = Integer.parseInt(referencePath.getNodeId());
                String paramName = referencePath.getOutputParamName();
                appendValidateMsg(displayGroupName, nodeId, paramName, sb, i);
            }
        }
        return sb.toString();
    }

    protected void appendValidateMsg(String displayGroupName, int nodeId, String paramName, StringBuilder sb, int i) {
        RefrenceParamValidateResult result = this.validateRefrenceParam(nodeId, paramName);
        String paramValue = RefrenceParam.getParamValue(nodeId, paramName);
        String paramDisplayName = paramValue;
        // If the node is missing, the result carries no RefrenceParam, so the value built from id
        // and name serves as both the value and the display name.
        if (result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS) {
            paramValue = result.getRefrenceParam().getParamValue();
            paramDisplayName = result.getRefrenceParam().getParamDisplayName();
        }
        // PASS falls to default and adds nothing; each failing status appends one line ending in a
        // newline, prefixed by the group name and row.
        switch (result.getStatus()) {
            case NODE_NOTEXISTS:
                sb.append(String.format("%s 第%s行的来源(%s)对应的节点已被删除。", displayGroupName, i + 1, paramValue));
                sb.append("\n");
                break;
            case PARAM_NOTEXISTS:
                sb.append(String.format("%s 第%s行的来源(%s)不存在。", displayGroupName, i + 1, paramDisplayName));
                sb.append("\n");
                break;
            case NODE_NOTPARENT:
                sb.append(String.format("%s 第%s行的来源(%s)对应的节点不是父节点。", displayGroupName, i + 1, paramDisplayName));
                sb.append("\n");
                break;
            default:
                break;
        }
    }

    /**
     * Statuses are decided in a fixed order: missing node, then pass, then missing parameter, and
     * otherwise not a parent.
     */
    protected RefrenceParamValidateResult validateRefrenceParam(int refrenceNodeId, String paramName) {
        RefrenceParamValidateResult result = new RefrenceParamValidateResult();
        Node refrenceNode = null;
        Flow flow = this.modelService.getFlow();
        boolean bNodeDelete = false;
        // When the node is absent, the result's parameter and node stay unset; callers must check
        // the status before reading them.
        if (flow.isExistsNode(refrenceNodeId)) {
            refrenceNode = flow.findNodeById(refrenceNodeId);
            RefrenceParam param = RefrenceParam.create(refrenceNode, paramName);
            result.setRefrenceParam(param);
            result.setRefrenceNode(refrenceNode);
        } else {
            bNodeDelete = true;
        }
        if (bNodeDelete) {
            result.setStatus(RefrenceParamValidateStatus.NODE_NOTEXISTS);
        } else {
            List<String> canRefrenceParamsValue = this.getFullCanRefrenceParamValueList();
            // Membership in this node's cached referenceable list means the reference is
            // reachable. Otherwise the referenced node's own parameters are searched by name: if
            // the name is absent it is PARAM_NOTEXISTS, and if it exists but is unreachable from
            // here it is NODE_NOTPARENT.
            if (canRefrenceParamsValue.contains(result.getRefrenceParam().getParamValue())) {
                result.setStatus(RefrenceParamValidateStatus.PASS);
            } else if (!this.isExistsRefParam(result.getRefrenceNode(), result.getRefrenceParam().getParamName())) {
                result.setStatus(RefrenceParamValidateStatus.PARAM_NOTEXISTS);
            } else {
                result.setStatus(RefrenceParamValidateStatus.NODE_NOTPARENT);
            }
        }
        return result;
    }

    private boolean isExistsRefParam(Node node, String paramName) {
        // The referenced node is cast to Action, so a non-Action node throws ClassCastException;
        // names are matched by exact equality.
        List<RefrenceParam> refrenceParams = this.getModelService().getRefrenceParamManager()
                .getRefrenceParamList((Action) node, RefrenceParamManager.getFullRefrenceConfig(node.getId()));
        for (RefrenceParam refParam : refrenceParams) {
            if (refParam.getParamName().equals(paramName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when this node's id appears among every descendant the flow reports for
     * parentNode.
     */
    private boolean isChildOfParent(Node parentNode) {
        Flow flow = this.modelService.getFlow();
        List<Node> childNodes = flow.getAllChildNodes(parentNode.getId());
        for (Node childNode : childNodes) {
            if (childNode.getId() == this.node.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list gives an empty list; null variables and variables with empty names are dropped,
     * and each remaining one becomes a parameter named after the variable.
     */
    protected static List<RefrenceParam> varTransferToParam(Node node, List<Var> varList) {
        return varList == null ? Collections.emptyList()
                : varList.stream().filter(Objects::nonNull).filter((var) -> StringUtils.isNotEmpty(var.getName()))
                .map((var) -> RefrenceParam.create(node, var.getName())).collect(Collectors.toList());
    }
}
