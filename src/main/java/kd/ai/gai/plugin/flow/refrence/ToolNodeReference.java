/*
 * Exposes a tool node's output variables in old mode; new mode comes from the batch node parent.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 工具节点
 */
public class ToolNodeReference extends AbstractBatchNodeRefrence {

	@Override
	public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
		Node node = this.getNode();
		ToolAction action = (ToolAction) node;
		
		List<Var> varList = action.getOutputVarList();
		return varTransferToParam(node, varList);
	}

}
