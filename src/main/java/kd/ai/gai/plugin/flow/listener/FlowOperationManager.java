/*
 * Bundles what listeners need during a flow operation: the flow model, the process entity and the
 * editing context, plus the flow's actions grouped by node type. The grouping is built once in the
 * constructor. It is read through getNodeActions, which the listener implementations use to pick
 * out their own node kinds.
 */
package kd.ai.gai.plugin.flow.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程操作管理类
 *
 */
public class FlowOperationManager {
    /**
     * 当前流程模型
     */
    private Flow flow;
    /**
     * 当前流程实体
     */
    private DynamicObject process;
    /**
     * 当前保存流程上下文
     */
    private FlowEditingContext context;
    /**
     * 按节点类型缓存所有流程节点对象
     */
    private Map<ProcessNodeType, List<? extends Action>> mapNodeActions;

    public FlowOperationManager(Flow flow, FlowEditingContext context) {
        this.flow = flow;
        this.context = context;
        initNodeActionMap();
    }

    /**
     * This constructor leaves context null, so getContext returns null until setContext is called.
     */
    public FlowOperationManager(DynamicObject process, Flow flow, OperateOption operateOption) {
        this.process = process;
        this.flow = flow;
        initNodeActionMap();
    }

    /**
     * 按节点类型缓存所有流程节点对象
     */
    private void initNodeActionMap() {
        // When flow is null the map stays empty. Otherwise every ProcessNodeType gets an entry,
        // which is empty when no action has that type.
        mapNodeActions = new HashMap<>();
        if(flow != null) {
            List<Action> actionList = flow.getActions();
            ProcessNodeType[] processNodeTypes = ProcessNodeType.values();
            for (ProcessNodeType nodeType : processNodeTypes) {
                List<Action> nodeTypeActions = actionList.stream()
                        .filter(action -> (nodeType == action.getNodeType()))
                        .collect(Collectors.toList());
                mapNodeActions.put(nodeType, nodeTypeActions);
            }
        }
    }

    /**
     * 获取指定类型节点流程对象集合
     * @param nodeType  节点类型
     * @param <T>   指定节点对象类型
     * @return  指定节点对象集合
     */
    public <T extends Action> List<T> getNodeActions(ProcessNodeType nodeType) {
        // The missing-key case only arises when the flow was null; a new empty list is returned
        // then.
        if(!mapNodeActions.containsKey(nodeType)) {
            return new ArrayList<>();
        }
        // The cast is unchecked, so the caller's T must match the node type: JavaPluginAction for
        // CusOption, LLMAction for Llm. Otherwise a ClassCastException occurs once the elements
        // are used.
        return (List<T>) mapNodeActions.get(nodeType);
    }

    public Flow getFlow() {
        return flow;
    }

    public void setFlow(Flow flow) {
        // The node map is not rebuilt, so getNodeActions keeps reflecting the flow given to the
        // constructor.
        this.flow = flow;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public void setProcess(DynamicObject process) {
        this.process = process;
    }

    public FlowEditingContext getContext() {
        return context;
    }

    public void setContext(FlowEditingContext context) {
        this.context = context;
    }
}
