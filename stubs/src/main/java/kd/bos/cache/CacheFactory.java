// Stand-in for the host's cache factory: every cache lives in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private final TempFileCache tempFiles = new TempFileCache();

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The shared cache of a region; entries of every session see each other. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributed.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /** The memory cache of a region in this process, made on first use. */
    public LocalMemoryCache getOrCreateLocalMemoryCache(String region) {
        return local.computeIfAbsent(region, k -> new LocalMemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }
}
