/*
 * Holds a retrieval node's settings as a mutable bean. Fields for each kind of source sit side by
 * side, and the repo type says which applies. The retrieval config and the reRank flag sit apart
 * from the sources. The constructor seeds the input group from Action with a string parameter
 * named query, so every instance starts with that one input before any setter runs. Only
 * setRepoType guards against null. The other setters store what they get, null included, replacing
 * the empty lists the fields start with.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.bos.dataentity.resource.ResManager;

/**
 * A retrieval node: searches knowledge repositories. The repo type says which: select (chosen
 * document repositories), structure, dynamic (a repository id taken from an upstream parameter),
 * meta, universal or dynamic_universal. A new node searches for the text of its one input,
 * "query", which the designer binds to a source.
 */
public class RepoAction extends Action {

    /**
     * Starts as "select", and setRepoType restores it on null, so readers can compare the type
     * without a null check.
     */
    private String repoType = "select";
    private RetrievalConfig retrievalConfig;
    private List<Long> repoList = new ArrayList<>();
    /**
     * Boxed, so it stays null until set, unlike the empty lists around it.
     */
    private Long structureId;
    private List<String> metaIdList = new ArrayList<>();
    private List<String> universalIdList = new ArrayList<>();
    private VarMapper repoMapper;
    private VarMapper universalRepoMapper;
    /**
     * Boxed, so null (not set) is a third state apart from true and false.
     */
    private Boolean reRank;
    private List<Var> varList = new ArrayList<>();
    private List<Var> outputVarList = new ArrayList<>();

    /**
     * Runs after Action's constructor, so the parameter goes into the group getInputParamGroup()
     * reports at that point. Its description is loaded as a localized resource string.
     */
    public RepoAction() {
        addParam(getInputParamGroup(), ParamDefinitionBuilder.string("query").asInput().description(
                ResManager.loadKDString("知识库检索入参", "GaiProcessKnowledgeSetPlugin_0", "ai-gai-plugin")).build());
    }

    /**
     * The repo type; never null, "select" by default.
     */
    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        // Null falls back to the default instead of being stored, so setRepoType(null) followed by
        // getRepoType() yields "select". Any other string, even an unknown type, is kept as given.
        this.repoType = repoType == null ? "select" : repoType;
    }

    public RetrievalConfig getRetrievalConfig() {
        return retrievalConfig;
    }

    public void setRetrievalConfig(RetrievalConfig retrievalConfig) {
        this.retrievalConfig = retrievalConfig;
    }

    public List<Long> getRepoList() {
        return repoList;
    }

    public void setRepoList(List<Long> repoList) {
        // No null check, so a null argument replaces the initial empty list and callers reading it
        // must then handle null.
        this.repoList = repoList;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public List<String> getMetaIdList() {
        return metaIdList;
    }

    public void setMetaIdList(List<String> metaIdList) {
        this.metaIdList = metaIdList;
    }

    public List<String> getUniversalIdList() {
        return universalIdList;
    }

    public void setUniversalIdList(List<String> universalIdList) {
        this.universalIdList = universalIdList;
    }

    public VarMapper getRepoMapper() {
        return repoMapper;
    }

    public void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }

    public VarMapper getUniversalRepoMapper() {
        return universalRepoMapper;
    }

    public void setUniversalRepoMapper(VarMapper universalRepoMapper) {
        this.universalRepoMapper = universalRepoMapper;
    }

    public Boolean getReRank() {
        return reRank;
    }

    public void setReRank(Boolean reRank) {
        this.reRank = reRank;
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
