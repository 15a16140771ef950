package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.bos.dataentity.resource.ResManager;

/**
 * The start node of a flow. Its inputs are what the flow is called with; together with the
 * system parameters (group "system": the user input, the session id, the chat history and the
 * chat environment) they are what later nodes may reference.
 */
public class Start extends Action {

    /**
     * The group of the system parameters.
     */
    static final String SYSTEM_GROUP = "system";

    private List<Var> inputVars = new ArrayList<>();

    /**
     * The input variables of an older (PROPERTY mode) flow.
     */
    public List<Var> getInputVars() {
        return inputVars;
    }

    public void setInputVars(List<Var> inputVars) {
        this.inputVars = inputVars;
    }

    /**
     * The variables the flow is started with: the input variables of an older flow, else one for
     * each input parameter (its constant as the value given in advance).
     */
    @JSONField(serialize = false, deserialize = false)
    public List<Var> getStartVars() {
        if (inputVars != null && !inputVars.isEmpty()) {
            return inputVars;
        }
        List<Var> vars = new ArrayList<>();
        for (ParamDefinition definition : getInputParams()) {
            Object constant = definition.isConstant() ? definition.getConstantValue() : null;
            vars.add(new Var(definition.getName(), definition.getType() == null ? null : definition.getType().name(),
                    definition.getDescription(), constant != null, constant == null ? null : constant.toString()));
        }
        return vars;
    }

    /**
     * Adds the system parameters missing from the "system" group; present ones are kept.
     */
    public void addSystemParamDefinition() {
        addSystemParam("system.user_input",
                ResManager.loadKDString("用户输入", "Start_0", "ai-gai-core"));
        addSystemParam("system.chat_sessionid",
                ResManager.loadKDString("会话ID", "Start_1", "ai-gai-core"));
        addSystemParam("system.chat_history",
                ResManager.loadKDString("对话历史", "Start_2", "ai-gai-core"));
        addSystemParam("system.chat_environment",
                ResManager.loadKDString("使用环境", "Start_3", "ai-gai-core"));
    }

    private void addSystemParam(String name, String description) {
        if (getParamByName(SYSTEM_GROUP, name).isPresent()) {
            return;
        }
        BasicParamDefinition definition = new BasicParamDefinition(name, ParamType.STRING);
        definition.setDescription(description);
        definition.setDirection(ParamDirection.BOTH);
        definition.setVisibility(ParamVisibility.PUBLIC);
        addParam(SYSTEM_GROUP, definition);
    }

    /**
     * The system parameters followed by the flow's inputs, as a new list.
     */
    @Override
    @JSONField(serialize = false, deserialize = false)
    public List<ParamDefinition> getOutputParams() {
        return concat(getParamByGroup(SYSTEM_GROUP), getInputParams());
    }
}
