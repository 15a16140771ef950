/*
 * Merges a stored flow template into the flow being edited, driven by an event whose JSON carries
 * the template id plus its start and end nodes. handleEvent looks the template up and, if it is
 * missing, only shows an error. Otherwise it copies the event's start input and end output
 * parameters into the edited flow held by ModelService. Next, addFlowTemplateToFlow shifts every
 * template node id, transfer id and node reference by the edited flow's max node id, appends the
 * template, registers its validate infos, saves the model and sends the shifted template to the
 * canvas. Validate infos are pushed to the view last.
 */
package kd.ai.gai.plugin.flow.event;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.flow.template.FlowTemplateFactory;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.listener.FlowOperationListenerManager;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 该控制器用于将元数据模型以及错误状态信息插入到 流程模板编辑页中
 * 
 */
public class LoadFlowTemplateEventHandler implements IEventHandler {

    /**
     * 处理模板编辑事件
     * @param eventArgs
     */
    @Override
    public void handleEvent(String eventArgs) {
        //获取当前流程的流程对象
        Flow eventFlow = JsonUtil.fromJson(eventArgs, Flow.class);
        //获取流程模板id
        Long flowTemplateId = eventFlow.getId();
        //从流程模板工厂类中根据流程模板id获取流程模板
        Optional<FlowTemplate> flowTemplateOptional = FlowTemplateFactory.getTemplateById(flowTemplateId);
        //如果流程模板找不到，则提示错误并返回
        if (!flowTemplateOptional.isPresent()) {
            // The missing id is formatted into the localized message, and the method returns
            // before either merge step runs, so the edited flow is left unchanged.
            FlowEditingContext.get().getService(ViewService.class).getDesignerView()
                .showErrorNotification(String
                    .format(ResManager.loadKDString("[id=%s]的任务流模板不存在。", "LoadFlowTemplateEventHandler_0", "ai-gai-plugin", new Object[0]),
                        flowTemplateId));
            return;
        }
        //获取 流程模板 实例
        FlowTemplate flowTemplate = flowTemplateOptional.get();
        // Must run before addFlowTemplateToFlow: both read the edited flow's max node id as their
        // offset, and the template merge raises that value. End parameter references therefore
        // point at the same shifted ids the template actions receive.
        addTemplateParamToFlow(eventFlow);
        addFlowTemplateToFlow(flowTemplate);
        // 发送校验提示信息
        FlowEditingContext.get().getService(ValidateService.class).sendNodeValidateInfos();
    }

    /***
     * 处理流程模板编辑的事件，合并流程模板到当前的流程中
     * 当模板事件触发的时候，
     * 实现功能：合并流程模板的数据模型到当前任务流的数据模型上
     * 合并数据模型的过程中，需要进行节点单元，迁移单元等节点单元等数据的重排，避免出现数据异常
     * @param flowTemplate 流程模板对象
     */
    public void addFlowTemplateToFlow(FlowTemplate flowTemplate) {
        // 获取当前流程引用
        Flow flowNew = FlowEditingContext.get().getService(ModelService.class).getFlow();
        // 获取流程模板的数据模型
        Flow flowTemp = flowTemplate.getFlow();
        // 移除模板推荐流程中的推荐节点
        RecommendNodeUtil.removeRecommendNode(flowTemp);
        // 将当前的流程模板中的id，重排，新的id=原始id+集合的最大值
        updateTemplateNodeId(flowTemp, flowNew);

        // 将模板的校验数据添加进去
        String validateContent = flowTemplate.getValidateContent();
        // Starts as an empty list so that validate contents found later can be appended even when
        // validateContent holds nothing; the parsed array replaces it only when the text has
        // non-whitespace content.
        List<NodeValidateInfo> flowTemplateValidateInfos = new ArrayList<>();
        if (StringUtils.isNotEmpty(validateContent) && StringUtils.isNotBlank(validateContent)) {
            flowTemplateValidateInfos = JSON.parseArray(validateContent, NodeValidateInfo.class);
        }

        //1、将模板的actions添加到当前的模型上
        flowNew.getActions().addAll(flowTemp.getActions());
        //2、将模板的transfers添加进来
        flowNew.getTransfers().addAll(flowTemp.getTransfers());
        // 更新步骤： 更新当前流程模型
        flowNew.setMaxNodeId(flowTemp.getMaxNodeId());
        // 模板应用前 调用扩展的方法监听器
        Set<IFlowTemplateListener> flowTemplateListeners = FlowOperationListenerManager.getFlowOperationListener(
            IFlowTemplateListener.class);
        // The manager wraps the shifted template flow, not the edited one, so listeners see
        // template actions under their new ids after they have already been appended to the edited
        // flow.
        FlowOperationManager flowOperationManager = new FlowOperationManager(flowTemp, FlowEditingContext.get());
        flowTemplateListeners.forEach(listener -> listener.beforeApplyTemplate(flowOperationManager, flowTemplate));
        // 从模板的验证信息中加入流程模板校验的内容
        List<Map<String, String>> validateContents = flowTemplate.getValidateContents();
        // Each map entry becomes one extra validate info; the node id is taken exactly as stored
        // in the template, and a missing or non-numeric "nodeId" makes Integer.parseInt throw.
        if (CollectionUtils.isNotEmpty(validateContents)) {
            for (Map<String, String> validateContentMap : validateContents) {
                NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
                nodeValidateInfo.setNodeId(Integer.parseInt(validateContentMap.get("nodeId")));
                nodeValidateInfo.setStatus(validateContentMap.get("status"));
                nodeValidateInfo.setValidMessage(validateContentMap.get("validMessage"));
                flowTemplateValidateInfos.add(nodeValidateInfo);
            }
        }
        // 添加模板校验信息
        updateTemplateValidateInfoNodeId(flowTemp, flowTemplateValidateInfos, flowNew);
        // The merged model is saved before the canvas action is sent, so the model already holds
        // the template nodes when the canvas loads them.
        FlowEditingContext.get().getService(ModelService.class).updateFlow(flowNew);
        // 发送加载模板的请求，此处即画布组件的刷新
        sendLoadTemplateAction(flowTemp);
    }

