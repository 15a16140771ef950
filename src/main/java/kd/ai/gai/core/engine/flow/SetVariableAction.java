package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that sets variables (of a loop) from other variables.
 */
public class SetVariableAction extends Action {

    private List<SetVarMapper> setParamMap = new ArrayList<>();

    public List<SetVarMapper> getSetParamMap() {
        return setParamMap;
    }

    public void setSetParamMap(List<SetVarMapper> setParamMap) {
        this.setParamMap = setParamMap;
    }
}
