package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * The end node of a flow. Its output group holds what the flow returns; an older (PROPERTY mode)
 * flow returns its output variables, each mapped to the upstream variable it takes its value
 * from.
 */
public class End extends Action {

    private List<Var> outputVars = new ArrayList<>();
    private List<VarMapper> outParamMap = new ArrayList<>();

    public List<Var> getOutputVars() {
        return outputVars;
    }

    public void setOutputVars(List<Var> outputVars) {
        this.outputVars = outputVars;
    }

    public List<VarMapper> getOutParamMap() {
        return outParamMap;
    }

    public void setOutParamMap(List<VarMapper> outParamMap) {
        this.outParamMap = outParamMap;
    }
}
