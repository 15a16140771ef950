package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
     * Reads the groups; a loop node that the debugger converted to a batch brings its loop's
     * array groups, which become the batch's arrays (its inputs) and their items.
     */
    @Override
    public void setParams(LinkedHashMap<String, LinkedHashMap<String, ParamDefinition>> params) {
        super.setParams(params);
        for (String[] loopToBatch : new String[][] {{"LOOP_ARR_GROUP", INPUT_GROUP}, {"LOOP_ARR_INNER_GROUP", "BATCH_INNER_GROUP"}}) {
            Map<String, ParamDefinition> group = getParams().remove(loopToBatch[0]);
            if (group != null) {
                getParams().put(loopToBatch[1], group);
            }
        }
    }

    /** The input group; a converted loop's (its loop variables) becomes the batch's arrays. */
    @Override
    public void setInputParamGroup(String inputParamGroup) {
        super.setInputParamGroup("LOOP_VAR_GROUP".equals(inputParamGroup) ? INPUT_GROUP : inputParamGroup);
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
