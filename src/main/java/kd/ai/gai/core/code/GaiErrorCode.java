/*
 * Each constant pairs a fixed code string with a message loaded in the user's language from the
 * ai-gai-core resources, and GaiExceptionUtil reads both to build an engine error.
 */
package kd.ai.gai.core.code;

import kd.bos.dataentity.resource.ResManager;

/**
 * The product's own error codes, with their message.
 */
public enum GaiErrorCode {
    ERR_ASSISTANT("gai.assistant.error"),
    MESSAGE_TYPE_INIT_ERROR("gai.process.messagetype.init"),
    REPO_DEL_ERR("gai.repo.delete");

    private final String code;

    GaiErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        switch (this) {
            case ERR_ASSISTANT:
                return ResManager.loadKDString("助手出现错误", "GaiErrorCode_0", "ai-gai-core");
            case MESSAGE_TYPE_INIT_ERROR:
                return ResManager.loadKDString("消息类型初始化失败", "GaiErrorCode_1", "ai-gai-core");
            // REPO_DEL_ERR reaches this default, so a constant added without its own case would
            // get the repository-deletion text.
            default:
                return ResManager.loadKDString("知识库删除失败", "GaiErrorCode_2", "ai-gai-core");
        }
    }
}
