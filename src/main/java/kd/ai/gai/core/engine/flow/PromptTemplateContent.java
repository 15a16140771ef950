package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * The prompt an LLM node uses in template mode: the user and system prompts and the variables
 * the template takes and gives.
 */
public class PromptTemplateContent {

    private String userPrompt;
    private String sysPrompt;
    private List<Var> inputVarList = new ArrayList<>();
    private List<Var> outputVarList = new ArrayList<>();

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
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
}
