/*
 * Validation logic for the flow designer. It reads the flow and the stored per-node validation
 * states through ModelService and shows errors on the designer view through ViewService.
 * validateFlow first saves the current node's data, then checks the stored statuses of the start
 * node, end node, actions and transfers, and finally checks the loop configuration. The
 * reference-parameter checks use RefrenceParamManager and store their results in
 * ValidateInfoManager. sendNodeValidateInfos later merges those results and pushes them to the
 * canvas as "nodeValidate" actions. validateNodeOutTransfers records statuses for a node's
 * outgoing transfers that have no condition.
 */
package kd.ai.gai.plugin.flow.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.common.FrontErrorCode;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParamManager;
import kd.ai.gai.plugin.flow.model.ValidateInfoManager;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class ValidateService extends AbstractService {
    private static final String KEY_DESC = "desc";
    private static final String KEY_SERVICE_DESC = "servicedesc";
    private static final String KEY_PROCESS_FLOWSTR = "flow";

    /**
     * Whenever the raw argument text contains "errorCodes", the method parses the codes, shows one
     * notification and returns false; otherwise it returns true. Codes that FrontErrorCode.parse
     * cannot resolve are skipped. For example, if only one of two codes resolves, only that code's
     * message is shown, and if none resolve the OTHER message is used instead. Messages are joined
     * without separators.
     */
    public boolean validateFlowSaveFrontErrors(String eventArgs) {
        if (eventArgs.contains("errorCodes")) {
            StringBuilder sb = new StringBuilder();
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray jsonArray = jsonObject.getJSONArray("errorCodes");
            for (int i = 0; i < jsonArray.size(); i++) {
                FrontErrorCode errorCode = FrontErrorCode.parse(jsonArray.getInteger(i));
                if (errorCode != null) {
                    sb.append(errorCode.getMessage().loadKDString());
                }
            }

            IFormView designerView = getFlowEditingContext().getService(ViewService.class).getDesignerView();

            if (sb.length() > 0) {
                designerView.showErrorNotification(sb.toString());
            }
            else {
                designerView.showErrorNotification(FrontErrorCode.OTHER.getMessage().loadKDString());
            }
            return false;
        }
        return true;
    }

    /**
     * 流程校验
     */
    public boolean validateFlow() {
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        ViewService viewService = getFlowEditingContext().getService(ViewService.class);

        //保存当前节点数据
        modelService.saveCurrentNodeData(false);

        return !validateAllNodes();
    }

    /**
     * 遍历校验所有节点
     */
    private boolean validateAllNodes() {
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        ViewService viewService = getFlowEditingContext().getService(ViewService.class);

        //校验所有节点
        Flow flow = modelService.getFlow();

        // The checks run in a fixed order: start node, end node, actions in list order, then
        // transfers. The first failure shows a single notification and stops the walk. A node with
        // no stored info (null) counts as passed; only a stored status other than PASS fails.
        int nodeId = flow.getStart().getId();
        NodeValidateInfo nodeValidateInfo = modelService.getValidateInfoManager().getNodeValidateInfo(nodeId);

        if (nodeValidateInfo != null && !nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
            viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("输入节点的校验未通过。", "GaiProcessPlugin_12", "ai-gai-plugin", new Object[0]));
            return false;
        }

        nodeId = flow.getEnd().getId();
        nodeValidateInfo = modelService.getValidateInfoManager().getNodeValidateInfo(nodeId);
        if (nodeValidateInfo != null && !nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
            viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("输出节点的校验未通过。", "GaiProcessPlugin_13", "ai-gai-plugin", new Object[0]));
            return false;
        }

        List<Action> actionList = flow.getActions();
        for (Action action : actionList) {
            nodeId = action.getId();
            nodeValidateInfo = modelService.getValidateInfoManager().getNodeValidateInfo(nodeId);
            if (nodeValidateInfo != null && !nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
                viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("存在节点的校验未通过。", "GaiProcessPlugin_14", "ai-gai-plugin", new Object[0]));
                return false;
            }
        }

        List<Transfer> transferList = flow.getTransfers();
        for (Transfer transfer : transferList) {
            nodeId = transfer.getId();
            nodeValidateInfo = modelService.getValidateInfoManager().getNodeValidateInfo(nodeId);
            if (nodeValidateInfo != null && !nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
                viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("存在连接线条件的校验未通过。", "GaiProcessPlugin_15", "ai-gai-plugin", new Object[0]));
                return false;
            }
        }

        //校验循环必填，循环节点必须配置循环数组或终止循环节点
        if (!checkLoopNodeValidWithFlow(flow, viewService)) {
            return false;
        }

        return true;
    }

    // 校验循环Action配置完整性
    public boolean checkLoopNodeValidWithFlow(Flow flow, ViewService viewService) {
        // The first pass counts BreakLoop actions per block node id, for example {7:2} when two
        // BreakLoop actions both point to block 7. The second pass accepts a Loop action that has
        // a non-empty LOOP_ARR_GROUP parameter group or a non-empty variable list. Otherwise, it
        // accepts the action only if its own id has a count above zero. Loop 7 passes with the map
        // above but fails if the map has no entry for 7. The pass stops at the first failing loop,
        // after one notification.
        boolean valid = true;
        List<Action> actionList = flow.getActions();
        HashMap<Integer, Integer> loopNodeMap = new HashMap<>();
        for (Action action : actionList) {
            if (action.getNodeType() == ProcessNodeType.BreakLoop) {
                loopNodeMap.put(action.getBlockNodeId(), loopNodeMap.getOrDefault(action.getBlockNodeId(), 0) + 1);
            }
        }

        for (Action action : actionList) {
            if (action.getNodeType() == ProcessNodeType.Loop) {
                // 循环Action
                LoopAction loopAction = (LoopAction) action;
                // an older flow's loop keeps its arrays in its variable list
                if (loopAction.getParamByGroup("LOOP_ARR_GROUP") != null && !loopAction.getParamByGroup("LOOP_ARR_GROUP").isEmpty()
                        || loopAction.getVarList() != null && !loopAction.getVarList().isEmpty()) {// 定义循环，校验通过
                    continue;
                }

                if (loopNodeMap.getOrDefault(loopAction.getId(), 0) == 0) {// 未定义终止循环入口，校验不通过
                    valid = false;
                    viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("节点【" + action.getName() + "】必须定义循环数组或终止循环节点。", "GaiProcessPlugin_16", "ai-gai-plugin", new Object[0]));
                    break;
                }

            }
        }

        return valid;
    }

    /**
     * 校验节点的引用参数
     *
     * @param nodeId
     * @param nodeType
     * @param includeChildNodes
     */
    public void validateNodeRefrenceParams(int nodeId, ProcessNodeType nodeType, boolean includeChildNodes) {
        // Results are only stored in ValidateInfoManager here; sendNodeValidateInfos is what
        // pushes them to the page.
        RefrenceParamManager refrenceParamManager = getFlowEditingContext().getService(ModelService.class).getRefrenceParamManager();
        ValidateInfoManager validateInfoManager = getFlowEditingContext().getService(ModelService.class).getValidateInfoManager();

        if (nodeType != ProcessNodeType.Condition) {
            //校验当前节点引用参数
            if (includeChildNodes) {
                List<NodeValidateInfo> nodeRefrenParamValidateInfoList = refrenceParamManager.validateNodesRefrenceParam(nodeId);
                validateInfoManager.addNodeRefrenceParamValidateInfo(nodeRefrenParamValidateInfoList);
            }
            else {
                List<NodeValidateInfo> validateInfoList = refrenceParamManager.validateOneNodeRefrenceParam(nodeId);
                validateInfoManager.addNodeRefrenceParamValidateInfo(validateInfoList);
            }
        }
        else {
            //连接线条件
            //连接线到节点之前，需要校验引用参数
            Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
            // For Condition, nodeId is a transfer id. The transfer's own references are checked,
            // and with includeChildNodes its target node's references are checked as well.
            Transfer transfer = flow.findTransferById(nodeId);
            NodeValidateInfo transferRefrenceParamValidateInfo = refrenceParamManager.validateTransferRefrenceParam(transfer);

            validateInfoManager.addNodeRefrenceParamValidateInfo(transferRefrenceParamValidateInfo);

            //校验连接线目标节点引用参数
            if (includeChildNodes) {
                List<NodeValidateInfo> nodeRefrenParamValidateInfoList = refrenceParamManager.validateNodesRefrenceParam(transfer.getToNodeId());
                validateInfoManager.addNodeRefrenceParamValidateInfo(nodeRefrenParamValidateInfoList);
            }
        }
    }

    /**
     * 校验指定节点的引用参数
     *
     * @param nodes
     */
    public void validateSpecifyNodeRefrenceParams(List<Node> nodes) {
        RefrenceParamManager refrenceParamManager = getFlowEditingContext().getService(ModelService.class).getRefrenceParamManager();
        ValidateInfoManager validateInfoManager = getFlowEditingContext().getService(ModelService.class).getValidateInfoManager();

        List<NodeValidateInfo> nodeRefrenParamValidateInfoList = refrenceParamManager.validateSpecifyNodesRefrenceParam(nodes);
        validateInfoManager.addNodeRefrenceParamValidateInfo(nodeRefrenParamValidateInfoList);
    }

    /**
     * 校验所有节点的引用参数，
     * 只需要校验Action节点和终止节点
     */
    public void validateAllNodesRefrenceParams() {
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        // The capacity of 1 is only an initial size; the list grows as actions are added.
        List<Node> nodes = new ArrayList<Node>(1);

        //校验所有的Action节点
        for (Action action : flow.getActions()) {
            nodes.add(action);
        }

        //校验终止节点
        nodes.add(flow.getEnd());

        validateSpecifyNodeRefrenceParams(nodes);
    }

    /**
     * 把校验结果刷新到页面
     */
    public void sendNodeValidateInfos() {
        // Each merged entry becomes one "nodeValidate" action, and the whole list goes to the page
        // in a single sendActionList call.
        List<NodeValidateInfo> validateInfoList = getFlowEditingContext().getService(ModelService.class).getValidateInfoManager().mergeAllValidateInfos();

        List<CustomControlAction> actionList = new ArrayList<>(validateInfoList.size());
        for (NodeValidateInfo nodeValidateInfo : validateInfoList) {
            CustomControlAction action = new CustomControlAction("nodeValidate");
            action.setValue(nodeValidateInfo);
            actionList.add(action);
        }

        getFlowEditingContext().getService(FlowActionService.class).sendActionList(actionList);
    }

    /**
     * 校验节点的所有输出线条件
     * 只能有一条线的条件为空，否则报错
     *
     * @param nodeId 当前节点ID
     */
    public void validateNodeOutTransfers(int nodeId) {
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();

        // The node may already have been deleted from the flow, in which case there is nothing to
        // check.
        if (!flow.isExistsNode(nodeId)) {
            //节点已经被删除
            return;
        }

        Node fromNode = flow.findNodeById(nodeId);

        List<Integer> outTranfersIdList = fromNode.getTransferOutList();
        List<Transfer> noConditionTransferList = new ArrayList<>(outTranfersIdList.size());
        for (int iTransferId : outTranfersIdList) {
            Transfer outTransfer = flow.findTransferById(iTransferId);
            // A transfer counts as unconditioned when its condition is null, its rows are null, or
            // its rows are empty.
            if (outTransfer.getCondition() != null && outTransfer.getCondition().getConditionRows() != null && !outTransfer.getCondition().getConditionRows().isEmpty()) {
                continue;
            }

            noConditionTransferList.add(outTransfer);
        }

        // With two or more unconditioned transfers, each of them is marked ERROR. With exactly
        // one, that transfer is marked PASS. For example, three outgoing transfers with two empty
        // conditions give two ERROR entries, and adding a condition to one of those two leaves a
        // single PASS. Transfers that have conditions get no new entry here.
        int size = noConditionTransferList.size();

        //修改所有的校验结果
        ValidateInfoManager validateInfoManager = getFlowEditingContext().getService(ModelService.class).getValidateInfoManager();
        for (Transfer tmpTransfer : noConditionTransferList) {
            NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
            nodeValidateInfo.setNodeId(tmpTransfer.getId());

            if (size > 1) {
                nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
                nodeValidateInfo.setValidMessage("有且只能有一个连接线的条件为空。");
            }
            else {
                nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
                nodeValidateInfo.setValidMessage("");
            }

            validateInfoManager.addNodeValidateInfo(nodeValidateInfo);
        }
    }
}
