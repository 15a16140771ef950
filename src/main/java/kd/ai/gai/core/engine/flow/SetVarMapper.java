package kd.ai.gai.core.engine.flow;

import kd.ai.gai.core.flow.param.define.NodeParamPath;

/**
 * One assignment of a set-variable node: the variable to set (in) takes the value of another
 * (out). Older flows name both by node id and variable name, newer ones by parameter path.
 */
public class SetVarMapper {

    private int inNodeId;
    private String inVarName;
    private int outNodeId;
    private String outVarName;
    private NodeParamPath inParamPath;
    private NodeParamPath outParamPath;

    public int getInNodeId() {
        return inNodeId;
    }

    public void setInNodeId(int inNodeId) {
        this.inNodeId = inNodeId;
    }

    public String getInVarName() {
        return inVarName;
    }

    public void setInVarName(String inVarName) {
        this.inVarName = inVarName;
    }

    public int getOutNodeId() {
        return outNodeId;
    }

    public void setOutNodeId(int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return outVarName;
    }

    public void setOutVarName(String outVarName) {
        this.outVarName = outVarName;
    }

    public NodeParamPath getInParamPath() {
        return inParamPath;
    }

    public void setInParamPath(NodeParamPath inParamPath) {
        this.inParamPath = inParamPath;
    }

    public NodeParamPath getOutParamPath() {
        return outParamPath;
    }

    public void setOutParamPath(NodeParamPath outParamPath) {
        this.outParamPath = outParamPath;
    }
}
