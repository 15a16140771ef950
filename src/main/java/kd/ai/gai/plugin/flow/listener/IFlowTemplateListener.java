package kd.ai.gai.plugin.flow.listener;

import kd.ai.gai.core.flow.template.FlowTemplate;

/**
 * 流程模板上下文操作监听类
 *
 */
public interface IFlowTemplateListener extends IFlowOperationListener {
    /**
     * 应用模板前监听
     * @param flowOperationManager  流程上下文操作管理类
     * @param flowTemplate  流程模板
     */
    default void beforeApplyTemplate(FlowOperationManager flowOperationManager,
                                     FlowTemplate flowTemplate) {
    }
}
