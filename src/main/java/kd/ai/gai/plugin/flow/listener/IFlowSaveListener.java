package kd.ai.gai.plugin.flow.listener;

import kd.bos.dataentity.OperateOption;

/**
 * BPM流程上下文监听基类
 *
 */
public interface IFlowSaveListener extends IFlowOperationListener {
    /**
     * 保存流程前监听
     * @param flowOperationManager  流程操作管理类
     * @param saveOption    保存选项
     */
    default void beforeFlowSave(FlowOperationManager flowOperationManager,
                        OperateOption saveOption) {

    }
    /**
     * 开启流程保存事务时监听
     * @param flowOperationManager  流程操作管理类
     * @param saveOption    保存选项
     */
    default void beginFlowSaveTransaction(FlowOperationManager flowOperationManager,
                                  OperateOption saveOption) {
    }
    /**
     * 结束流程保存事务时监听
     * @param flowOperationManager  流程操作管理类
     * @param saveOption    保存选项
     */
    default void endFlowSaveTransaction(FlowOperationManager flowOperationManager,
                            OperateOption saveOption) {
    }
    /**
     * 保存流程后监听
     * @param flowOperationManager  流程操作管理类
     * @param saveOption    保存选项
     */
    default void afterFlowSave(FlowOperationManager flowOperationManager,
                       OperateOption saveOption) {
    }
}
