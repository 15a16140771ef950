package kd.ai.gai.core.enuz.repo;

import kd.ai.gai.core.enuz.LLM;

/**
 * The chunk length limits (in characters) an embedding model allows under a chunk strategy.
 */
public enum RepoChunkEmbeddingRule {
    ADA_002_IDENTIFIER(LLM.AZURE_EMBEDDING_ADA_002, RepoChunkStrategy.IDENTIFIER, 50, 4000),
    BAIDU_V1_IDENTIFIER(LLM.BAIDU_EMBEDDING_V1, RepoChunkStrategy.IDENTIFIER, 50, 1000);

    private final LLM llm;
    private final RepoChunkStrategy strategy;
    private final int minSize;
    private final int maxSize;

    RepoChunkEmbeddingRule(LLM llm, RepoChunkStrategy strategy, int minSize, int maxSize) {
        this.llm = llm;
        this.strategy = strategy;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * The rule of this model and strategy, or null when there is none.
     */
    public static RepoChunkEmbeddingRule parse(LLM llm, RepoChunkStrategy strategy) {
        for (RepoChunkEmbeddingRule rule : values()) {
            if (rule.llm == llm && rule.strategy == strategy) {
                return rule;
            }
        }
        return null;
    }
}
