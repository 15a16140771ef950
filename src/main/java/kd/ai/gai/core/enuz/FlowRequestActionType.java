package kd.ai.gai.core.enuz;

/**
 * The events the flow designer control sends to the process form; the constant names are the
 * event names.
 */
public enum FlowRequestActionType {
    init,
    editFlow,
    editNode,
    newNode,
    delNode,
    saveFlow,
    loadFlowTemplate
}
