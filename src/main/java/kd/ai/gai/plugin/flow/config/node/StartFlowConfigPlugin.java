/*
 * Sets up the start node's configuration page with two parameter trees, the node's input group and
 * a fixed "system" group, both registered with direction BOTH. The system tree is shown but never
 * written back to the flow, and it hides the chat history variable.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.ParamTreeContext;

/**
 * 输入出插件（开始节点）
 */
public class StartFlowConfigPlugin extends AbstractFlowConfigPlugin<Start> {

    /**
     * 系统分组配置信息
     */
    public static final ParamTreeConfig PARAM_TREE_SYSTEM_CONFIG = ParamTreeConfig.createSystemConfig();

    @Override
    protected void registerParamTreeConfig() {
        // The input tree is keyed by whatever group name the action reports, and its direction is
        // BOTH for every action, so parameters in it are not limited to input or output.
        registerParamTreeConfig(PARAM_TREE_INPUT_CONFIG, Action::getInputParamGroup, action -> ParamDirection.BOTH);
        // 系统定义的分组树唯一标识为 system
        registerParamTreeConfig(PARAM_TREE_SYSTEM_CONFIG, action -> "system", action -> ParamDirection.BOTH);
    }

    @Override
    protected List<ParamDefinition> filterInitParamDefinitions(String entryEntityKey,
            List<ParamDefinition> paramDefinitions) {
        // 过滤掉对话记录变量
        if (entryEntityKey.equals(PARAM_TREE_SYSTEM_CONFIG.getEntryEntityKey())) {
            // removeIf changes the caller's list in place, and the same list is returned, so the
            // superclass filter never runs for the system tree.
            paramDefinitions.removeIf(paramDefinition ->
                    paramDefinition.getName().equals("system.chat_history"));
            return paramDefinitions;
        }
        return super.filterInitParamDefinitions(entryEntityKey, paramDefinitions);
    }

    @Override
    protected void saveParamTreeConfig(ParamTreeContext context, Flow flow, Action action) {
        // 系统分组树不做变更
        if (context.getConfig().getEntryEntityKey().equals(PARAM_TREE_SYSTEM_CONFIG.getEntryEntityKey())) {
            // Returning before the superclass save means edits to system rows are never written
            // into the flow or the action.
            return;
        }
        // Only the input tree reaches the superclass save.
        super.saveParamTreeConfig(context, flow, action);
    }

    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        // 首次绑定后不需要锁定
        return false;
    }

}
