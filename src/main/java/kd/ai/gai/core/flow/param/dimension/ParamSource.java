package kd.ai.gai.core.flow.param.dimension;

/**
 * Where a parameter's value comes from: a constant typed in the designer, a reference to a
 * parameter of an upstream node, or a value the node or the run produces itself.
 */
public enum ParamSource {
    CONSTANT,
    REFERENCE,
    DYNAMIC
}
