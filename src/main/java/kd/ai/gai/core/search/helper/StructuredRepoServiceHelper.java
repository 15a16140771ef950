/*
 * Holds one StructuredVectorService and one StructuredKeywordService, both created when the class
 * loads. Each getter returns the same instance to every caller on every thread, so any state
 * inside them is shared.
 */
package kd.ai.gai.core.search.helper;

import kd.ai.gai.core.search.impl.StructuredKeywordService;
import kd.ai.gai.core.search.impl.StructuredVectorService;

/**
 * The indexes of the structured repositories: their vector collections and their keyword
 * indexes.
 */
public final class StructuredRepoServiceHelper {
    private static final StructuredVectorService VECTOR_SERVICE = new StructuredVectorService();
    private static final StructuredKeywordService KEYWORD_SERVICE = new StructuredKeywordService();

    private StructuredRepoServiceHelper() {
    }

    public static StructuredVectorService getVectorService() {
        return VECTOR_SERVICE;
    }

    public static StructuredKeywordService getKeywordService() {
        return KEYWORD_SERVICE;
    }
}
