package kd.ai.gai.core.trace.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 * The log viewer's cache of one page, kept in the shared cache "gai-form-cache" under the region
 * {account}.gaitracecache.{pageId}. Values written during a request are buffered and stored by
 * {@link #saveChanges()}; {@link #release()} drops the whole region when the page closes.
 */
public class TracePageCache {
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("gai-form-cache");

    private final String regionKey;
    private Map<String, String> cacheMap;
    private final Set<String> changeSet = new HashSet<>();

    public TracePageCache(String pageId) {
        this.regionKey = CacheKeyUtil.getAcctId() + ".gaitracecache." + pageId;
        Map<String, String> stored = CACHE.getAll(regionKey);
        this.cacheMap = stored == null ? new HashMap<>(16) : new HashMap<>(stored);
    }

    /** Keeps a value until {@link #saveChanges()}; null removes the key. */
    public void put(String keyName, String value) {
        if (value == null) {
            cacheMap.remove(keyName);
            changeSet.remove(keyName);
            CACHE.remove(regionKey, new String[]{keyName});
        } else if (!value.equals(cacheMap.get(keyName))) {
            cacheMap.put(keyName, value);
            changeSet.add(keyName);
        }
    }

    public String get(String keyName) {
        return cacheMap == null ? null : cacheMap.get(keyName);
    }

    /** Stores the values written since the page was read or last saved. */
    public void saveChanges() {
        if (cacheMap == null || changeSet.isEmpty()) {
            return;
        }
        Map<String, String> changes = new HashMap<>(16);
        for (String key : changeSet) {
            changes.put(key, cacheMap.get(key));
        }
        CACHE.put(regionKey, changes, CacheKeyUtil.getPageCacheKeyTimeout());
        changeSet.clear();
    }

    /** Drops the page's values from the shared cache. */
    public void release() {
        CACHE.remove(regionKey);
        cacheMap = null;
        changeSet.clear();
    }
}
