package kd.ai.gai.core.flow.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;

/**
 * A flow template: the flow to merge into the edited flow, and the node validation results that
 * come with it, as stored JSON (an array of node validate infos) and as entries of nodeId, status
 * and validMessage.
 */
public class FlowTemplate {

    private Flow flow;
    private String validateContent;
    private List<Map<String, String>> validateContents = new ArrayList<>();

    public Flow getFlow() {
        return flow;
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    public String getValidateContent() {
        return validateContent;
    }

    public void setValidateContent(String validateContent) {
        this.validateContent = validateContent;
    }

    public List<Map<String, String>> getValidateContents() {
        return validateContents;
    }

    public void setValidateContents(List<Map<String, String>> validateContents) {
        this.validateContents = validateContents;
    }
}
