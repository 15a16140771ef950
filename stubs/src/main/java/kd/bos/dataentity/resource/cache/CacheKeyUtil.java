// Stand-in for the host's cache-key utility: the account part of cache keys and the page-cache lifetime.
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {
    /** Seconds a page-cache entry lives. */
    private static final int PAGE_CACHE_TIMEOUT = 3600;

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return PAGE_CACHE_TIMEOUT;
    }
}
