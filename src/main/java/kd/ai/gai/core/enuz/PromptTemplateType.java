package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * How an LLM node gets its prompt: written in the node, or taken from a prompt template.
 */
public enum PromptTemplateType {
    CUSTOM_PROMPT(0),
    TEMPLATE_PROMPT(1);

    private final Integer code;

    PromptTemplateType(int code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * The label of the type.
     */
    public String getDesc() {
        return this == CUSTOM_PROMPT
                ? ResManager.loadKDString("自定义提示词", "PromptTemplateType_0", "ai-gai-core")
                : ResManager.loadKDString("提示词模板", "PromptTemplateType_1", "ai-gai-core");
    }

    /**
     * The type with this code, or null when there is none.
     */
    public static PromptTemplateType valueOf(int code) {
        for (PromptTemplateType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
