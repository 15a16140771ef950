/*
 * Gathers string constants shared by the process designer plugins. These are the names of custom
 * events exchanged with the designer control, the parameter names read from or written to event
 * payloads, and the keys for page cache entries. The private constructor stops the class from
 * being instantiated, leaving only its static constants for use.
 */
package kd.ai.gai.plugin.common;

/**
 * 流程设计器控件的常量管理 Constant_ProcessSet
 */
public class Constant_ProcessSet {

    private Constant_ProcessSet() {
        // avoid instantiated
    }

    // 自定义事件名
    public static final String EVENT_CUSTOMCONTROL_SETDATA = "nodeevent_customcontrol_setdata";
    /**
     * This is the event name for saving a node's data; its callback event name is the same text
     * with a "_callback" suffix.
     */
    public static final String EVENT_SAVENODEDATA = "nodeevent_savenodedata";
    // 节点数据保存到前端后的回调的事件
    public static final String EVENT_SAVENODEDATA_CALLBACK = "nodeevent_savenodedata_callback";

    // 参数名pageId
    public static final String PRAMSNAME_PAGEID = "pageId";
    // 参数名nodeId
    public static final String PRAMSNAME_NODEID = "nodeId";
    // 参数名nodeType
    public static final String PRAMSNAME_NODETYPE = "nodeType";
    // 参数名nodeName
    public static final String PRAMSNAME_NODENAME = "nodeName";
    // "参数名processNodes"
    public static final String PRAMSNAME_PROCESSNODES = "processNodes";
    // "参数名transferId"
    public static final String PRAMSNAME_TRANSFERID = "transferId";
    // "参数名条件"
    public static final String PRAMSNAME_CONDITION = "condition";


    public static final String CURRENT_NODE_VIEW = "current_node_view";

    public static final String CACHEKEY_CURRENT_NODE_INFO = "CurrentNodeInfo";

    //流程状态变更后，需要删除的自定义操作列表
    public static final String CACHEKEY_CUSTOM_OPERTION_LIST_TODELETE = "CurrentNodeInfo";
    //流程
    public static final String PRAMSNAME_FLOWSTR = "flowStr";
    public static final String PRAMSNAME_FLOWDESIGNERSAVE = "flowdesignersave";
    //图标相对路径
    public static final String PRAMSNAME_ICONPATH = "iconPath";

}
