/*
 * Maps each kind of flow node to a numeric type code and to the number of the form that edits it,
 * and gives each kind a label loaded through ResManager from the ai-gai-core resources. The codes
 * run from 1 to 24 with one per constant and none repeated, so the int lookup finds at most one
 * match. Form numbers are not unique, because some pairs of kinds share one editing form.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * The kinds of flow node. {@link #getValue()} is the type code a node stores (as text) and the
 * designer control sends; {@link #getNodeDesignerFormId()} is the form that edits such a node.
 */
public enum ProcessNodeType {
    /**
     * Codes follow declaration order, from Start as 1 to BILLSave as 24. A stored code is read
     * back through valueOf(int), so changing a code makes nodes that already store it map to
     * another type or to none.
     */
    Start(1, "gai_process_start"),
    End(2, "gai_process_end"),
    Condition(3, "gai_process_transfer"),
    Llm(4, "gai_process_prompt"),
    /**
     * CusOption and PresetOption share one editing form, so the form number alone cannot tell
     * these two kinds apart; only the type code does.
     */
    CusOption(5, "gai_process_operation"),
    PresetOption(6, "gai_process_operation"),
    Message(7, "gai_process_message"),
    AskUser(8, "gai_process_askuser"),
    Repo(9, "gai_process_repo"),
    /**
     * Loop shares gai_process_loop with StartLoop below, just as Parallel and StartParallel share
     * gai_process_parallel.
     */
    Loop(10, "gai_process_loop"),
    RepoReply(11, "gai_process_reporeply"),
    RecommendQuestion(12, "gai_process_recommend"),
    StartLoop(13, "gai_process_loop"),
    SetVariable(14, "gai_process_setvariable"),
    Parallel(15, "gai_process_parallel"),
    StartParallel(16, "gai_process_parallel"),
    BreakLoop(17, "gai_process_breakloop"),
    Code(18, "gai_process_code"),
    Tool(19, "gai_process_tool"),
    Vision(20, "gai_flow_config_vision"),
    BILLQUERY(21, "gai_flow_config_billquery"),
    QueryEntity(22, "gai_flow_config_nl_query"),
    BillOperate(23, "gai_flow_config_billop"),
    BILLSave(24, "gai_flow_config_billsave");

    private final int value;
    private final String nodeDesignerFormId;

    ProcessNodeType(int value, String nodeDesignerFormId) {
        this.value = value;
        this.nodeDesignerFormId = nodeDesignerFormId;
    }

    public int getValue() {
        return value;
    }

    public String getNodeDesignerFormId() {
        return nodeDesignerFormId;
    }

    /**
     * The label of the node type.
     */
    public String getName() {
        // Every constant except BILLSave has its own case. BILLSave falls to the default, and so
        // would any constant added without a case, which would then get the bill-save label.
        switch (this) {
            case Start:
                return ResManager.loadKDString("开始", "ProcessNodeType_1", "ai-gai-core");
            case End:
                return ResManager.loadKDString("结束", "ProcessNodeType_2", "ai-gai-core");
            case Condition:
                return ResManager.loadKDString("分支条件", "ProcessNodeType_3", "ai-gai-core");
            case Llm:
                return ResManager.loadKDString("大模型", "ProcessNodeType_4", "ai-gai-core");
            case CusOption:
                return ResManager.loadKDString("自定义操作", "ProcessNodeType_5", "ai-gai-core");
            case PresetOption:
                return ResManager.loadKDString("预置操作", "ProcessNodeType_6", "ai-gai-core");
            case Message:
                return ResManager.loadKDString("消息", "ProcessNodeType_7", "ai-gai-core");
            case AskUser:
                return ResManager.loadKDString("询问用户", "ProcessNodeType_8", "ai-gai-core");
            case Repo:
                return ResManager.loadKDString("知识库检索", "ProcessNodeType_9", "ai-gai-core");
            case Loop:
                return ResManager.loadKDString("循环", "ProcessNodeType_10", "ai-gai-core");
            case RepoReply:
                return ResManager.loadKDString("知识库回复", "ProcessNodeType_11", "ai-gai-core");
            case RecommendQuestion:
                return ResManager.loadKDString("推荐问题", "ProcessNodeType_12", "ai-gai-core");
            case StartLoop:
                return ResManager.loadKDString("循环开始", "ProcessNodeType_13", "ai-gai-core");
            case SetVariable:
                return ResManager.loadKDString("设置变量", "ProcessNodeType_14", "ai-gai-core");
            case Parallel:
                return ResManager.loadKDString("批处理", "ProcessNodeType_15", "ai-gai-core");
            case StartParallel:
                return ResManager.loadKDString("批处理开始", "ProcessNodeType_16", "ai-gai-core");
            case BreakLoop:
                return ResManager.loadKDString("终止循环", "ProcessNodeType_17", "ai-gai-core");
            case Code:
                return ResManager.loadKDString("代码", "ProcessNodeType_18", "ai-gai-core");
            case Tool:
                return ResManager.loadKDString("工具", "ProcessNodeType_19", "ai-gai-core");
            case Vision:
                return ResManager.loadKDString("视觉识别", "ProcessNodeType_20", "ai-gai-core");
            case BILLQUERY:
                return ResManager.loadKDString("单据查询", "ProcessNodeType_21", "ai-gai-core");
            case QueryEntity:
                return ResManager.loadKDString("自然语言查询", "ProcessNodeType_22", "ai-gai-core");
            case BillOperate:
                return ResManager.loadKDString("单据操作", "ProcessNodeType_23", "ai-gai-core");
            default:
                return ResManager.loadKDString("单据保存", "ProcessNodeType_24", "ai-gai-core");
        }
    }

    /**
     * The node type with this code, or null when there is none.
     */
    public static ProcessNodeType valueOf(int value) {
        // Scans the constants in declaration order and compares their codes. This int overload
        // sits beside the enum's built-in valueOf(String), which looks up by constant name, so
        // valueOf(4) gives Llm while valueOf("Llm") matches by name.
        for (ProcessNodeType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
