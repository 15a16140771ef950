/*
 * Offers an ask-user node's output variables as referenceable parameters in old property-param
 * mode, using the shared variable conversion; new mode is inherited unchanged.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

public class AskUserNodeRefrence extends AbstractNodeRefrence {

    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        Node node = this.getNode();
        // The cast assumes the node is an AskUserAction; any other node type throws
        // ClassCastException.
        AskUserAction action = (AskUserAction) node;
        List<Var> varList = action.getOutputVarList();
        return varTransferToParam(node, varList);
    }
}
