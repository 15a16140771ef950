package kd.ai.gai.core.flow.param.execution;

/**
 * How a flow declares its parameters. VARIABLE flows keep parameter definitions in groups on
 * each node; PROPERTY flows are the older kind that keep variable lists on each node.
 */
public enum ParamMode {
    VARIABLE,
    PROPERTY
}
