package kd.ai.gai.core.engine;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * The engine's caches: app caches by name (one for file previews), and local caches per session.
 */
public final class EngineCache {
    private static final String FILE_PREVIEW = "gai_file_preview";

    private EngineCache() {
    }

    public static IAppCache getAppCache(String name) {
        return AppCache.get(name);
    }

    /** The cache of preview parameters, by "filePreview" and the file id. */
    public static IAppCache getAppCacheForFile() {
        return AppCache.get(FILE_PREVIEW);
    }

    public static LocalMemoryCache getLocalCache(String region) {
        return CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(region);
    }
}
