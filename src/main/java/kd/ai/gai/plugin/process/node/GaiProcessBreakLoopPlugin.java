/*
 * Settings plugin for the break-loop process node, which has no fields to load or store: initData
 * and saveDataToFlow do nothing, and validation always passes because check returns an empty
 * string.
 */
package kd.ai.gai.plugin.process.node;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class GaiProcessBreakLoopPlugin extends AbstractGaiProcessSetPlugin {

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        // An empty check message keeps the PASS status; a non-empty one switches the result to
        // ERROR carrying that message.
        String s_message = this.check();
        if (StringUtils.isNotEmpty(s_message)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(s_message);
        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
    }

    @Override
    public void initData() {
    }

    private String check() {
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any property edit marks the model as changed, so the node counts as modified even though
        // nothing is written to the flow.
        this.getModel().setDataChanged(true);
    }
}
