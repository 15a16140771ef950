/*
 * After a tree knowledge point save finishes, runs the "embeding" operation on the same
 * "gai_repo_treedata" entities with the same options and merges its outcome into the save's
 * result, so the caller sees both.
 */
package kd.ai.gai.plugin.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 结构化知识库树形知识点保存
 */
public class GaiStructRepoTreeDataSaveOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Holds the result passed to initializeOperationResult, so afterExecuteOperationTransaction
     * can merge the embedding outcome into it.
     */
    private OperationResult result;

    @Override
    public void initializeOperationResult(OperationResult result) {
        super.initializeOperationResult(result);
        this.result = result;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataObjs = e.getDataEntities();
        // An empty batch skips the nested embedding operation.
        if (dataObjs.length == 0) {
            return;
        }
        OperationResult embedingResult =
            OperationServiceHelper.executeOperate("embeding", "gai_repo_treedata", dataObjs, this.getOption());
        result.mergeOperateResult(embedingResult);
    }
}
