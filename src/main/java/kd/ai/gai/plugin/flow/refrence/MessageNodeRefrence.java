/*
 * Exposes a message node's variable list as referenceable parameters in old mode; new mode uses
 * the inherited behaviour.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

public class MessageNodeRefrence extends AbstractNodeRefrence {

	@Override
	public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
		Node node = this.getNode();
		MessageAction action = (MessageAction) node;
		
		List<Var> varList = action.getVarList();
		return varTransferToParam(node, varList);
	}

}
