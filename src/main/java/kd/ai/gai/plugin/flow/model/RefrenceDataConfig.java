/*
 * Options that tell a lookup of referenceable parameters which nodes and parameter types to
 * include. By default user input and user chat history are added and the older chat-history flag
 * is off. blockNodeId is -1, the other flags are false, and the lists and the set are null.
 * toJSONString and parse let the whole configuration travel as a string through JsonUtil.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.List;
import java.util.Set;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

public class RefrenceDataConfig {
    /**
     * 是否需要添加用户输入参数
     */
    private boolean isAddUserInput = true;

    /**
     * 是否需要添加对话历史参数
     * @deprecated
     */
    private boolean isAddChatHistory = false;

    /**
     * 是否需要添加用户对话历史参数
     */
    private boolean isAddUserChatHistory = true;
    /**
     * 只寻找某个类型的入参
     */
    private List<ProcessNodeType> onlyNodeTypeList;
    /**
     * 只需要某个类型的入参
     */
    private List<String> onlyParamTypeList;
    /**
     * 只需要寻找某个节点列表参数
     */
    private Set<Integer> onlyNodeIdList;
    /**
     * 当前正在编辑的参数列表
     */
    private List<ParamDefinition> editingParamList;
    /**
     * 设置需要排除的节点id
     */
    private int nodeId;

    /**
     * 设置需要跳过的block的id
     */
    private int blockNodeId = -1;
    /**
     * 因为有的节点需要在连线时候设置定义参数，所以需要自己的入参，而有的又不需要
     */
    private boolean includeSelfNode;

    /**
     * 是否需要获取指定Block节点内部的参数（Block分支节点为指定的BlockNodeId节点）
     */
    private boolean needBlockInnerNode;

    /**
     * 只需要获取指定Block节点内部的参数（Block分支则为指定的BlockNodeId节点）
     */
    private boolean onlyNeedBlockInnerNode;
    /**
     * 获取Block节点本身的变量 
     */
    private boolean onlyNeedBlockNodeVar;

    /**
     * 只选择Top节点
     */
    private boolean onlySelectTopNode;

    public boolean isAddUserChatHistory() {
        return isAddUserChatHistory;
    }

    public void setAddUserChatHistory(boolean addUserChatHistory) {
        isAddUserChatHistory = addUserChatHistory;
    }

    public boolean isAddUserInput() {
        return isAddUserInput;
    }

    public void setAddUserInput(boolean addUserInput) {
        isAddUserInput = addUserInput;
    }

    /**
     * Returns null until a list is set, which is distinct from an empty list.
     */
    public List<ProcessNodeType> getOnlyNodeTypeList() {
        return onlyNodeTypeList;
    }

    public void setOnlyNodeTypeList(List<ProcessNodeType> onlyFindNodeTypeList) {
        this.onlyNodeTypeList = onlyFindNodeTypeList;
    }

    /**
     * Returns null until a list is set.
     */
    public List<String> getOnlyParamTypeList() {
        return onlyParamTypeList;
    }

    public void setOnlyParamTypeList(List<String> onlyParamTypeList) {
        this.onlyParamTypeList = onlyParamTypeList;
    }

    /**
     * Returns -1 until setBlockNodeId is called.
     */
    public int getBlockNodeId() {
        return blockNodeId;
    }

    public void setBlockNodeId(int blockNodeId) {
        this.blockNodeId = blockNodeId;
    }

    public boolean isOnlyNeedBlockNodeVar() {
        return onlyNeedBlockNodeVar;
    }

    public void setOnlyNeedBlockNodeVar(boolean onlyNeedBlockNodeVar) {
        this.onlyNeedBlockNodeVar = onlyNeedBlockNodeVar;
    }

    public boolean isNeedBlockInnerNode() {
        return needBlockInnerNode;
    }

    public boolean isOnlySelectTopNode() {
        return onlySelectTopNode;
    }

    public void setOnlySelectTopNode(boolean onlySelectTopNode) {
        this.onlySelectTopNode = onlySelectTopNode;
    }

    public void setNeedBlockInnerNode(boolean needBlockInnerNode) {
        this.needBlockInnerNode = needBlockInnerNode;
    }

    /**
     * Returns 0 when never set, because the field is a plain int with no initializer.
     */
    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isIncludeSelfNode() {
        return includeSelfNode;
    }

    public void setIncludeSelfNode(boolean includeSelfNode) {
        this.includeSelfNode = includeSelfNode;
    }

    /**
     * Despite the name this is a Set, so duplicate ids collapse. It is null until set.
     */
    public Set<Integer> getOnlyNodeIdList() {
        return onlyNodeIdList;
    }

    public void setOnlyNodeIdList(Set<Integer> onlyNodeIdList) {
        this.onlyNodeIdList = onlyNodeIdList;
    }

    /**
     * Returns the stored list reference itself, so changes made through it affect this config.
     */
    public List<ParamDefinition> getEditingParamList() {
        return editingParamList;
    }


    public void setEditingParamList(List<ParamDefinition> editingParamList) {
        this.editingParamList = editingParamList;
    }

    /**
     * Paired with parse: a config written here and read back by parse carries its settings through
     * a string.
     */
    public String toJSONString() {
        return JsonUtil.toJson(this);
    }

    public static RefrenceDataConfig parse(String json) {
        return (RefrenceDataConfig) JsonUtil.fromJson(json, RefrenceDataConfig.class);
    }

    /**
     * Defaults to false, like the other block-related flags.
     */
    public boolean isOnlyNeedBlockInnerNode() {
        return onlyNeedBlockInnerNode;
    }

    public void setOnlyNeedBlockInnerNode(boolean onlyNeedBlockInnerNode) {
        this.onlyNeedBlockInnerNode = onlyNeedBlockInnerNode;
    }
    
    /**
     * 是否需要添加会话历史参数
     */
    public boolean isAddChatHistory() {
        // Defaults to false, unlike the user-input and user-chat-history flags, which default to
        // true.
        return isAddChatHistory;
    }
    
    /**
     * 设置是否需要添加会话历史参数
     * @param addChatHistory 是否需要添加会话历史参数
     * @deprecated
     */
    @Deprecated
    public void setAddChatHistory(boolean addChatHistory) {
        isAddChatHistory = addChatHistory;
    }
}
