/*
 * Works out which parameters a flow node or transfer may reference, and checks the references each
 * node makes. To find parameters, it reads the Flow from the ModelService and gathers the node's
 * upstream process nodes. It adds the node itself, the inner nodes of a loop or parallel block and
 * the nodes above an enclosing block, as the RefrenceDataConfig asks. It then filters that list
 * and asks a per-type reference helper for each node's output parameters. Validation uses the same
 * helpers, and TransferRefrence for transfers, and turns each returned message into a PASS or
 * ERROR NodeValidateInfo.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.refrence.AbstractBatchNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.AbstractNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.AskUserNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.CodeNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.CusOptionNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.LLMNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.LoopNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.MessageNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.ParallelNodeReference;
import kd.ai.gai.plugin.flow.refrence.RepoNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.RepoReplyNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.SetVariableNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.StartNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.ToolNodeReference;
import kd.ai.gai.plugin.flow.refrence.TransferRefrence;
import kd.ai.gai.plugin.flow.refrence.VisionNodeRefrence;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;

public class RefrenceParamManager {
    /**
     * Maps a node type to the class name of its reference helper, which is created by name through
     * TypesContainer. CusOption and PresetOption share one helper, and types not listed fall back
     * in getNodeRefrenceInstance.
     */
    private static final Map<ProcessNodeType, String> nodeRefrenceMap;

    static {
        nodeRefrenceMap = new EnumMap<>(ProcessNodeType.class);
        nodeRefrenceMap.put(ProcessNodeType.Start, StartNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Llm, LLMNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.CusOption, CusOptionNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Message, MessageNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.PresetOption, CusOptionNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.AskUser, AskUserNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Repo, RepoNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.RepoReply, RepoReplyNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Loop, LoopNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.SetVariable, SetVariableNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Code, CodeNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Parallel, ParallelNodeReference.class.getName());

        //工具节点
        nodeRefrenceMap.put(ProcessNodeType.Tool, ToolNodeReference.class.getName());
        //vision模型
        nodeRefrenceMap.put(ProcessNodeType.Vision, VisionNodeRefrence.class.getName());
    }

    private ModelService modelService;

    public RefrenceParamManager(ModelService modelService) {
        this.modelService = modelService;
    }

    /**
     * Sets the node itself, the inner nodes of a loop or parallel block, and chat history to be
     * included; it sets no node-type, node-id or param-type filter itself.
     */
    public static RefrenceDataConfig getFullRefrenceConfig(int nodeId) {
        RefrenceDataConfig config = new RefrenceDataConfig();
        config.setNodeId(nodeId);
        config.setIncludeSelfNode(true);
        config.setNeedBlockInnerNode(true);
        //历史对话为默认返回数据
        config.setAddChatHistory(true);
        return config;
    }


    /**
     * 获取所有可以引用的参数
     */
    public List<RefrenceParam> getFullCanRefrenceParamList(int nodeId) {
        return getCanRefrenceParamList(nodeId, getFullRefrenceConfig(nodeId));
    }

    /**
     * 按配置获取可以引用的参数
     */
    public List<RefrenceParam> getCanRefrenceParamList(int nodeId, RefrenceDataConfig config) {
        List<RefrenceParam> refrenceParamList = new ArrayList<>(10);
        Flow flow = modelService.getFlow();
        // A null config is replaced by a default one. A config passed in is changed in place,
        // because its node id and block node id are overwritten below.
        if (config == null) {
            config = new RefrenceDataConfig();
            config.setNodeId(nodeId);
        }
        config.setNodeId(nodeId);
        List<ProcessNode> upNodesList = new ArrayList<>(8);
        // blockNodeId holds the enclosing block of the node; -1 is taken as no enclosing block by
        // the check further down.
        int blockNodeId, lastNodeId = nodeId;
        // For a transfer, the walk starts at its from-node, so a transfer sees what its source
        // node sees. The self, inner-node and only-inner options are not consulted on this branch.
        if (flow.isExistsTransfer(nodeId)) {
            Transfer transfer = flow.findTransferById(nodeId);
            lastNodeId = transfer.getFromNodeId();
            blockNodeId = flow.getBlockNodeIdByActionId(lastNodeId);
            config.setBlockNodeId(blockNodeId);
            upNodesList.addAll(flow.allUpProcessNodes(lastNodeId, true));
        } else {
            Action action = flow.findActionById(nodeId);
            blockNodeId = action.getBlockNodeId();
            config.setBlockNodeId(blockNodeId);
            if (config.isIncludeSelfNode()) {
                upNodesList.add(ProcessNode.parse(action));
            }

            if (config.isNeedBlockInnerNode()) {
                // The block's inner nodes come from allBlockInnerProcessNodes in reversed order
                // and are placed after the node itself, ahead of the ordinary upstream nodes.
                if (action.isLoopBlockNode() || action.isParallelBlockNode()) {
                    List<ProcessNode> processNodes = flow.allBlockInnerProcessNodes(action.getId());
                    Collections.reverse(processNodes);
                    upNodesList.addAll(processNodes);
                }
            }

            // With onlyNeedBlockInnerNode set, the list keeps only the node, its own inner nodes
            // and the enclosing block's chain added below.
            if (!config.isOnlyNeedBlockInnerNode()) {
                upNodesList.addAll(flow.allUpProcessNodes(nodeId, false));
            }
        }

        // A node inside a block can also reference what lies upstream of that block, so the block
        // node's chain is appended after the node's own.
        if (blockNodeId != -1) {
            upNodesList.addAll(flow.allUpProcessNodes(blockNodeId, true));
        }
        for (ProcessNode processNode : upNodesList) {
            Node node = flow.findNodeById(processNode.getNodeId());
            {
                // A null or empty type list means no node-type filter.
                List<ProcessNodeType> onlyNodeType = config.getOnlyNodeTypeList();
                if (onlyNodeType != null && !onlyNodeType.isEmpty()) {
                    if (!onlyNodeType.contains(node.getNodeType())) {
                        continue;
                    }
                }

            }

            {
                // Unlike the type list, an empty id set still filters and drops every node; only
                // null turns this filter off.
                Set<Integer> onlyNodeIdList = config.getOnlyNodeIdList();
                if (onlyNodeIdList != null) {
                    if (!onlyNodeIdList.contains(processNode.getNodeId())) {
                        continue;
                    }
                }
            }

            // The helper gets the model service and the node before it is queried, for every node
            // in the list.
            AbstractNodeRefrence abstractNodeRefrence = getNodeRefrenceInstance(node);
            abstractNodeRefrence.setModelService(modelService);
            abstractNodeRefrence.setNode(node);
            List<RefrenceParam> nodeRefrenceParam = abstractNodeRefrence.getOutRefrenceParams(config);
            {
                List<String> onlyParamType = config.getOnlyParamTypeList();
                if (onlyParamType != null && !onlyParamType.isEmpty()) {
                    // This filter edits the list the helper returned, so helpers must return a
                    // mutable list. A null or empty type list keeps every parameter.
                    nodeRefrenceParam.removeIf(param -> !onlyParamType.contains(param.getParamType()));
                }
            }
            refrenceParamList.addAll(nodeRefrenceParam);
        }
        return refrenceParamList;
    }

    /**
     * Asks the type's helper to check the parameters the node references, and wraps its message as
     * a result for this node id.
     */
    private NodeValidateInfo validateOneNodeRefrenceParam(Node node) {
        AbstractNodeRefrence abstractNodeRefrence = getNodeRefrenceInstance(node);
        abstractNodeRefrence.setModelService(modelService);
        abstractNodeRefrence.setNode(node);
        String sValidateMessage = abstractNodeRefrence.validateInRefrenceParams();
        return createNodeValidateInfo(node.getId(), sValidateMessage);
    }

    /**
     * A non-empty message becomes an ERROR carrying it. A null or empty message becomes a PASS
     * with an empty message, which ValidateInfoManager later compares by status and text.
     */
    private NodeValidateInfo createNodeValidateInfo(int nodeId, String sValidMessage) {
        if (!StringUtils.isEmpty(sValidMessage)) {
            NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
            nodeValidateInfo.setNodeId(nodeId);
            nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            nodeValidateInfo.setValidMessage(sValidMessage);

            return nodeValidateInfo;
        } else {
            NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
            nodeValidateInfo.setNodeId(nodeId);
            nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
            nodeValidateInfo.setValidMessage("");
            return nodeValidateInfo;
        }
    }

    /**
     * Returns the node's own result first, then one result per outgoing transfer that still
     * exists, then the full results of each inner node of a loop or parallel block by recursion,
     * so nested blocks are covered. Example: a loop with one transfer out and two inner nodes with
     * one transfer each gives 2 + 2×2 = 6 entries. An unknown id gives an empty list.
     */
    public List<NodeValidateInfo> validateOneNodeRefrenceParam(int nodeId) {
        Flow flow = modelService.getFlow();
        if (!flow.isExistsNode(nodeId)) {
            return Collections.emptyList();
        }
        Node node
                = flow.findNodeById(nodeId);
        List<NodeValidateInfo> validateInfoList = new ArrayList<>(1);
        NodeValidateInfo nodeValidateInfo = validateOneNodeRefrenceParam(node);
        validateInfoList.add(nodeValidateInfo);

        List<Integer> outTransferIdList = node.getTransferOutList();
        if (outTransferIdList != null && !outTransferIdList.isEmpty()) {
            for (Integer transferId : outTransferIdList) {
                if (!flow.isExistsTransfer(transferId)) {
                    continue;
                }

                Transfer transfer = flow.findTransferById(transferId);
                NodeValidateInfo transferValidateInfo = validateTransferRefrenceParam(transfer);
                validateInfoList.add(transferValidateInfo);
            }
        }

        if (node.isLoopBlockNode() || node.isParallelBlockNode()) {
            List<ProcessNode> processNodes = flow.allBlockInnerProcessNodes(node.getId());
            processNodes.forEach(processNode -> validateInfoList.addAll(validateOneNodeRefrenceParam(processNode.getNodeId())));
        }
        return validateInfoList;
    }


    /**
     * Validates the parent first, then each node from getAllChildNodes. The parent is inserted at
     * index 0 of the list that call returned, so that list must be mutable.
     */
    public List<NodeValidateInfo> validateNodesRefrenceParam(int parentNodeId) {
        Flow flow = modelService.getFlow();
        if (!flow.isExistsNode(parentNodeId)) {
            return Collections.emptyList();
        }
        Node parentNode = flow.findNodeById(parentNodeId);
        List<Node> childNodes = flow.getAllChildNodes(parentNodeId);
        childNodes.add(0, parentNode);
        return validateSpecifyNodesRefrenceParam(childNodes);
    }

    /**
     * Concatenates the per-node lists in the given order.
     */
    public List<NodeValidateInfo> validateSpecifyNodesRefrenceParam(List<Node> nodes) {
        List<NodeValidateInfo> validateInfoList = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            List<NodeValidateInfo> list = validateOneNodeRefrenceParam(node.getId());
            validateInfoList.addAll(list);
        }

        return validateInfoList;
    }

    /**
     * The transfer's id goes into the nodeId field, so transfer results are keyed in the same map
     * as node results.
     */
    public NodeValidateInfo validateTransferRefrenceParam(Transfer transfer) {
        TransferRefrence transferRefrence = new TransferRefrence();
        transferRefrence.setModelService(modelService);
        transferRefrence.setTransfer(transfer);
        String sValidateMessage = transferRefrence.validateInRefrenceParams();

        return createNodeValidateInfo(transfer.getId(), sValidateMessage);
    }


    /**
     * Lookup order is the type map first, then the batch base helper for a BatchAction, then the
     * plain base helper. Each call makes a fresh instance, so helpers hold no state between nodes.
     */
    private static AbstractNodeRefrence getNodeRefrenceInstance(Node node) {
        ProcessNodeType nodeType = node.getNodeType();
        String className = nodeRefrenceMap.get(nodeType);
        if (className != null) {
            return (AbstractNodeRefrence) TypesContainer.createInstance(className);
        }
        if (node instanceof BatchAction) {
            return new AbstractBatchNodeRefrence();
        }
        return new AbstractNodeRefrence();
    }

    /**
     * Returns the output parameters of this one action only, with no upstream walk and none of the
     * list filters applied above.
     */
    public List<RefrenceParam> getRefrenceParamList(Action action, RefrenceDataConfig config) {
        AbstractNodeRefrence abstractNodeRefrence = getNodeRefrenceInstance(action);
        abstractNodeRefrence.setModelService(modelService);
        abstractNodeRefrence.setNode(action);
        return abstractNodeRefrence.getOutRefrenceParams(config);
    }

}
