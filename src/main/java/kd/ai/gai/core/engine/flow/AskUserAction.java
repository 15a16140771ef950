/*
 * Holds an ask-user node's settings as read from JSON: the variables it uses, its output variables
 * and two on/off switches.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that shows a message and waits for the user to answer.
 */
public class AskUserAction extends Action {

    private List<Var> varList = new ArrayList<>();
    /**
     * The flag is a Boolean object, so a flag missing from the JSON stays null, and
     * isAllowUserInput reads null as false.
     */
    private Boolean allowUserInput;
    /**
     * Works the same way: only an explicit true turns auto-close on.
     */
    private Boolean sseAutoClose;
    private List<Var> outputVarList = new ArrayList<>();

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public boolean isAllowUserInput() {
        return Boolean.TRUE.equals(allowUserInput);
    }

    public void setAllowUserInput(Boolean allowUserInput) {
        this.allowUserInput = allowUserInput;
    }

    public boolean isSseAutoClose() {
        return Boolean.TRUE.equals(sseAutoClose);
    }

    public void setSseAutoClose(Boolean sseAutoClose) {
        this.sseAutoClose = sseAutoClose;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
