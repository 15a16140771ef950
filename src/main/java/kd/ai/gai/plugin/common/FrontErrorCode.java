package kd.ai.gai.plugin.common;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

/**
 * The error codes the designer's canvas sends instead of the flow when it cannot save it
 * ({"errorCodes":[...]}), with the message shown for each.
 */
public enum FrontErrorCode {
    OTHER(0, new MultiLangEnumBridge("任务流存在错误，请检查后再保存。", "FrontErrorCode_0", "ai-gai-plugin")),
    NODE_NOT_CONNECTED(1, new MultiLangEnumBridge("存在未连接的节点。", "FrontErrorCode_1", "ai-gai-plugin")),
    NODE_NAME_EMPTY(2, new MultiLangEnumBridge("存在名称为空的节点。", "FrontErrorCode_2", "ai-gai-plugin")),
    NODE_NAME_DUPLICATE(3, new MultiLangEnumBridge("存在名称重复的节点。", "FrontErrorCode_3", "ai-gai-plugin"));

    private final int code;
    private final MultiLangEnumBridge message;

    FrontErrorCode(int code, MultiLangEnumBridge message) {
        this.code = code;
        this.message = message;
    }

    public MultiLangEnumBridge getMessage() {
        return message;
    }

    /**
     * The constant of a code, or null when the code is unknown (or null).
     */
    public static FrontErrorCode parse(Integer code) {
        if (code == null) {
            return null;
        }
        for (FrontErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return null;
    }
}