    /***
     * 获取合并流程模板的时候使用的新的节点的id
     * 原则：如果是开始结束节点的话，系统中只有一个，不需要递增
     * @param oldNodeId 旧的节点id
     * @param curMaxNodeId 当前流程的最大节点id
     * @return 返回的新的节点ID
     */
    public int getNewNodeId(int oldNodeId, int curMaxNodeId) {
        // Ids 0 and 1 are returned unchanged, every other id is offset. Example with curMaxNodeId
        // 12: id 5 becomes 17, id 1 stays 1.
        if (oldNodeId == 0 || oldNodeId == 1) {
            // 原则：如果是开始结束节点的话，系统中只有一个，不需要递增
            return oldNodeId;
        } else {
            // 如果是其他节点，原来的节点id，增量增加
            return oldNodeId + curMaxNodeId;
        }
    }

    /***
     * 将流程模板发送给回话，由画布动态加载新的模板
     * @param flowTemp 流程对象
     */
    private void sendLoadTemplateAction(Flow flowTemp) {
        // The action carries the shifted template flow as JSON together with the action base infos
        // built by InitEventHandler, so the canvas draws nodes under the same ids the model now
        // holds.
        CustomControlAction loadFlowTemplateAction = new CustomControlAction("loadFlowTemplate");
        loadFlowTemplateAction.setValue(JsonUtil.toJson(flowTemp));
        List<ActionBaseInfo> actionBaseInfoList = InitEventHandler.getActionBaseInfoByFlow(flowTemp);
        loadFlowTemplateAction.setActionBaseInfos(actionBaseInfoList);
        FlowEditingContext.get().getService(FlowActionService.class).sendAction(loadFlowTemplateAction);
    }

    /**
     * 将流程模板的校验数据添加到当前流程的校验信息中
     * @param flowTemplate  流程模板
     * @param flowTemplateValidateInfos  流程模板校验数据
     * @param flowCurrent  当前的流程对象
     */
    private void updateTemplateValidateInfoNodeId(Flow flowTemplate, List<NodeValidateInfo> flowTemplateValidateInfos,
        Flow flowCurrent) {
        int curMaxNodeId = flowCurrent.getMaxNodeId();
        // 添加流程模板的校验信息
        flowTemplateValidateInfos.forEach(nodeValidateInfo -> FlowEditingContext.get().getService(ModelService.class)
            .getValidateInfoManager().addNodeValidateInfo(nodeValidateInfo));
    }

