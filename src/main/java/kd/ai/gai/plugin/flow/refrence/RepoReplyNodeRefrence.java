/*
 * Exposes a knowledge base reply node's output variables as referenceable parameters in old mode.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 知识库回复类型节点
 */
public class RepoReplyNodeRefrence extends AbstractNodeRefrence{

	@Override
	public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
		Node node = this.getNode();
		RepoReplyAction action = (RepoReplyAction) node;
		
		// Cast assumes the node is a RepoReplyAction.
		List<Var> varList = action.getOutputVarList();
		return varTransferToParam(node, varList);
	}

}
