package kd.ai.gai.plugin.flow.listener;

/**
 * 流程上下操作监听
 *
 */
public interface IFlowOperationListener {
}
