package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * A knowledge-answer node: answers from retrieved knowledge with a model.
 */
public class RepoReplyAction extends Action {

    private RepoReplyConfig repoReplyConfig;
    private List<Var> varList = new ArrayList<>();
    private List<Var> outputVarList = new ArrayList<>();

    public RepoReplyConfig getRepoReplyConfig() {
        return repoReplyConfig;
    }

    public void setRepoReplyConfig(RepoReplyConfig repoReplyConfig) {
        this.repoReplyConfig = repoReplyConfig;
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
