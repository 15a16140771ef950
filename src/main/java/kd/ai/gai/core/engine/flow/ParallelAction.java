package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * A parallel block: its inner nodes run for the elements of the input arrays, several at a time.
 */
public class ParallelAction extends BatchAction {

    private List<Var> varList = new ArrayList<>();
    private List<Var> outputVars = new ArrayList<>();
    private List<VarMapper> outParamMap = new ArrayList<>();

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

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

    /**
     * A parallel block's batch outputs are its outputs (one group, the output group its form saves).
     */
    @Override
    @JSONField(serialize = false, deserialize = false)
    public List<ParamDefinition> getBatchOutputParams() {
        return getOutputParams();
    }
}
