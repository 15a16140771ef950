package kd.ai.gai.core.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The outcome codes of the chat engine. Two outcomes are equal when their codes are.
 */
public class Errors extends ErrorCode {
    public static final Errors OK = new Errors("0", "OK");
    /** The run ended without an answer; the message tells the user why. */
    public static final Errors FAKE_OK = new Errors("gai.engine.fakeok",
            ResManager.loadKDString("未能生成回答", "Errors_0", "ai-gai-core"));
    public static final Errors LLM_ERROR = new Errors("gai.engine.llm",
            ResManager.loadKDString("大模型调用失败", "Errors_1", "ai-gai-core"));
    public static final Errors INPUT_NOT_EMPTY_ERROR = new Errors("gai.engine.input.empty",
            ResManager.loadKDString("输入内容不能为空", "Errors_2", "ai-gai-core"));

    private static final String INTERNAL_ERROR = "gai.engine.internal";
    private static final String NOT_SUPPORT_REPO_TYPE = "gai.engine.repotype";

    public Errors(String code, String message) {
        super(code, message);
    }

    /**
     * An unexpected failure with its message.
     */
    public static Errors internalError(String message) {
        return new Errors(INTERNAL_ERROR, message);
    }

    /**
     * A retrieval node names a repository type the engine does not know.
     */
    public static Errors notSupportRepoType(String repoType) {
        return new Errors(NOT_SUPPORT_REPO_TYPE,
                String.format(ResManager.loadKDString("不支持的知识库类型：%s", "Errors_3", "ai-gai-core"), repoType));
    }
}
