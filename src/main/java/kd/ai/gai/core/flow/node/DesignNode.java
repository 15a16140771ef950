package kd.ai.gai.core.flow.node;

import java.util.List;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * A flow node whose parameters are defined in the designer (VARIABLE mode).
 */
public interface DesignNode {

    /**
     * The parameters later nodes may reference, as a new list.
     */
    List<ParamDefinition> getOutputParams();
}
