package kd.ai.gai.core.service.embedding;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * The embedding service of a model. The metric does not change the vectors, only how a store
 * compares them.
 */
public final class EmbeddingServiceFactory {
    private EmbeddingServiceFactory() {
    }

    public static EmbeddingService getExecutor(LLM llm, VectorMetricType metricType) {
        return new EmbeddingService(llm);
    }
}