    /**
     * 更新流程模板的数据索引信息，按当前流程的最大节点id偏移，避免出现上下游串了的情况
     * @param flowTemplate  流程模板的数据模型
     * @param flowCurrent  当前的流程对象
     */
    private void updateTemplateNodeId(Flow flowTemplate, Flow flowCurrent) {
        // All ids are offset by the edited flow's max node id, while the template's start and end
        // take the edited flow's own start and end ids. Example with curMaxNodeId 10: transfer 3
        // from node 2 to node 4 becomes transfer 13 from node 12 to node 14.
        int curMaxNodeId = flowCurrent.getMaxNodeId();
        int curStartNodeId = flowCurrent.getStart().getId();
        int curEndNodeId = flowCurrent.getEnd().getId();
        int oldStartNodeId = flowTemplate.getStart().getId();
        int oldEndNodeId = flowTemplate.getEnd().getId();
        // The template's original start and end ids were saved just above, because transfers and
        // references must still be matched against them after these two setters overwrite them.
        flowTemplate.getStart().setId(curStartNodeId);
        flowTemplate.getEnd().setId(curEndNodeId);
        // 当前流程已有节点时，不再连接模板的开始和结束节点
        boolean bNoNeedLinkStartAndEnd = !flowCurrent.getActions().isEmpty();
        List<Transfer> transfers = flowTemplate.getTransfers();
        // A ListIterator is used so transfers can be removed during the walk without a
        // ConcurrentModificationException.
        ListIterator<Transfer> transferListIterator = transfers.listIterator();
        while (transferListIterator.hasNext()) {
            Transfer transfer = transferListIterator.next();
            // When the edited flow already has actions, a transfer leaving the template start or
            // entering the template end is dropped. It is also detached from the node at its other
            // end, so that node keeps no id of a transfer that no longer exists.
            if (bNoNeedLinkStartAndEnd && transfer.getFromNodeId() == oldStartNodeId) {
                flowTemplate.findNodeById(transfer.getToNodeId()).removeInTransfer(transfer);
                transferListIterator.remove();
            } else if (bNoNeedLinkStartAndEnd && transfer.getToNodeId() == oldEndNodeId) {
                flowTemplate.findNodeById(transfer.getFromNodeId()).removeOutTransfer(transfer);
                transferListIterator.remove();
            } else {
                // Transfer ids get the plain offset, with no exception for 0 or 1 as getNewNodeId
                // makes for node ids.
                transfer.setId(transfer.getId() + curMaxNodeId);
                int toNodeId = transfer.getToNodeId();
                // A transfer into the template end is reconnected to the edited flow's end node
                // instead of being offset; the same is done below for the start node.
                if (toNodeId == oldEndNodeId) {
                    transfer.setToNodeId(curEndNodeId);
                } else {
                    transfer.setToNodeId(toNodeId + curMaxNodeId);
                }
                int fromNodeId = transfer.getFromNodeId();
                if (fromNodeId == oldStartNodeId) {
                    transfer.setFromNodeId(curStartNodeId);
                } else {
                    transfer.setFromNodeId(fromNodeId + curMaxNodeId);
                }
                // Condition rows name the nodes whose outputs they compare. Each path pointing at
                // the template start is redirected to the edited start, and every other path is
                // offset; the right path is optional.
                if (transfer.getCondition() != null && transfer.getCondition().getConditionRows() != null
                    && !transfer.getCondition().getConditionRows().isEmpty()) {
                    List<Condition.Row> c = transfer.getCondition().getConditionRows();
                    c.forEach(row -> {
                        if (row.getLeftParamPath().getNodeIdAtInt() == oldStartNodeId) {
                            row.getLeftParamPath().setNodeId(String.valueOf(curStartNodeId));
                        } else {
                            row.getLeftParamPath().setNodeId(String.valueOf(row.getLeftParamPath().getNodeIdAtInt() + curMaxNodeId));
                        }
                        if (row.getRightParamPath() != null) {
                            if (row.getRightParamPath().getNodeIdAtInt() == oldStartNodeId) {
                                row.getRightParamPath().setNodeId(String.valueOf(curStartNodeId));
                            } else {
                                row.getRightParamPath().setNodeId(String.valueOf(row.getRightParamPath().getNodeIdAtInt() + curMaxNodeId));
                            }
                        }
                    });
                    // Runs after the path rewrite, so the node ids kept on each row match the
                    // rewritten paths. A row without a right path gets the edited flow's start id
                    // as its right node id.
                    c.forEach(row -> {
                        if (row.getLeftParamPath().getNodeIdAtInt() == oldStartNodeId) {
                            row.setLeftNodeId(curStartNodeId);
                        } else {
                            row.setLeftNodeId(row.getLeftParamPath().getNodeIdAtInt());
                        }
                        if (row.getRightParamPath() != null) {
                            if (row.getRightParamPath().getNodeIdAtInt() == oldStartNodeId) {
                                row.setRightNodeId(curStartNodeId);
                            } else {
                                row.setRightNodeId(row.getRightParamPath().getNodeIdAtInt());
                            }
                        } else {
                            row.setRightNodeId(curStartNodeId);
                        }
                    });
                }
            }
        }
        // actions重排
        List<Action> actions = flowTemplate.getActions();
        // Action ids go through getNewNodeId, so an action numbered 0 or 1 keeps its id while all
        // others are offset.
        actions.forEach(action -> {
            action.setId(getNewNodeId(action.getId(), curMaxNodeId));
            // 如果当前的流程的参数模式是变量模式的话
            if (ParamMode.VARIABLE.name().equals(flowTemplate.getParamMode())) {
                action.getParams().values().forEach(paramDefinitionMap -> {
                    paramDefinitionMap.values().forEach(paramDefinition -> {
                        NodeParamPath nodeParamPath = paramDefinition.getReferencePath();
                        if (nodeParamPath != null && org.apache.commons.lang3.StringUtils.isNotBlank(nodeParamPath.getNodeId())) {
                            nodeParamPath.setNodeId(String.valueOf(getNewNodeId(nodeParamPath.getNodeIdAtInt(), curMaxNodeId)));
                        }
                    });
                });
                // Set-variable mappers hold their own in and out paths, which are not in the
                // params map, so they are rewritten separately.
                if (action instanceof SetVariableAction) {
                    List<SetVarMapper> setParamMap = ((SetVariableAction)action).getSetParamMap();
                    for (SetVarMapper setVarMapper : setParamMap) {
                        NodeParamPath inParamPath = setVarMapper.getInParamPath();
                        if (inParamPath != null && org.apache.commons.lang3.StringUtils.isNotBlank(inParamPath.getNodeId())) {
                            inParamPath.setNodeId(String.valueOf(getNewNodeId(inParamPath.getNodeIdAtInt(), curMaxNodeId)));
                        }
                        NodeParamPath outParamPath = setVarMapper.getOutParamPath();
                        if (outParamPath != null && org.apache.commons.lang3.StringUtils.isNotBlank(outParamPath.getNodeId())) {
                            outParamPath.setNodeId(String.valueOf(getNewNodeId(outParamPath.getNodeIdAtInt(), curMaxNodeId)));
                        }
                    }
                }
            }
            // 所属块节点id同样需要偏移
            int blockNodeId = action.getBlockNodeId();
            // A block node id of -1 is left as is. Any other value is shifted like a node id, so
            // an action stays inside its shifted container.
            if (blockNodeId != -1) {
                action.setBlockNodeId(getNewNodeId(action.getBlockNodeId(), curMaxNodeId));
            }

            // Loop output and loop parameter mappers point at nodes by out node id. Null lists and
            // null entries are skipped.
            if (action instanceof LoopAction) {
                LoopAction loopAction = (LoopAction)action;
                loopAction.getOutParamMap();
                Optional.ofNullable(loopAction.getOutParamMap()).orElseGet(Collections::emptyList).stream()
                    .filter(Objects::nonNull).forEach(mapper -> {
                        mapper.setOutNodeId(getNewNodeId(mapper.getOutNodeId(), curMaxNodeId));
                    });
                Optional.ofNullable(loopAction.getLoopParamMap()).orElseGet(Collections::emptyList).stream()
                    .filter(Objects::nonNull).forEach(mapper -> {
                        mapper.setOutNodeId(getNewNodeId(mapper.getOutNodeId(), curMaxNodeId));
                    });
            }
            // Besides any path rewrite done above in variable mode, both the in and out node ids
            // of every set-variable mapper are shifted.
            if (action instanceof SetVariableAction) {
                SetVariableAction setVariableAction = (SetVariableAction)action;
                Optional.ofNullable(setVariableAction.getSetParamMap()).orElseGet(Collections::emptyList).stream()
                    .filter(Objects::nonNull).forEach(mapper -> {
                        mapper.setInNodeId(getNewNodeId(mapper.getInNodeId(), curMaxNodeId));
                        mapper.setOutNodeId(getNewNodeId(mapper.getOutNodeId(), curMaxNodeId));
                    });
            }
            if (action instanceof ParallelAction) {
                ParallelAction parallelAction = (ParallelAction)action;
                Optional.ofNullable(parallelAction.getOutParamMap()).orElseGet(Collections::emptyList).stream()
                    .filter(Objects::nonNull).forEach(mapper -> {
                        mapper.setOutNodeId(getNewNodeId(mapper.getOutNodeId(), curMaxNodeId));
                    });
            }
            // The LLM action's user input and repository mappers are optional and are shifted only
            // when present.
            if (action instanceof LLMAction) {
                LLMAction llmAction = (LLMAction)action;
                VarMapper userInputMapper = llmAction.getUserInputMapper();
                if (userInputMapper != null) {
                    userInputMapper.setOutNodeId(getNewNodeId(userInputMapper.getOutNodeId(), curMaxNodeId));
                }
                VarMapper repoMapper = llmAction.getRepoMapper();
                if (repoMapper != null) {
                    repoMapper.setOutNodeId(getNewNodeId(repoMapper.getOutNodeId(), curMaxNodeId));
                }
            }
            // 设置inTransfers
            List<Integer> transferInList = action.getTransferInList();
            // These lists hold transfer ids, so they get the same plain offset as the transfers at
            // the top of this method.
            transferInList.replaceAll(n -> n + curMaxNodeId);
            action.setTransferInList(transferInList);
            // outTransferList
            List<Integer> transferOutList = action.getTransferOutList();
            transferOutList.replaceAll(n -> n + curMaxNodeId);
            action.setTransferOutList(transferOutList);
            // inParamMap may be null. When present, each mapper's source node id is shifted
            // through getNewNodeId.
            List<VarMapper> inParams = action.getInParamMap();
            if (inParams != null) {
                inParams.forEach(varMapper -> varMapper.setOutNodeId(getNewNodeId(varMapper.getOutNodeId(), curMaxNodeId)));
            }
        });

        // 重置流程最大值
        flowTemplate.setMaxNodeId(flowTemplate.getMaxNodeId() + curMaxNodeId);
    }

