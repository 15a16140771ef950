/*
 * Offers a code node's output variables as referenceable parameters in old property-param mode
 * through the shared conversion; new mode is inherited.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

public class CodeNodeRefrence extends AbstractNodeRefrence {

    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        Node node = this.getNode();
        // The cast requires a CodeAction node.
        CodeAction action = (CodeAction) node;
        List<Var> varList = action.getOutputVarList();
        return varTransferToParam(node, varList);
    }
}
