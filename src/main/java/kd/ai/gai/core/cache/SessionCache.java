package kd.ai.gai.core.cache;

import java.util.Collections;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * The current user's session store: texts by key that the user's pages hand to each other, kept
 * in the shared cache for a working day.
 */
public final class SessionCache {
    private static final String REGION = "gai_session_cache";
    private static final int TIMEOUT_SECONDS = 8 * 3600;

    private final DistributeSessionlessCache cache;
    private final String key;

    private SessionCache(DistributeSessionlessCache cache, String key) {
        this.cache = cache;
        this.key = key;
    }

    /** The store of the current user of the current account. */
    public static SessionCache get() {
        RequestContext rc = RequestContext.get();
        String key = String.join("_", rc.getTenantId(), rc.getAccountId(), String.valueOf(rc.getCurrUserId()));
        return new SessionCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION), key);
    }

    /** The text kept under a name, or null. */
    public String get(String name) {
        return cache.getAll(key).get(name);
    }

    public void put(String name, String value) {
        cache.put(key, Collections.singletonMap(name, value), TIMEOUT_SECONDS);
    }

    public void remove(String name) {
        cache.remove(key, new String[]{name});
    }
}
