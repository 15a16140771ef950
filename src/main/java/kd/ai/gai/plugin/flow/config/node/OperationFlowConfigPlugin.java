package kd.ai.gai.plugin.flow.config.node;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;

/**
 * @Title: OperationFlowConfigPlugin
 * @Description: 操作节点配置插件类
 */
@Deprecated
public class OperationFlowConfigPlugin extends AbstractFlowConfigPlugin<Action> {
}
