package kd.ai.gai.core.service.vdb;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;

/**
 * The vector store of a model and metric. The store configured here is the Milvus one.
 */
public final class VDBServiceManager {
    private VDBServiceManager() {
    }

    public static VectorStore getStore(LLM llm, VectorMetricType metricType) {
        return MilvusService.getExecutor(llm, metricType);
    }
}
