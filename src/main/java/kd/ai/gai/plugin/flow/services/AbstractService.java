package kd.ai.gai.plugin.flow.services;

import kd.ai.gai.plugin.flow.FlowEditingContext;

/**
 * A service of the flow designer; it reaches the other services through its editing context.
 */
public abstract class AbstractService {

    private FlowEditingContext flowEditingContext;

    public FlowEditingContext getFlowEditingContext() {
        return flowEditingContext != null ? flowEditingContext : FlowEditingContext.get();
    }

    public void setFlowEditingContext(FlowEditingContext flowEditingContext) {
        this.flowEditingContext = flowEditingContext;
    }
}
