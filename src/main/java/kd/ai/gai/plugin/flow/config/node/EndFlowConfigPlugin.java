/*
 * Configures the end node: its output parameter tree is bound to the action's output parameter
 * group, and the entries in that tree may be used in both directions.
 */
package kd.ai.gai.plugin.flow.config.node;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;

/**
 * @Title: EndFlowConfigPlugin
 * @Description: 结束节点配置插件类
 */
public class EndFlowConfigPlugin extends AbstractFlowConfigPlugin<End> {


    @Override
    protected void registerParamTreeConfig() {
        registerParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG, Action::getOutputParamGroup, action -> ParamDirection.BOTH);
    }
}
