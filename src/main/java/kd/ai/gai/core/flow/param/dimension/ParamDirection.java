package kd.ai.gai.core.flow.param.dimension;

/**
 * Whether a parameter goes into a node, comes out of it, or both (the start and end nodes).
 */
public enum ParamDirection {
    INPUT,
    OUTPUT,
    BOTH
}
