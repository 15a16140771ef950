/*
 * Describes one parameter that a node exposes for referencing. The constructor derives the value
 * "<nodeId>#<paramName>" and the display name "<nodeName>.<paramName>". The create factories
 * replace the display name with a localized label for four system parameters, and the
 * three-argument form also records an image key. paramType stays null until setParamType is
 * called.
 */
package kd.ai.gai.plugin.flow.model;

import kd.ai.gai.core.engine.flow.Node;
import kd.bos.dataentity.resource.ResManager;

public class RefrenceParam {

    public static final String SEPERATOR = "#";

    public static final String NAME_SEPERATOR = ".";

    private int nodeId;
    private String nodeName;
    private String paramName;
    private String paramType;
    private String paramValue;
    private String paramDisplayName;


    public RefrenceParam(int nodeId, String nodeName, String paramName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.paramName = paramName;
        // For node 3 named "Search" and param "answer", the value is "3#answer" and the display
        // name is "Search.answer".
        this.paramValue = getParamValue(nodeId, paramName);
        this.paramDisplayName = getParamDisplayName(nodeName, paramName);
    }

    /**
     * Set only by the three-argument create, and null otherwise.
     */
    private String paramImageKey;

    public static RefrenceParam create(Node node, String paramName) {
        RefrenceParam param = new RefrenceParam(node.getId(), node.getName(), paramName);
        // paramName must not be null, because a switch on a null String throws
        // NullPointerException. For "system.user_input" on node 1, the value stays
        // "1#system.user_input" while the display name becomes the localized user-input label.
        // Unlisted names keep the "<nodeName>.<paramName>" display.
        switch (paramName) {
            case "system.chat_sessionid":
                param.setParamDisplayName(getSystemChatsessionDesc());
                break;
            case "system.chat_history":
                param.setParamDisplayName(getSystemChathistoryDesc());
                break;
            case "system.user_input":
                param.setParamDisplayName(getSystemUserinputDesc());
                break;
            //系统输入上下文参数
            case "system.chat_environment":
                param.setParamDisplayName(getSystemEnvironmentDesc());
                break;
            default:
                break;
        }
        return param;
    }

    public static RefrenceParam create(Node node, String paramName, String paramImageKey) {
        RefrenceParam refrenceParam = create(node, paramName);
        // Assigned directly to the field because the class has no setter for the image key.
        refrenceParam.paramImageKey = paramImageKey;
        return refrenceParam;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getParamDisplayName() {
        return paramDisplayName;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public void setParamDisplayName(String paramDisplayName) {
        this.paramDisplayName = paramDisplayName;
    }

    public String getParamImageKey() {
        return paramImageKey;
    }


    /**
     * Both overloads produce the same "#"-joined format. The String form accepts an id that is
     * already text, so either form matches the value built in the constructor.
     */
    public static String getParamValue(int nodeId, String paramName) {
        return String.format("%s%s%s", nodeId, SEPERATOR, paramName);
    }

    public static String getParamValue(String nodeId, String paramName) {
        return String.format("%s%s%s", nodeId, SEPERATOR, paramName);
    }

    /**
     * Uses "." rather than "#", so the display name and the value differ in both prefix and
     * separator.
     */
    public static String getParamDisplayName(String nodeName, String paramName) {
        return String.format("%s%s%s", nodeName, NAME_SEPERATOR, paramName);
    }

    /**
     * Each of the four label getters loads its text through ResManager under its own resource id
     * in the ai-gai-plugin project.
     */
    public static String getSystemUserinputDesc() {
        return ResManager.loadKDString("用户输入", "AbstractGaiProcessSetPlugin_0", "ai-gai-plugin",
                new Object[0]);
    }

    public static String getSystemChathistoryDesc() {
        return ResManager.loadKDString("用户对话历史", "AbstractGaiProcessSetPlugin_1", "ai-gai-plugin",
                new Object[0]);
    }

    public static String getSystemChatsessionDesc() {
        return ResManager.loadKDString("会话ID", "AbstractGaiProcessSetPlugin_2", "ai-gai-plugin",
                new Object[0]);
    }

    public static String getSystemEnvironmentDesc() {
        return ResManager.loadKDString("使用环境", "AbstractGaiProcessSetPlugin_4", "ai-gai-plugin",
                new Object[0]);
    }

}
