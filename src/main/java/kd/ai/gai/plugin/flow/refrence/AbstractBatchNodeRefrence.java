/*
 * Supplies the parameters other nodes may reference from a node that can run in batch mode, and
 * the validation messages for its references. getOutParamsNew picks one of three sources. With
 * batching on and a different node asking, it returns the batch output parameters. With batching
 * on and the node asking about itself while being edited, it returns the inner-group parameters.
 * Otherwise it falls back to the parent's design-node outputs. Validation adds a batch-input group
 * check to the parent's input and output checks, except for parallel actions.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

import org.apache.commons.lang3.StringUtils;

public class AbstractBatchNodeRefrence extends AbstractNodeRefrence {

    @Override
    public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
        Node node = getNode();
        // A node that is not a BatchAction gets an empty list here, so it never reaches the
        // parent's DesignNode path.
        if (!(node instanceof BatchAction)) {
            return Collections.emptyList();
        }
        BatchAction batchAction = (BatchAction) node;
        // Example: if batch-enabled node 5 is asked by node 8, it offers its batch outputs; if
        // node 5 asks about itself, it offers the inner-group parameters instead.
        if (batchAction.isEnableBatch() && config.getNodeId() != batchAction.getId()) {
            return getBatchOutParams(batchAction, config);
        } else if (batchAction.isEnableBatch() && config.getNodeId() == batchAction.getId()) { // 编辑状态下的批处理
            return getBatchInnerParams(batchAction, config);
        }
        return super.getOutParamsNew(config);
    }

    /**
     * 批处理内参数
     */
    protected List<RefrenceParam> getBatchInnerParams(BatchAction batchAction, RefrenceDataConfig config) {
        List<ParamDefinition> innerParams = batchAction.getParamByGroup("BATCH_INNER_GROUP");
        List<RefrenceParam> referenceParams = new ArrayList<RefrenceParam>(innerParams.size());
        // Null or unnamed definitions are skipped; each remaining one goes through the shared
        // createReferenceParam for its icon and type.
        for (ParamDefinition paramDef : innerParams) {
            if (paramDef == null || StringUtils.isEmpty(paramDef.getName())) {
                continue;
            }
            RefrenceParam referenceParam = createReferenceParam(paramDef);
            referenceParams.add(referenceParam);
        }
        return referenceParams;
    }

    /**
     * 批处理外参数
     */
    protected List<RefrenceParam> getBatchOutParams(BatchAction batchAction, RefrenceDataConfig config) {
        List<ParamDefinition> outputParams = batchAction.getBatchOutputParams();
        if (outputParams == null) {
            return Collections.emptyList();
        }
        List<RefrenceParam> referenceParams = new ArrayList<RefrenceParam>(outputParams.size());
        for (ParamDefinition outputParam : outputParams) {
            if (outputParam == null || StringUtils.isEmpty(outputParam.getName())) {
                continue;
            }
            RefrenceParam referenceParam = createReferenceParam(outputParam);
            referenceParams.add(referenceParam);
        }
        return referenceParams;
    }

    @Override
    protected String getParamValidateMsgNewUniversal(Action action) {
        // The parent's input and output messages come first, and batch-input messages are appended
        // after them.
        String msg = super.getParamValidateMsgNewUniversal(action);
        String batchInputMsg = "";
        // Parallel actions keep the parent's checks but skip the batch-input group.
        if (!(action instanceof ParallelAction)) { // 批处理执行
            batchInputMsg = validateGroupParamDefinitions(action, "BATCH_INPUT_GROUP", "批处理输入");
        }
        return msg + batchInputMsg;
    }
}
