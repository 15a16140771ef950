package kd.ai.gai.core.enuz;

/**
 * The models the product knows, by the model key a model-service instance names (its "llm").
 */
public enum LLM {
    GPT_4O("gpt-4o"),
    QWEN_MAX("qwen-max"),
    DEEPSEEK_R1("deepseek-r1"),
    AZURE_EMBEDDING_ADA_002("text-embedding-ada-002"),
    BAIDU_EMBEDDING_V1("embedding-v1");

    private final String number;

    LLM(String number) {
        this.number = number;
    }

    /**
     * The model with this key or constant name, ignoring case; null for a blank or unknown text.
     */
    public static LLM parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String key = text.trim();
        for (LLM llm : values()) {
            if (llm.number.equalsIgnoreCase(key) || llm.name().equalsIgnoreCase(key)) {
                return llm;
            }
        }
        return null;
    }
}
