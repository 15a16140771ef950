package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * A loop block: its inner nodes run once for each element of the loop arrays. Its inputs are the
 * loop variables (group LOOP_VAR_GROUP), which set-variable nodes inside the block update.
 */
public class LoopAction extends Action {

    /**
     * The group of the loop variables, the loop's inputs.
     */
    static final String LOOP_VAR_GROUP = "LOOP_VAR_GROUP";

    private List<Var> varList = new ArrayList<>();
    private List<Var> loopVarList = new ArrayList<>();
    private List<VarMapper> loopParamMap = new ArrayList<>();
    private List<Var> outputVars = new ArrayList<>();
    private List<VarMapper> outParamMap = new ArrayList<>();

    public LoopAction() {
        setInputParamGroup(LOOP_VAR_GROUP);
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getLoopVarList() {
        return loopVarList;
    }

    public void setLoopVarList(List<Var> loopVarList) {
        this.loopVarList = loopVarList;
    }

    public List<VarMapper> getLoopParamMap() {
        return loopParamMap;
    }

    public void setLoopParamMap(List<VarMapper> loopParamMap) {
        this.loopParamMap = loopParamMap;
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
     * Reads the groups; a batch node that the debugger converted to a loop brings its batch's
     * arrays (its inputs) and their items, which become the loop's array groups.
     */
    @Override
    public void setParams(LinkedHashMap<String, LinkedHashMap<String, ParamDefinition>> params) {
        super.setParams(params);
        for (String[] batchToLoop : new String[][] {{INPUT_GROUP, "LOOP_ARR_GROUP"}, {"BATCH_INNER_GROUP", "LOOP_ARR_INNER_GROUP"}}) {
            Map<String, ParamDefinition> group = getParams().remove(batchToLoop[0]);
            if (group != null) {
                getParams().put(batchToLoop[1], group);
            }
        }
    }

    /** The input group; a converted batch's (its arrays) becomes the loop's variables. */
    @Override
    public void setInputParamGroup(String inputParamGroup) {
        super.setInputParamGroup(INPUT_GROUP.equals(inputParamGroup) ? LOOP_VAR_GROUP : inputParamGroup);
    }
}