    /**
     * 将流程模板的流程的输入和输出数据插入到被编辑的流程中
     * @param eventFlow
     */
    private void addTemplateParamToFlow(Flow eventFlow) {
        // Parameters come from the event flow rather than from the stored template; only the
        // edited flow's start and end are changed.
        Start eventStart = eventFlow.getStart();
        End eventEnd = eventFlow.getEnd();
        // 获取被加载的流程引用
        Flow flowNew = FlowEditingContext.get().getService(ModelService.class).getFlow();
        Start newStart = flowNew.getStart();
        //将开始节点的输入参数数据合并并设置，已存在的参数保留
        if (eventStart != null && !eventStart.getInputParams().isEmpty()) {
            // The event start's system parameter definitions are added before its input group is
            // read, so they take part in the merge.
            eventStart.addSystemParamDefinition();
            // 获取所有需要添加的参数（模板流程的开始节点的输入参数）
            List<ParamDefinition> additionalParams = eventStart.getParamByGroup(eventStart.getInputParamGroup());
            // 获取或创建新的参数映射表（被编辑流程的开始节点的输入参数）
            Map<String, ParamDefinition> newStartParamMap = newStart.getParams().getOrDefault(newStart.getInputParamGroup(), new HashMap<>(additionalParams.size()));
            // 只将原始流程中不存在的参数添加进来
            for (ParamDefinition additionalParam : additionalParams) {
                String paramName = additionalParam.getName();
                // On a name clash the edited flow keeps its own definition. Example: with "query"
                // already present and the template offering "query" and "lang", only "lang" is
                // added.
                if (!newStartParamMap.containsKey(paramName)) {
                    newStartParamMap.put(paramName, additionalParam);
                }
            }
            // The merged group is written back as a whole, which also covers the case where the
            // group was missing and a new map was created.
            flowNew.getStart().setParams(newStart.getInputParamGroup(), newStartParamMap.values());
        }
        End newEnd = flowNew.getEnd();
        // Read before the template merge raises it, so this offset matches the one
        // updateTemplateNodeId uses for template actions.
        int maxNodeId = flowNew.getMaxNodeId();
        if (eventEnd != null && !eventEnd.getOutputParams().isEmpty()) {
            List<ParamDefinition> additionalParams = eventEnd.getOutputParams();
            Map<String, ParamDefinition> newEndParamMap = newEnd.getParams().getOrDefault(newEnd.getOutputParamGroup(), new HashMap<>(additionalParams.size()));
            for (ParamDefinition additionalParam : additionalParams) {
                String paramName = additionalParam.getName();
                if (!newEndParamMap.containsKey(paramName)) {
                    NodeParamPath referencePath = additionalParam.getReferencePath();
                    // Only newly added output parameters have their reference shifted, through
                    // getNewNodeId, so ids 0 and 1 stay as they are.
                    if (referencePath != null && StringUtils.isNotBlank(referencePath.getNodeId())) {
                        referencePath.setNodeId(String.valueOf(getNewNodeId(referencePath.getNodeIdAtInt(), maxNodeId)));
                    }
                    newEndParamMap.put(paramName, additionalParam);
                }
            }
            flowNew.getEnd().setParams(newEnd.getOutputParamGroup(), newEndParamMap.values());
        }
        // Saves the start and end parameter changes before the template actions are merged.
        FlowEditingContext.get().getService(ModelService.class).updateFlow(flowNew);
    }
}
