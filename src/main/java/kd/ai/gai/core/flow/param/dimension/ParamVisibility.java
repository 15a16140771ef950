package kd.ai.gai.core.flow.param.dimension;

/**
 * Public parameters may be referenced by later nodes; private ones stay inside their node.
 */
public enum ParamVisibility {
    PUBLIC,
    PRIVATE
}
