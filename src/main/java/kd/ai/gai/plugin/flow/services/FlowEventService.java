/*
 * Routes each event request from the flow designer front end to a handler. The static block maps
 * each FlowRequestActionType to the class name of its handler. invokeEvent turns the event name
 * into that enum and asks getEventHandler for the handler instance. It then passes the raw
 * argument string to the handler unchanged. An action type with no entry in the map raises
 * KDBizException.
 */
package kd.ai.gai.plugin.flow.services;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.plugin.flow.event.DeleteNodeEventHandler;
import kd.ai.gai.plugin.flow.event.EditFlowEventHandler;
import kd.ai.gai.plugin.flow.event.EditNodeEventHandler;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.event.InitEventHandler;
import kd.ai.gai.plugin.flow.event.LoadFlowTemplateEventHandler;
import kd.ai.gai.plugin.flow.event.NewNodeEventHandler;
import kd.ai.gai.plugin.flow.event.SaveFlowEventHandler;
import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;

/**
 * 流程编排前端发起的事件请求统一性处理
 *
 */
public class FlowEventService extends AbstractService {
    /**
     * Stores class names rather than instances, so getEventHandler can fetch one registered
     * singleton per handler class through TypesContainer.
     */
    private static final Map<FlowRequestActionType, String> eventHandlerMap = new HashMap<>();

    static {
        //编辑流程事件处理器
        eventHandlerMap.put(FlowRequestActionType.editFlow, EditFlowEventHandler.class.getName());
        //编辑节点事件处理器
        eventHandlerMap.put(FlowRequestActionType.editNode, EditNodeEventHandler.class.getName());
        //新建节点事件处理器
        eventHandlerMap.put(FlowRequestActionType.newNode, NewNodeEventHandler.class.getName());
        //删除节点事件处理器
        eventHandlerMap.put(FlowRequestActionType.delNode, DeleteNodeEventHandler.class.getName());
        //初始化事件请求
        eventHandlerMap.put(FlowRequestActionType.init, InitEventHandler.class.getName());

        // Save-flow event handler.
        eventHandlerMap.put(FlowRequestActionType.saveFlow, SaveFlowEventHandler.class.getName());

        // Load-flow-template event handler.
        eventHandlerMap.put(FlowRequestActionType.loadFlowTemplate, LoadFlowTemplateEventHandler.class.getName());
    }

    public void invokeEvent(String eventName, String eventArgs) {
        // Enum valueOf matches constant names exactly and is case-sensitive, so "editNode"
        // resolves but "EditNode" throws IllegalArgumentException; a null name throws
        // NullPointerException.
        FlowRequestActionType requestActionType = FlowRequestActionType.valueOf(eventName);
        IEventHandler eventHandler = getEventHandler(requestActionType);

        eventHandler.handleEvent(eventArgs);
    }

    public static IEventHandler getEventHandler(FlowRequestActionType requestActionType) {
        String className = eventHandlerMap.get(requestActionType);
        if (className == null) {
            throw new KDBizException(String.format("任务编排前端事件[%s]对应的事件处理器实现未找到", requestActionType.toString()));
        }
        // The cast assumes every registered class implements IEventHandler.
        return (IEventHandler) TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
