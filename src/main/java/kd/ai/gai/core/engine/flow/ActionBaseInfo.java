package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * A summary of an action sent to the designer canvas with the flow: its variables, the model or
 * repositories it uses, or its icon.
 */
public class ActionBaseInfo {

    private int actionId;
    private List<Var> inputVarList;
    private List<Var> outputVarList;
    private String llmPromptLLM;
    private List<String> repoName;
    private String iconPath;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public void setInputVarList(List<Var> inputVarList) {
        this.inputVarList = inputVarList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    /**
     * The name of the model service the action's prompt uses.
     */
    public String getLlmPromptLLM() {
        return llmPromptLLM;
    }

    public void setLlmPromptLLM(String llmPromptLLM) {
        this.llmPromptLLM = llmPromptLLM;
    }

    public List<String> getRepoName() {
        return repoName;
    }

    public void setRepoName(List<String> repoName) {
        this.repoName = repoName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
