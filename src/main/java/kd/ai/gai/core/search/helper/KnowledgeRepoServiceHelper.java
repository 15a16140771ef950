/*
 * Holds one KnowledgeRepoService for schemas and one KnowledgeDataService for data, both created
 * when the class loads. Every caller of the getters gets these same two instances, so any state
 * they keep is shared.
 */
package kd.ai.gai.core.search.helper;

import kd.ai.gai.core.search.impl.KnowledgeDataService;
import kd.ai.gai.core.search.impl.KnowledgeRepoService;

/**
 * The knowledge store of the structured repositories: their schemas and their data.
 */
public final class KnowledgeRepoServiceHelper {
    private static final KnowledgeRepoService REPO_SERVICE = new KnowledgeRepoService();
    private static final KnowledgeDataService DATA_SERVICE = new KnowledgeDataService();

    private KnowledgeRepoServiceHelper() {
    }

    public static KnowledgeRepoService getRepoService() {
        return REPO_SERVICE;
    }

    public static KnowledgeDataService getDataService() {
        return DATA_SERVICE;
    }
}
